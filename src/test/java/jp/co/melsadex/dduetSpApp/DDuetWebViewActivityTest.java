/*
 * Drives DDuetWebViewActivity under Robolectric the way the app launches it, and checks what
 * reaches the WebView, React Native and the user. Each test calls start, which builds the activity
 * from an Intent and copies the activity, its WebView, the WebView's recording shadow and its
 * WebViewClient into fields. Later steps call the client's callbacks directly, as the WebView
 * would. They then read back the loaded or posted URLs, the started Intents, the dialogs and the
 * log lines. Events sent to React Native are checked as log lines under the tag ReactNativeJS. A
 * test may call start more than once, and each call replaces all five fields, so checks after it
 * see only the newest activity.
 */
package jp.co.melsadex.dduetSpApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.f_scratch.bdash.mobile.analytics.replaced.Tracker;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.ReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSslErrorHandler;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Both shadows are needed. PostingWebView records postUrl calls, which the landing-page tests read
 * through lastPostUrl and lastPostData. FileChooserResult supplies the parseResult that turns a
 * picker result into a Uri array.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostShadows.PostingWebView.class, HostShadows.FileChooserResult.class})
public class DDuetWebViewActivityTest {
    // Landing page on the test server. The envType tests show that both test and confirm post
    // here, while product and staging use their own hosts.
    private static final String LANDING = "https://test-member.app.example/app/appLanding.html";
    private static final String MEMBER_PAGE = "https://test-member.app.example/mypage/top.html";
    private static final String ENTRY_PAGE = "https://test-member.app.example/cst/entry/basic_outside.html";
    private static final String API_PAGE = "https://api-test.app.example/faq";
    // Host that getHost lists under SITE_TYPE_AICHAT. The tests expect it to load directly and to
    // turn swipe refresh off.
    private static final String CHAT_PAGE = "https://app.chatplus.jp/chat";

    private ActivityController<DDuetWebViewActivity> controller;
    private DDuetWebViewActivity activity;
    private DDuetWebView webView;
    // Shadow of webView, used to read the last loaded or posted URL and to push history entries or
    // set a hit-test result.
    private HostShadows.PostingWebView host;
    // Client the activity set on the WebView; tests call its callbacks in place of the WebView.
    private WebViewClient client;

    /** Starts the activity as the app does: an Intent with envType, transitionUrl and the given extras. */
    private void start(String envType, String transitionUrl, String... extras) {
        // Extras come as name, value pairs, so ("deviceToken", "tok 1") puts one extra. An odd
        // count fails on the last name with an index out of bounds.
        Intent intent = new Intent().putExtra("envType", envType).putExtra("transitionUrl", transitionUrl);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // setup takes the activity through create, start and resume, so the first page has already
        // been posted or loaded when it returns.
        controller = Robolectric.buildActivity(DDuetWebViewActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        // The extracted shadow is a PostingWebView because the class's @Config installs it for
        // every WebView.
        host = Shadow.extract(webView);
        client = host.getWebViewClient();
        // Runs tasks the activity queued on the main looper during setup, so they finish before
        // the test reads anything.
        ShadowLooper.idleMainLooper();
    }

    // Splits a form-encoded POST body into fields and decodes each value, so tok+1 or tok%201 both
    // give tok 1. Keys are not decoded, a repeated key keeps its last value, and a pair without =
    // fails on keyValue[1].
    private static Map<String, String> form(String body) throws Exception {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            fields.put(keyValue[0], URLDecoder.decode(keyValue[1], "UTF-8"));
        }
        return fields;
    }

    // Reads the visitor id that the activity appends as _bdld, so tests can build the URLs they
    // expect. Call it after start, from the same activity.
    private String visitorId() {
        return Tracker.getInstance(activity).getVisitorId();
    }

    // True when any ReactNativeJS log line is exactly "emit " plus the event and its parameters,
    // e.g. "emit DDuetWebViewOnClose null". Lines stay logged for the whole test, so an event from
    // before a later start still counts.
    private static boolean emitted(String eventAndParams) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ReactNativeJS")) {
            if (item.msg.equals("emit " + eventAndParams)) {
                return true;
            }
        }
        return false;
    }

    // Takes the most recent dialog and asserts that its message equals the given string resource
    // before returning it. A different dialog therefore fails here, not at the button press.
    private static AlertDialog dialog(int messageId) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(dialog.getContext().getString(messageId), message.getText().toString());
        return dialog;
    }

    // Presses the positive button, then idles the main looper so the work the click posts runs
    // before the caller checks its effects.
    private static void clickOk(int messageId) {
        dialog(messageId).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    // Pops the next Intent the activity started, or null when none is left. Each call consumes
    // one, so a later call sees only newer starts.
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    // A member-site page is sent to the landing page by POST, with the tokens and the member key
    // as form fields. The key goes under both upper- and lower-case names. _bdld with the visitor
    // id goes before the fragment, so top.html#news becomes top.html?_bdld=id#news.
    @Test
    public void memberPageIsPostedToTheLandingPage() throws Exception {
        start("test", MEMBER_PAGE + "#news", "deviceToken", "tok 1", "accessToken", "acc", "sendMemberKey", "key",
                "kasite_net_url", "https://rental.example/r", "juchu_no", "J1");
        assertEquals(LANDING, host.lastPostUrl);
        Map<String, String> fields = form(host.lastPostData);
        assertEquals("tok 1", fields.get("DEVICE_TOKEN"));
        assertEquals("acc", fields.get("ACCESS_TOKEN"));
        assertEquals("key", fields.get("SEND_MEMBER_KEY"));
        assertEquals("key", fields.get("send_member_key"));
        assertEquals("https://rental.example/r", fields.get("url"));
        assertEquals("J1", fields.get("juchu_no"));
        assertEquals(MEMBER_PAGE + "?_bdld=" + visitorId() + "#news", fields.get("TRANSITION_URL"));
    }

    // The landing host follows envType: product uses member., staging uses stg-member., and
    // confirm, like test, uses test-member. When the URL already has a query, as in a?x=1, _bdld
    // is joined with & and not with ?.
    @Test
    public void landingPageServerFollowsEnvType() throws Exception {
        start("product", "https://member.app.example/a?x=1");
        assertEquals("https://member.app.example/app/appLanding.html", host.lastPostUrl);
        assertEquals("https://member.app.example/a?x=1&_bdld=" + visitorId(), form(host.lastPostData).get("TRANSITION_URL"));
        start("staging", MEMBER_PAGE);
        assertEquals("https://stg-member.app.example/app/appLanding.html", host.lastPostUrl);
        start("confirm", MEMBER_PAGE);
        assertEquals(LANDING, host.lastPostUrl);
    }

    // The corporate search link carries an encoded /sp/search/?sw= in its to parameter, with kw
    // appended unencoded. Under Robolectric's default user agent it is kept as given. Under the
    // X11 desktop agent it becomes to=%2Fsearch%2F%3Fsw%3Dkw: /sp is dropped and kw is encoded
    // into the parameter.
    @Test
    public void corporateSearchUrlIsRewrittenForNonMobileAgents() throws Exception {
        String search = "https://www.corp.example/go?to=" + URLEncoder.encode("/sp/search/?sw=", "UTF-8") + "kw";
        start("test", search);
        assertEquals(search + "&_bdld=" + visitorId(), form(host.lastPostData).get("TRANSITION_URL"));
        RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 (X11; Linux x86_64)");
        try {
            start("test", search);
        } finally {
            RoboWebSettings.setDefaultUserAgentOverride(null);
        }
        assertEquals("https://www.corp.example/go?to=%2Fsearch%2F%3Fsw%3Dkw&_bdld=" + visitorId(),
                form(host.lastPostData).get("TRANSITION_URL"));
    }

    // The entry page is opened by a GET on the landing page, not a POST, and its fields go in the
    // query. ma carries the mail address and t a fixed value. A token containing +, / and = comes
    // back unchanged, so the activity must encode it for the query.
    @Test
    public void entryPageOpensTheLandingPageByGet() {
        start("test", ENTRY_PAGE, "mailAddress", "a@example.com", "tg", "T1", "deviceToken", "a+b/c=");
        assertNull(host.lastPostUrl);
        Uri loaded = Uri.parse(host.getLastLoadedUrl());
        assertEquals(LANDING, loaded.buildUpon().clearQuery().toString());
        assertEquals("a+b/c=", loaded.getQueryParameter("DEVICE_TOKEN"));
        assertEquals("a@example.com", loaded.getQueryParameter("ma"));
        assertEquals("ElectronAgreementDDuetFederation", loaded.getQueryParameter("t"));
        assertEquals("T1", loaded.getQueryParameter("tg"));
        assertEquals(ENTRY_PAGE + "?_bdld=" + visitorId(), loaded.getQueryParameter("TRANSITION_URL"));
    }

    // API-server and chat URLs load exactly as given, with no _bdld and no landing page.
    @Test
    public void apiServerAndAiChatUrlsLoadDirectly() {
        for (String url : new String[]{API_PAGE, CHAT_PAGE}) {
            start("test", url);
            assertEquals(url, host.getLastLoadedUrl());
            assertNull(host.lastPostUrl);
        }
    }

    // On a member page, corporate-site and line.me links stay in the WebView (false). A PDF link
    // is taken over (true) and shown in the gview viewer, with the PDF URL encoded as its url
    // parameter.
    @Test
    public void ownServerLinksStayInAndPdfsOpenInTheDocumentViewer() throws Exception {
        start("test", MEMBER_PAGE);
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.corp.example/info.html"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://line.me/R/ti/p/abc"));
        String pdf = "https://test-member.app.example/doc/guide.pdf";
        assertTrue(client.shouldOverrideUrlLoading(webView, pdf));
        assertEquals("https://docs.google.com/gview?embedded=true&url=" + URLEncoder.encode(pdf, "UTF-8"),
                host.getLastLoadedUrl());
    }

    // Paths under /org2/ leave the WebView. An ACTION_VIEW Intent opens the landing page with the
    // device token and the untouched link, without _bdld, as TRANSITION_URL.
    @Test
    public void org2LinksOpenInTheBrowserThroughTheLandingPage() {
        start("test", MEMBER_PAGE, "deviceToken", "tok 1");
        String link = "https://test-member.app.example/org2/shop?id=1";
        assertTrue(client.shouldOverrideUrlLoading(webView, link));
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(LANDING, browser.getData().buildUpon().clearQuery().toString());
        assertEquals("tok 1", browser.getData().getQueryParameter("DEVICE_TOKEN"));
        assertEquals(link, browser.getData().getQueryParameter("TRANSITION_URL"));
    }

    // For an unlisted host the WebView's hit test decides: with the default result the link stays
    // in the WebView, and with an anchor hit it goes to an ACTION_VIEW Intent. A mall.app.example
    // link is sent out even with the default result.
    @Test
    public void otherLinksFollowTheHitTest() {
        start("test", MEMBER_PAGE);
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://other.example/"));
        assertNull(nextStarted());
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://mall.app.example/item"));
        assertEquals("https://mall.app.example/item", nextStarted().getDataString());
        host.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "x"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/"));
        assertEquals("https://other.example/", nextStarted().getDataString());
        // With activity checking on, Robolectric refuses Intents that no activity resolves, so the
        // same anchor link now shows the can't-start dialog.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/"));
        dialog(R.string.cant_start_app_dialog_message);
    }

    // market: links are started directly. A LINE intent: link starts the app with its package set
    // when the package is installed. Otherwise the user is asked first, and OK opens LINE's market
    // page.
    @Test
    public void appLinksOpenTheStoreOrTheApp() {
        start("test", MEMBER_PAGE);
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=jp.naver.line.android"));
        assertEquals("market://details?id=jp.naver.line.android", nextStarted().getDataString());
        String lineLink = "intent://ti/p/abc#Intent;scheme=line;package=jp.naver.line.android;end";
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        shadowOf(activity.getPackageManager()).installPackage(line);
        assertTrue(client.shouldOverrideUrlLoading(webView, lineLink));
        assertEquals("jp.naver.line.android", nextStarted().getPackage());
        shadowOf(activity.getPackageManager()).removePackage("jp.naver.line.android");
        assertTrue(client.shouldOverrideUrlLoading(webView, lineLink));
        clickOk(R.string.line_app_install_dialog_message);
        assertEquals("market://details?id=jp.naver.line.android", nextStarted().getDataString());
    }

    // An intent: URI that cannot be opened, and a market: link that no activity can take, both end
    // in the can't-start dialog.
    @Test
    public void unopenableAppLinksShowTheCantStartDialog() {
        start("test", MEMBER_PAGE);
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent:#Intent;zzz;end"));
        dialog(R.string.cant_start_app_dialog_message);
        // Clears the recorded dialogs so the next check sees only the dialog raised by the market
        // link.
        ShadowDialog.reset();
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=jp.naver.line.android"));
        dialog(R.string.cant_start_app_dialog_message);
    }

    @Test
    public void confirmationLinksSendEventsToReactNative() {
        start("test", MEMBER_PAGE);
        assertTrue(client.shouldOverrideUrlLoading(webView, "dduetapp://close"));
        assertTrue(emitted("DDuetWebViewOnAgree null"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "dduetapp://taikai"));
        assertTrue(emitted("DDuetWebViewOnLeave null"));
        client.onPageStarted(webView, "dduetapp://close_kensaku", null);
        assertTrue(emitted("DDuetWebViewOnSearch null"));
        assertEquals("about:blank", host.getLastLoadedUrl());
    }

    // Clicking every ImageButton in the toolbar reloads the current entry b. The back and forward
    // items follow the pushed history, and their icons show the enabled state by alpha: 255 when
    // usable and 127 when not. After goBack, onPageFinished swaps the two alphas.
    @Test
    public void toolbarReloadsAndMovesThroughHistory() {
        start("test", API_PAGE);
        host.pushEntryToHistory("https://api-test.app.example/a");
        host.pushEntryToHistory("https://api-test.app.example/b");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertEquals("https://api-test.app.example/b", host.getLastLoadedUrl());
        Menu menu = toolbar.getMenu();
        client.onPageStarted(webView, "https://api-test.app.example/b", null);
        assertTrue(menu.findItem(R.id.action_back).isEnabled());
        assertEquals(255, menu.findItem(R.id.action_back).getIcon().getAlpha());
        assertFalse(menu.findItem(R.id.action_forward).isEnabled());
        assertEquals(127, menu.findItem(R.id.action_forward).getIcon().getAlpha());
        activity.onOptionsItemSelected(menu.findItem(R.id.action_back));
        assertEquals(1, host.getGoBackInvocations());
        client.onPageFinished(webView, "https://api-test.app.example/a");
        assertEquals(127, menu.findItem(R.id.action_back).getIcon().getAlpha());
        assertEquals(255, menu.findItem(R.id.action_forward).getIcon().getAlpha());
        activity.onOptionsItemSelected(menu.findItem(R.id.action_forward));
        assertEquals(1, host.getGoForwardInvocations());
    }

    // With history a and b, the first Back goes back in the WebView. The second sends the close
    // event and leaves the activity running. onKeyDown returns true both times, so the key is
    // consumed.
    @Test
    public void backKeyGoesBackThenSendsClose() {
        start("test", MEMBER_PAGE);
        host.pushEntryToHistory("https://test-member.app.example/a");
        host.pushEntryToHistory("https://test-member.app.example/b");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, host.getGoBackInvocations());
        assertFalse(emitted("DDuetWebViewOnClose null"));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(emitted("DDuetWebViewOnClose null"));
        assertFalse(activity.isFinishing());
    }

    // On the app_kiyaku.html page, Back does not log out at once: the logout event goes out only
    // after OK in the logout dialog.
    @Test
    public void termsPageAsksBeforeLoggingOut() {
        start("test", "https://test-member.app.example/login/app_kiyaku.html");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(emitted("DDuetWebViewOnLogout null"));
        clickOk(R.string.logout_dialog_message);
        assertTrue(emitted("DDuetWebViewOnLogout null"));
    }

    // The close item sends the register event on the entry page and the close event on other
    // pages, never both.
    @Test
    public void closeItemSendsRegisterOnTheEntryPageAndCloseElsewhere() {
        start("test", ENTRY_PAGE);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_close));
        assertTrue(emitted("DDuetWebViewOnRegister null"));
        assertFalse(emitted("DDuetWebViewOnClose null"));
        start("test", MEMBER_PAGE);
        toolbar = activity.findViewById(R.id.toolbar);
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_close));
        assertTrue(emitted("DDuetWebViewOnClose null"));
    }

    /** The app before its JavaScript runs: React Native has no current context and answers no event. */
    public static class SilentReactApplication extends MainApplication {
        @Override
        public ReactNativeHost getReactNativeHost() {
            // Every call returns a new host whose manager reports no current React context, so no
            // event can reach JavaScript.
            return new ReactNativeHost(this) {
                @Override
                public ReactInstanceManager getReactInstanceManager() {
                    return new ReactInstanceManager(SilentReactApplication.this) {
                        @Override
                        public ReactContext getCurrentReactContext() {
                            return null;
                        }
                    };
                }
            };
        }
    }

    // With no React context to take the close event, the close item finishes the activity itself.
    @Test
    @Config(application = SilentReactApplication.class)
    public void closeItemClosesTheActivityWhenReactNativeDoesNotAnswer() {
        start("test", MEMBER_PAGE);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_close));
        assertTrue(activity.isFinishing());
    }

    // canChildScrollUp mirrors the WebView's flag, inverted. The flag starts on, a touch up turns
    // it off, a clamped overscroll at 0 turns it on, and onPageStarted turns it on again after
    // another touch.
    @Test
    public void swipeReloadsAndIsGatedByTouchAndScroll() {
        start("test", API_PAGE);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swiperefresh);
        assertFalse(swipe.canChildScrollUp());
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(swipe.canChildScrollUp());
        webView.onOverScrolled(0, 0, false, true);
        assertFalse(swipe.canChildScrollUp());
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        client.onPageStarted(webView, API_PAGE, null);
        assertFalse(swipe.canChildScrollUp());

        // onRefresh reloads the current entry, here now. The spinner stops within five seconds of
        // looper time, or at once on onPageFinished.
        host.pushEntryToHistory("https://api-test.app.example/now");
        swipe.setRefreshing(true);
        activity.onRefresh();
        assertEquals("https://api-test.app.example/now", host.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(swipe.isRefreshing());
        swipe.setRefreshing(true);
        client.onPageFinished(webView, API_PAGE);
        assertFalse(swipe.isRefreshing());
    }

    // Swipe refresh is switched off when a PDF or the chat page finishes loading, and switched on
    // again for other pages.
    @Test
    public void swipeIsOffForPdfsAndTheAiChat() {
        start("test", API_PAGE);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swiperefresh);
        client.onPageFinished(webView, "https://test-member.app.example/doc/guide.pdf");
        assertFalse(swipe.isEnabled());
        client.onPageFinished(webView, API_PAGE);
        assertTrue(swipe.isEnabled());
        start("test", CHAT_PAGE);
        client.onPageFinished(webView, CHAT_PAGE);
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swiperefresh)).isEnabled());
    }

    // Outside product, the URL bar is visible, shows each URL from onPageStarted and then from
    // onPageFinished, and loads the typed text on Enter. In product it is GONE.
    @Test
    public void urlBarShowsAndLoadsUrlsOutsideProduction() {
        start("test", API_PAGE);
        EditText urlBar = activity.findViewById(R.id.urlBar);
        assertEquals(View.VISIBLE, urlBar.getVisibility());
        client.onPageStarted(webView, "https://api-test.app.example/started", null);
        assertEquals("https://api-test.app.example/started", urlBar.getText().toString());
        client.onPageFinished(webView, "https://api-test.app.example/finished");
        assertEquals("https://api-test.app.example/finished", urlBar.getText().toString());
        urlBar.setText("https://api-test.app.example/typed");
        urlBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("https://api-test.app.example/typed", host.getLastLoadedUrl());
        start("product", "https://api.app.example/faq");
        assertEquals(View.GONE, activity.findViewById(R.id.urlBar).getVisibility());
    }

    // Reports whether the client proceeded on a fresh handler. The assertion requires exactly one
    // of proceed and cancel, so a handler left untouched, or given both, fails the test. The error
    // is null, so the decision can rest only on the activity's state, such as the loaded URL.
    private boolean sslProceeds() {
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        client.onReceivedSslError(webView, handler, null);
        ShadowSslErrorHandler shadow = Shadow.extract(handler);
        assertTrue(shadow.wasProceedCalled() != shadow.wasCancelCalled());
        return shadow.wasProceedCalled();
    }

    // In staging, an SSL error proceeds only while a test-member page is loaded; the API page and
    // an IP address are cancelled. In product even the test-member page is cancelled.
    @Test
    public void sslErrorsProceedOnlyForTestHostsOutsideProduction() {
        start("staging", API_PAGE);
        assertFalse(sslProceeds());
        webView.loadUrl(MEMBER_PAGE);
        assertTrue(sslProceeds());
        webView.loadUrl("https://203.0.113.245/");
        assertFalse(sslProceeds());
        start("product", "https://api.app.example/faq");
        webView.loadUrl(MEMBER_PAGE);
        assertFalse(sslProceeds());
    }

    // Auth requests from the member host and the cart host are answered with that host's own id
    // and password. Any other host, IP addresses included, is cancelled.
    @Test
    public void httpAuthAnswersWithTheHostsCredentials() {
        start("test", MEMBER_PAGE);
        List<String> answers = new ArrayList<>();
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answers.add(username + ":" + password);
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        client.onReceivedHttpAuthRequest(webView, handler, "test-member.app.example", "realm");
        client.onReceivedHttpAuthRequest(webView, handler, "cart.app.example", "realm");
        client.onReceivedHttpAuthRequest(webView, handler, "other.example", "realm");
        client.onReceivedHttpAuthRequest(webView, handler, "203.0.113.40", "realm");
        assertEquals(List.of("YOUR_DDUET_SERVER_AUTH_ID:YOUR_DDUET_SERVER_AUTH_PASS",
                "YOUR_EC_CUBE_SERVER_AUTH_ID:YOUR_EC_CUBE_SERVER_AUTH_PASS", "cancel", "cancel"), answers);
    }

    @Test
    public void fileChooserReturnsThePickedFileOrNull() {
        start("test", MEMBER_PAGE);
        List<Uri[]> results = new ArrayList<>();
        ValueCallback<Uri[]> callback = results::add;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        assertTrue(host.getWebChromeClient().onShowFileChooser(webView, callback, params));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("*/*", picker.intent.getType());
        Uri picked = Uri.parse("content://media/external/images/1");
        Intent data = new Intent();
        data.setClipData(ClipData.newRawUri("", picked));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, data);
        assertEquals(picked, results.get(0)[0]);

        host.getWebChromeClient().onShowFileChooser(webView, callback, params);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        // Each chooser call answers its callback exactly once, so two calls leave two results.
        assertEquals(2, results.size());
        assertNull(results.get(1));
    }

    // The application holds this activity from start until destroy clears it to null. Resume,
    // pause and stop send active, inactive and background in turn.
    @Test
    public void activityStateIsSentToReactNativeAndHeldByTheApplication() {
        start("test", MEMBER_PAGE);
        MainApplication application = (MainApplication) activity.getApplication();
        assertEquals(activity, application.currentActivity);
        assertTrue(emitted("DDuetWebViewOnActivityStateChange {event=active}"));
        controller.pause();
        assertTrue(emitted("DDuetWebViewOnActivityStateChange {event=inactive}"));
        controller.stop();
        assertTrue(emitted("DDuetWebViewOnActivityStateChange {event=background}"));
        controller.destroy();
        assertNull(application.currentActivity);
    }

    // Progress from the chrome client shows on the bar while loading, onPageFinished hides the
    // bar, and the received title becomes the activity title.
    @Test
    public void progressAndTitleFollowThePage() {
        start("test", MEMBER_PAGE);
        ProgressBar progressBar = activity.findViewById(R.id.progressBar);
        client.onPageStarted(webView, MEMBER_PAGE, null);
        host.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, progressBar.getProgress());
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        client.onPageFinished(webView, MEMBER_PAGE);
        assertEquals(View.GONE, progressBar.getVisibility());
        host.getWebChromeClient().onReceivedTitle(webView, "マイページ");
        assertEquals("マイページ", activity.getTitle().toString());
    }

    // For product, getHost lists only the production host; for test it lists the test, staging and
    // production hosts, in that order. getHostWithPort adds :port only when the URI has one.
    @Test
    public void hostListsFollowEnvType() {
        assertEquals(List.of("member.app.example"), DDuetWebViewActivity.getHost(DDuetWebViewActivity.SITE_TYPE_DDUET, "product"));
        assertEquals(List.of("test-member.app.example", "stg-member.app.example", "member.app.example"),
                DDuetWebViewActivity.getHost(DDuetWebViewActivity.SITE_TYPE_DDUET, "test"));
        assertEquals(List.of("app.chatplus.jp"), DDuetWebViewActivity.getHost(DDuetWebViewActivity.SITE_TYPE_AICHAT, "product"));
        assertEquals("cart.app.example:8443", DDuetWebViewActivity.getHostWithPort(Uri.parse("https://cart.app.example:8443/a")));
        assertEquals("cart.app.example", DDuetWebViewActivity.getHostWithPort(Uri.parse("https://cart.app.example/a")));
    }
}
