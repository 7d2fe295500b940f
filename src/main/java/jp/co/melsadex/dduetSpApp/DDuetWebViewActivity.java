/*
 * Shows a WebView screen for the member, corporate, shop, API, chat and rental sites, opened from
 * React Native with a target URL, tokens and an environment type passed as Intent extras. onCreate
 * reads those extras and URL-encodes most of them, chooses the environment's landing page, and
 * then either loads the target directly (API and chat hosts) or hands it to loadLandingPage.
 * loadLandingPage wraps the target and the tokens into a POST or a GET request to the landing
 * page. After that, each link-driven navigation goes through checkURL, which uses getHost's
 * per-environment host lists to keep own-site pages in the WebView and to pass other schemes and
 * hosts to outside apps. The toolbar, the back key and the lifecycle callbacks report to
 * JavaScript, either through sendEvent or by emitting DDuetWebViewOnActivityStateChange directly.
 * Most methods read the envType field, which is set from the Intent during onCreate.
 */
package jp.co.melsadex.dduetSpApp;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.f_scratch.bdash.mobile.analytics.replaced.Tracker;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * WebViewを表示するアクティビティクラスです。
 * 利用サイト毎に接続情報を分けるなど、種別毎にWebViewの表示を変更しています。
 */
public class DDuetWebViewActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = DDuetWebViewActivity.class.getCanonicalName();

    // 環境タイプ定数
    private static final String ENV_TYPE_PRODUCT = "product";
    /**
     * These values are compared with envType. product and provisional count as production in
     * isDisplayUrlBar, onReceivedSslError and the landing page choice. getHost gives only the
     * production hosts for any value other than debug, confirm, test and staging.
     */
    private static final String ENV_TYPE_PROVISIONAL = "provisional";
    private static final String ENV_TYPE_STAGING = "staging";
    private static final String ENV_TYPE_CONFIRM = "confirm";
    private static final String ENV_TYPE_TEST = "test";
    private static final String ENV_TYPE_DEBUG = "debug";

    // サイト種別定数
    public static final int SITE_TYPE_JP = 0; // ジェーピーサイト
    /**
     * Site type numbers select a case in getHost. The mall type is private, so only this class can
     * ask for the mall host list.
     */
    public static final int SITE_TYPE_DDUET = 1; // Dduetサイト
    private static final int SITE_TYPE_DUSKINMALL = 2; // モールサイト
    public static final int SITE_TYPE_DDUET_API = 3; // APIサーバー
    public static final int SITE_TYPE_AICHAT = 4; // AIチャットサイト
    public static final int SITE_TYPE_EC_CUBE = 5; // ECCUBE
    public static final int SITE_TYPE_KASHITE = 6; // 貸して！
    // サーバー情報 本番
    private static final String JP_SERVER_MELSADEX = "www.corp.example";
    /**
     * Each host is compared as an exact string with a URI's host, or with host:port from
     * getHostWithPort, so these values contain no scheme and no path.
     */
    private static final String DDUET_SERVER = "member.app.example";
    private static final String EC_CUBE_SERVER = "cart.app.example";
    private static final String DDUET_API_SERVER = "api.app.example";
    // サーバー情報 ステージング
    private static final String JP_SERVER_MELSADEX_STAGING = "203.0.113.24";
    private static final String DDUET_SERVER_STAGING = "stg-member.app.example";
    private static final String JP_SERVER_TCI_HOST = "203.0.113.4";
    /**
     * This form includes the port because getHostWithPort appends any explicit port, so it matches
     * the SSL and own-site checks. The bare host constant above is the form that
     * onReceivedHttpAuthRequest compares against.
     */
    private static final String JP_SERVER_TCI = "203.0.113.4:44302";
    //サーバー情報 テスト
    private static final String JP_SERVER_MELSADEX_TEST_STAGING = "teststg.corp.example";
    private static final String DDUET_SERVER_TEST = "test-member.app.example";
    private static final String EC_CUBE_SERVER_TEST = "testcart.app.example";
    private static final String DDUET_API_SERVER_TEST = "api-test.app.example";
    /**
     * DDUET_API_SERVER_DEBUG appears only in the debug environment's API host list in getHost.
     */
    private static final String DDUET_API_SERVER_DEBUG = "10.0.2.2"; // デバッグ用
    // サーバー情報 本番、ステージング、テスト共用
    private static final String MELSADEX_MALL_SERVER = "mall.app.example";
    private static final String MELSADEX_MALL_SERVER_TEST = "mall-test.shop.example";
    /**
     * The chat host is the same in every environment, and getHost ignores envType for it.
     */
    private static final String AICHAT_SERVER = "app.chatplus.jp";
    private static final String KASHITE_SERVER = "www.rental.example"; // 本番
    /**
     * getHost lists both rental hosts in every environment.
     */
    private static final String KASHITE_SERVER_TEST = "203.0.113.27"; // テスト

    // アプリ用ランディングページURL　※個別設定が必要です。
    private static final String MELSADEX_MALL_URL = "mall.app.example/login/receiver/";
    private static final String MELSADEX_MALL_TEST_URL = "mall-test.shop.example/login/receiver/";
    private final String LANDING_PAGE_URL = "app/appLanding.html";

    // Basic認証用 ※個別設定が必要です。
    private final String DDUET_SERVER_AUTH_ID = "YOUR_DDUET_SERVER_AUTH_ID";
    /**
     * onReceivedHttpAuthRequest passes these pairs to HttpAuthHandler.proceed, choosing a pair by
     * exact host. The member pair and the corporate pair are each shared by a test host and a
     * staging host.
     */
    private final String DDUET_SERVER_AUTH_PASS = "YOUR_DDUET_SERVER_AUTH_PASS";
    private final String MELSADEX_SERVER_AUTH_ID = "YOUR_JP_SERVER_AUTH_ID";
    private final String MELSADEX_SERVER_AUTH_PASS = "YOUR_JP_SERVER_AUTH_PASS";
    private final String TCI_SERVER_AUTH_ID = "YOUR_TCI_SERVER_AUTH_ID";
    private final String TCI_SERVER_AUTH_PASS = "YOUR_TCI_SERVER_AUTH_PASS";
    private final String EC_CUBE_SERVER_AUTH_ID = "YOUR_EC_CUBE_SERVER_AUTH_ID";
    private final String EC_CUBE_SERVER_AUTH_PASS = "YOUR_EC_CUBE_SERVER_AUTH_PASS";
    private final String KASHITE_SERVER_AUTH_ID = "YOUR_KASHITE_SERVER_AUTH_ID";
    private final String KASHITE_SERVER_AUTH_PASS = "YOUR_KASHITE_SERVER_AUTH_PASS";
    // FORMタグFILEアップロード用定数　1を固定値としています。 ※個別設定が必要です。
    private static final int FILECHOOSER_RESULTCODE = 1;

    // メンバー変数
    private String landingPageUrl = ""; // ランディングページURL
    /**
     * This is the opening target URL from the Intent. checkKiyakuPage and checkEntryPage test this
     * value rather than the page on screen, so close and back handling depend on how the screen
     * was opened.
     */
    private String transitionUrl = ""; // 表示URL
    private String deviceToken = ""; // デバイストークン
    private String sendMemberKey = ""; // 送客用メンバーキー
    private String accessToken = ""; // アクセストークン
    private String mailAddress = ""; // メールアドレス
    private String todofukenCd = ""; // 都道府県コード
    private String tg = ""; // 直接form投稿用tgパラメータ
    private String envType = ""; // 環境タイプ
    private String kasite_net_url = ""; // 貸して！ドットネットURL
    private String juchu_no = ""; // 受注番号

    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * onPageStarted sets this WebView's swipe-refresh flag to true and each finger lift sets it to
     * false. canChildScrollUp reads the flag to decide whether a pull may start a refresh.
     */
    private DDuetWebView webView = null;
    private ProgressBar progressBar;
    /**
     * This is null until onCreateOptionsMenu runs, and until then toggleForwardBackButton does
     * nothing.
     */
    private Menu actionMenu = null;
    private EditText urlBar;
    /**
     * Holds the file chooser callback from onShowFileChooser until onActivityResult answers it and
     * clears it. At most one callback is held at a time.
     */
    private ValueCallback<Uri[]> uploadMessage;

    @Override
    protected void onDestroy() {
        // Clears the application's current-activity reference that onCreate set to this activity.
        Log.d(TAG, "★onDestroy★");

        // アプリ内のActivityの情報を保持
        MainApplication application = (MainApplication) getApplication();
        application.setCurrentActivity(null);

        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "★onCreate★");
        super.onCreate(savedInstanceState);
        // All setup runs in one try block. If any step throws, the exception is logged and the
        // remaining steps are skipped, so later fields such as landingPageUrl and the WebView
        // clients may stay unset.
        try {
            // アプリ内のActivityの情報を保持
            MainApplication application = (MainApplication) getApplication();
            application.setCurrentActivity(this);

            Log.e("WebView", "OK");
            // This runs before the Intent is read, so it logs the field's initial empty string.
            Log.e("TYPE", getEnvType());

            Intent intent = getIntent();
            setContentView(R.layout.activity_dduetwebview);

            // SwipeRefreshの設定
            mSwipeRefreshLayout = findViewById(R.id.swiperefresh);
            mSwipeRefreshLayout.setOnRefreshListener(this);
            mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));


            ConstraintLayout mToolTopBar = findViewById(R.id.toolTopbar);
            // On API 35 and later, the top bar gets a grey background and fitsSystemWindows, so
            // its content is padded clear of the system bars.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM){
                mToolTopBar.setBackgroundColor(Color.parseColor("#808080"));
                mToolTopBar.setFitsSystemWindows(true);
            }


            // アクションバーの設定
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // The same menu resource is inflated again in onCreateOptionsMenu, and that second
            // inflation supplies the menu that actionMenu holds.
            toolbar.inflateMenu(R.layout.menu);

            // ツールバーの表示をアプリ名のテキストを非表示にする
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            // リロードボタン
            toolbar.setNavigationIcon(R.drawable.ic_refresh_black_24dp);
            // The reload button calls loadUrl with the current URL, which is a plain GET. A POST
            // body sent earlier by loadLandingPage is therefore not sent again.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "★onClick★");
                    // Webビューのリロード
                    webView.loadUrl(webView.getUrl());
                }
            });

            // WebViewの初期化
            webView = findViewById(R.id.webview);
            // Reporting that the child can still scroll up blocks pull-to-refresh. That happens
            // when the page is not scrolled to the top or when the WebView's flag is off. For
            // example, scrollY 0 with the flag on returns false, and a pull starts a refresh.
            mSwipeRefreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
                @Override
                public boolean canChildScrollUp(@NonNull SwipeRefreshLayout parent, @Nullable View child) {
                    Log.d(TAG, "★canChildScrollUp★");
                    if(webView.getScrollY() != 0 || !webView.isEnableSwipeRefresh()){
                        return true;
                    }
                    return false;
                }
            });
            // Each finger lift clears the flag, so after the user touches a page a pull no longer
            // refreshes until the next page start sets the flag again. Returning false leaves the
            // touch event to the WebView.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    Log.d(TAG, "★onTouch★");
                    if(motionEvent.getAction() == MotionEvent.ACTION_UP){
                        webView.setEnableSwipeRefresh(false);
                    }
                    return false;
                }
            });

            progressBar = findViewById(R.id.progressBar);
            urlBar = findViewById(R.id.urlBar);

            // 受け取ったIntentを展開
            transitionUrl = intent.getStringExtra("transitionUrl");
            deviceToken = intent.getStringExtra("deviceToken");
            sendMemberKey = intent.getStringExtra("sendMemberKey");
            accessToken = intent.getStringExtra("accessToken");
            mailAddress = intent.getStringExtra("mailAddress");
            todofukenCd = intent.getStringExtra("todofukenCd");
            envType = intent.getStringExtra("envType");

            // 貸して！対応 ↓↓↓
            kasite_net_url = intent.getStringExtra("kasite_net_url");
            juchu_no = intent.getStringExtra("juchu_no");
            Log.d(TAG, "★かしてネッと用パラメータ取得★");
            // The member key is never written to the log; only asterisks are logged, and only when
            // a key is present.
            Log.d(TAG, "★sendMemberKey: " + (TextUtils.isEmpty(sendMemberKey) ? "" : "****") + "★");
            Log.d(TAG, "★kasite_net_url: " + kasite_net_url + "★");
            Log.d(TAG, "★juchu_no: " + juchu_no + "★");

            tg = getIntent().getStringExtra("tg");

            if (!TextUtils.isEmpty(deviceToken)) {
                // Each non-empty value is URL-encoded once here; for example "a b+c" becomes
                // "a+b%2Bc". Later code depends on this: it puts these values into the POST body
                // as they are, and decodes them first wherever Uri.Builder will encode them again.
                deviceToken = URLEncoder.encode(deviceToken, "UTF-8");
            }
            if (!TextUtils.isEmpty(sendMemberKey)) {
                sendMemberKey = URLEncoder.encode(sendMemberKey, "UTF-8");
            }
            if (!TextUtils.isEmpty(accessToken)) {
                accessToken = URLEncoder.encode(accessToken, "UTF-8");
            }
            if (!TextUtils.isEmpty(todofukenCd)) {
                todofukenCd = URLEncoder.encode(todofukenCd, "UTF-8");
            }
            if (!TextUtils.isEmpty(envType)) {
                // Encoding leaves plain lowercase names such as "staging" unchanged, so the equals
                // checks against the ENV constants still match after this step.
                envType = URLEncoder.encode(envType, "UTF-8");
            }

            if (!TextUtils.isEmpty(kasite_net_url)) {
                kasite_net_url = URLEncoder.encode(kasite_net_url, "UTF-8");
            }
            if (!TextUtils.isEmpty(juchu_no)) {
                juchu_no = URLEncoder.encode(juchu_no, "UTF-8");
            }
            Log.d(TAG, "★暗号化★");
            Log.d(TAG, "★sendMemberKey: " + (TextUtils.isEmpty(sendMemberKey) ? "" : "****") + "★");
            Log.d(TAG, "★kasite_net_url: " + kasite_net_url + "★");
            Log.d(TAG, "★juchu_no: " + juchu_no + "★");
            // 貸して！対応 ↑↑↑

            Uri transition_uri = Uri.parse(transitionUrl);

            // APIサーバーまたはAIチャットのURLかをチェックする
            List<String> dduetApiList = getHost(SITE_TYPE_DDUET_API, envType);
            List<String> aichatList = getHost(SITE_TYPE_AICHAT, envType);

            // APIサーバーまたはAIチャットのURLはランディングページを経由しない
            boolean isDirectAccess = dduetApiList.contains(transition_uri.getHost()) || aichatList.contains(transition_uri.getHost());

            // URLバーの表示
            if (isDisplayUrlBar()) {
                // Outside production, the URL bar is shown, and pressing Enter loads whatever text
                // was typed. The text goes to loadUrl unchanged, with no scheme added.
                urlBar.setVisibility(View.VISIBLE);
                urlBar.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        Log.d(TAG, "★onKey★");
                        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                            webView.loadUrl(urlBar.getText().toString());
                            return true;
                        }
                        return false;
                    }
                });
            } else {
                urlBar.setVisibility(View.GONE);
            }

            // ランディングページURLの設定
            if (!isDirectAccess) {
                // "product"と"provisional"は同じURLになります。※個別設定が必要です。
                if (envType.equals(ENV_TYPE_PRODUCT) || envType.equals(ENV_TYPE_PROVISIONAL)) {
                    // When isDirectAccess is true, landingPageUrl keeps its empty initial value.
                    landingPageUrl = "https://" + DDUET_SERVER + "/" + LANDING_PAGE_URL;
                }
                // ステージングのURL ※個別設定が必要です。
                else if (envType.equals(ENV_TYPE_STAGING)) {
                    landingPageUrl = "https://" + DDUET_SERVER_STAGING + "/" + LANDING_PAGE_URL;
                }
                // テストのURL ※個別設定が必要です。
                else {
                    // Any environment other than product, provisional and staging, including debug
                    // and confirm, uses the test member server.
                    landingPageUrl = "https://" + DDUET_SERVER_TEST + "/" + LANDING_PAGE_URL;
                }
            }

            // WebViewClientのオーバーライド
            webView.setWebViewClient(new WebViewClient() {
                // Both shouldOverrideUrlLoading forms call checkURL: the request form on newer API
                // levels and the string form on older ones. A result of true means the app has
                // handled the URL and the WebView does not load it.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Log.d(TAG, "★shouldOverrideUrlLoading★");
                    String url = request.getUrl().toString();
                    return checkURL(view, url);
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.d(TAG, "★shouldOverrideUrlLoading★");
                    return checkURL(view, url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    Log.d(TAG, "★onPageFinished★");
                    // Ends the loading state: hides the progress bar, stops a refresh spinner
                    // started by a pull, updates the back and forward items from the new history,
                    // and puts the final URL in the URL bar.
                    super.onPageFinished(view, url);
                    // プログレスバーを終了
                    progressBar.setVisibility(View.GONE);
                    // リフレッシュ中を終了
                    mSwipeRefreshLayout.setRefreshing(false);
                    // ToggleBack,Forwardボタン
                    toggleForwardBackButton();
                    // URLバーを表示
                    if (isDisplayUrlBar()) {
                        urlBar.setText(url);
                    }

                    // Pull-to-refresh is disabled for URLs ending in .pdf and whenever the screen
                    // was opened for a chat host. The chat check uses the opening URL from
                    // onCreate, not the finished page's URL, so it applies to every page on this
                    // screen.
                    if (!TextUtils.isEmpty(url) && url.endsWith(".pdf")) {
                        // PDFドキュメント
                        mSwipeRefreshLayout.setEnabled(false);
                    } else if (aichatList.contains(transition_uri.getHost())) {
                        mSwipeRefreshLayout.setEnabled(false);
                    } else {
                        mSwipeRefreshLayout.setEnabled(true);
                    }
                }
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    Log.d(TAG, "★onReceivedError★");
                    super.onReceivedError(view, request, error);
                }
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    Log.d(TAG, "★onPageStarted★");
                    super.onPageStarted(view, url, favicon);
                    // Shows the progress bar and turns the swipe flag back on after touches
                    // cleared it; this happens for every page start, including redirects.
                    progressBar.setVisibility(View.VISIBLE);
                    // ToggleBack,Forwardボタン
                    toggleForwardBackButton();
                    if (isDisplayUrlBar()) {
                        urlBar.setText(url);
                    }
                    webView.setEnableSwipeRefresh(true);
                    // 「dduetapp://」スキーマチェック
                    Uri uri = Uri.parse(url);
                    if(uri.getScheme().equals("dduetapp")){
                        webView.loadUrl("about:blank");
                        String host = uri.getHost();
                        // A dduetapp host other than close, taikai and close_kensaku sends no
                        // event, but the page is still blanked.
                        if(host.equals("close")){
                            // 確認ダイアログ：同意する処理
                            sendEvent("DDuetWebViewOnAgree");
                        }else if(host.equals("taikai")){
                            // 確認ダイアログ：退会処理
                            sendEvent("DDuetWebViewOnLeave");
                        }else if(host.equals("close_kensaku")){
                            // 確認ダイアログ：検索処理
                            sendEvent("DDuetWebViewOnSearch");
                        }
                    }
                }
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    Log.d(TAG, "★onReceivedSslError★");
                    // In production-like environments, any certificate error cancels the load. In
                    // other environments the decision uses the host and port of view.getUrl(), and
                    // the load proceeds only for the four listed hosts. For example, JP_SERVER_TCI
                    // matches a URL on that host with port 44302, while the same host with no
                    // explicit port yields just the host and is cancelled.
                    if (envType.equals(ENV_TYPE_PRODUCT) || envType.equals(ENV_TYPE_PROVISIONAL)) {
                        // 本番環境では証明書エラーのページを表示しない
                        handler.cancel();
                    } else {
                        String url = view.getUrl();
                        String host = getHostWithPort(Uri.parse(url));
                        // ステージングの判別
                        if (DDUET_SERVER_TEST.equals(host)) {
                            handler.proceed();
                        } else if (JP_SERVER_MELSADEX_TEST_STAGING.equals(host)) {
                            handler.proceed();
                        } else if (JP_SERVER_MELSADEX_STAGING.equals(host)) {
                            handler.proceed();
                        } else if (JP_SERVER_TCI.equals(host)) {
                            handler.proceed();
                        } else {
                            handler.cancel();
                        }
                    }
                }
                @Override
                public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                    // Credentials are chosen by an exact match on the host string, with no port.
                    // Any host not listed is passed to WebViewClient's default handling.
                    Log.d(TAG, "★onReceivedHttpAuthRequest★");
                    // Basic認証対応サーバー ※個別設定が必要です。
                    if (host.equals(DDUET_SERVER_TEST)) {
                        handler.proceed(DDUET_SERVER_AUTH_ID, DDUET_SERVER_AUTH_PASS);
                    } else if (host.equals(DDUET_SERVER_STAGING)) {
                        handler.proceed(DDUET_SERVER_AUTH_ID, DDUET_SERVER_AUTH_PASS);
                    } else if (host.equals(JP_SERVER_MELSADEX_TEST_STAGING)) {
                        handler.proceed(MELSADEX_SERVER_AUTH_ID, MELSADEX_SERVER_AUTH_PASS);
                    } else if (host.equals(JP_SERVER_MELSADEX_STAGING)) {
                        handler.proceed(MELSADEX_SERVER_AUTH_ID, MELSADEX_SERVER_AUTH_PASS);
                    } else if (host.equals(JP_SERVER_TCI_HOST)) {
                        handler.proceed(TCI_SERVER_AUTH_ID, TCI_SERVER_AUTH_PASS);
                    } else if (host.equals(EC_CUBE_SERVER)) {
                        handler.proceed(EC_CUBE_SERVER_AUTH_ID, EC_CUBE_SERVER_AUTH_PASS);
                    } else if (host.equals(EC_CUBE_SERVER_TEST)) {
                        handler.proceed(EC_CUBE_SERVER_AUTH_ID, EC_CUBE_SERVER_AUTH_PASS);
                    } else if (host.equals(KASHITE_SERVER_TEST)) {
                        handler.proceed(KASHITE_SERVER_AUTH_ID, KASHITE_SERVER_AUTH_PASS);
                    } else {
                        super.onReceivedHttpAuthRequest(view, handler, host, realm);
                    }
                }
            });

            // WebChromeClientのオーバーライド
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    Log.d(TAG, "★onReceivedTitle★");
                    // Copies the page title to the activity title. The toolbar does not show it,
                    // because onCreate turned title display off.
                    super.onReceivedTitle(view, title);
                    setTitle(title);
                }

                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    // If an earlier request is still waiting, it is answered with null first,
                    // which cancels it before the new callback takes its place.
                    Log.d(TAG, "★onShowFileChooser★");
                    if (uploadMessage != null) {
                        uploadMessage.onReceiveValue(null);
                        uploadMessage = null;
                    }

                    uploadMessage = filePathCallback;

                    Intent intent = fileChooserParams.createIntent();

                    try {
                        // 全ての形式のファイルを選択できるようにする
                        intent.setType("*/*");

                        startActivityForResult(intent, FILECHOOSER_RESULTCODE);
                    } catch (ActivityNotFoundException e) {
                        // When no app can pick files, the stored callback is dropped and false is
                        // returned. False means this code will not call the callback, and the
                        // WebView handles the request itself.
                        uploadMessage = null;
                        return false;
                    }
                    return true;
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    Log.d(TAG, "★onProgressChanged★");
                    // newProgress runs from 0 to 100. The bar is made visible at page start and
                    // hidden at page finish.
                    progressBar.setProgress(newProgress);
                }
            });

            // WebViewの設定
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setUseWideViewPort(true); // viewportタグを有効に
            // Wide viewport together with overview mode loads pages zoomed out to fit the screen
            // width.
            webSettings.setLoadWithOverviewMode(true); // 個々の要素をピンチにあわせて調整して表示
            // ズームコントロールを表示させるかどうかの設定
            webSettings.setBuiltInZoomControls(true); // 画面左右にズームインアウトの表示がされる
            // User-Agent追加情報
            webSettings.setUserAgentString(webSettings.getUserAgentString() + " DDuetApp " + android.os.Build.MODEL + "/MOBYLOG SDK for Android/");
            
            // 特定URLはランディングを経由しない
            if(isDirectAccess){
                webView.loadUrl(transitionUrl);
            }else{
                // Non-direct targets go through the landing page along with the tokens.
                loadLandingPage(webView, transitionUrl);                
            }
        }catch (Exception e){
            Log.d(TAG, "Exception: " + Log.getStackTraceString(e));
        }
    }

    /**
     * Acrivityからの返り値を処理します。
     *
     * @param requestCode リクエストコード
     * @param resultCode  結果コード
     * @param intent      インテント
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, "★onActivityResult★");
        // Only the file chooser request code is handled. If no callback is pending, for example
        // after onShowFileChooser failed to start a chooser, the result is dropped.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == uploadMessage) {
                return;
            }
            if(intent != null){
                Log.d(TAG, "★WebViewへアップロードする画像情報: " + intent + "★");
                Log.d(TAG, "★Android APIレベル: " + Build.VERSION.SDK_INT + "★");
                /*
                  ★Android API Level 34　対応
                 */
                // Android API：34以上の場合のみ、アップロードする画像情報を取得するMethodを変更する
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && intent.getClipData() != null){
                    Log.d(TAG, "★Android APIレベルが34以上の場合★");
                    Uri imagePath = intent.getClipData().getItemAt(0).getUri();

                    // 取得した画像情報をIntentに取得した選択した画像URIを格納する。
                    intent.setData(imagePath);

                    // 画像のパス情報
                    Log.d(TAG, "★画像のパス: " + imagePath.toString() + "★");
                    Log.d(TAG, "★WebViewへアップロードする画像情報（Android APIレベルが34以上対応）: " + intent + "★");
                }
            }
            // parseResult returns null when resultCode is not RESULT_OK or there is no data, which
            // tells the page that nothing was chosen. The callback is then cleared so the next
            // chooser can store its own.
            uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            uploadMessage = null;
        }
    }

    /**
     * 指定したWebページの再読み込みを行います。
     */
    @Override
    public void onRefresh() {
        Log.d(TAG, "★onRefresh★");
        // The swipe layout calls this on a pull. Like the toolbar button, it reloads the current
        // URL with a GET.
        webView.loadUrl(webView.getUrl());

        // Stops the spinner after 5000 ms if onPageFinished, which also stops it, has not already
        // done so. The Handler posts to the thread that calls this method.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }, 5000);
    }

    /**
     * アクションバーのメニュー初期化を行います。
     *
     * @param menu メニューオブジェクト
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "★onCreateOptionsMenu★");
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.layout.menu, menu);
        // Stores the menu so toggleForwardBackButton can enable and disable its items. Pages that
        // finish before this point leave the items as inflated.
        actionMenu = menu;

        return true;
    }

    /**
     * アクションバーのメニューアイテム選択ハンドラーです。
     *
     * @param item メニューアイテム
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "★onOptionsItemSelected★");
        try {
            // Back and forward act only when the WebView has history in that direction; otherwise
            // the tap does nothing.
            switch (item.getItemId()) {
                case R.id.action_forward:
                    if(webView.canGoForward()) {
                        webView.goForward();
                    }
                    break;
                case R.id.action_back:
                    if(webView.canGoBack()) {
                        webView.goBack();
                    }
                    break;
                case R.id.action_close: // バツボタン（閉じるボタン）
                    // 規約同意ページのときは、退会ダイアログを表示（ログアウト処理）
                    if (checkKiyakuPage(transitionUrl)) {
                        showLogoutDialog();
                    } else if (checkEntryPage(transitionUrl)) {
                        // 規約同意の同意する処理を呼び出し
                        sendEvent("DDuetWebViewOnRegister");
                    } else {
                        // If sendEvent fails, for example because there is no React context, a
                        // back key down and up pair is dispatched and reaches onKeyDown. With
                        // WebView history this goes back one page. Without history, onKeyDown's
                        // own sendEvent also fails and the default back handling runs.
                        if (!sendEvent("DDuetWebViewOnClose")) {
                            // アクティビティを閉じる
                            KeyEvent key1 = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                            KeyEvent key2 = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
                            dispatchKeyEvent(key1);
                            dispatchKeyEvent(key2);
                        }
                    }
                    break;
                default:
                    break;
            }
        }catch (Exception e){
            Log.d(TAG, "Exception: " + Log.getStackTraceString(e));
        }

        // Returns the superclass result for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * 表示中のWebサイトの履歴がある場合は、前のWebサイトに戻ります。
     * URLが「規約同意」ページのときは、会員全体からの退会処理を行います。
     * 履歴が無い場合は閉じるイベントを送ります。
     *
     * @param keyCode キーコード
     * @param event   キーイベント
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "★onKeyDown★");
        // Back first goes back through WebView history. Only when the history is empty do the
        // terms page check and the close event apply, and both test the opening URL.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else if (checkKiyakuPage(transitionUrl)) {
                // 規約同意ページ かつ webViewの履歴がない場合にかぎり、退会ダイアログを表示（ログアウト処理）
                showLogoutDialog();
            } else {
                if (!sendEvent("DDuetWebViewOnClose")) {
                    // With no event delivered, the default back key handling runs. Every other
                    // back press returns true, which consumes the key.
                    return super.onKeyDown(keyCode, event);
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * アクティビティがアクティブになったときの処理です。
     * バックグランドから復帰したときの処理を行います。
     */
    @Override
    public void onResume() {
        Log.d(TAG, "★onResume★");
        super.onResume();

        // onResume, onPause and onStop each emit DDuetWebViewOnActivityStateChange with event
        // active, inactive or background. When no React context exists yet, the emit is skipped.
        final ReactInstanceManager mReactInstanceManager = ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
        final ReactContext mReactContext = mReactInstanceManager.getCurrentReactContext();

        WritableMap params = Arguments.createMap();
        params.putString("event", "active");
        if(mReactContext != null){
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("DDuetWebViewOnActivityStateChange", params);
        }
    }

    /**
     * アクティビティがバックグランドになったときの処理です。
     * 非アクティブになったときにStatusを変更しています。
     */
    @Override
    public void onPause() {
        Log.d(TAG, "★onPause★");
        super.onPause();

        // Same emit as in onResume, with event inactive.
        final ReactInstanceManager mReactInstanceManager = ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
        final ReactContext mReactContext = mReactInstanceManager.getCurrentReactContext();

        WritableMap params = Arguments.createMap();
        params.putString("event", "inactive");
        if(mReactContext != null){
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("DDuetWebViewOnActivityStateChange", params);
        }
    }

    /**
     * アクティビティが停止したときの処理です。
     */
    @Override
    public void onStop() {
        Log.d(TAG, "★onStop★");
        super.onStop();

        // When the screen stops being visible, this follows onPause, so JavaScript receives
        // inactive and then background.
        final ReactInstanceManager mReactInstanceManager = ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
        final ReactContext mReactContext = mReactInstanceManager.getCurrentReactContext();

        WritableMap params = Arguments.createMap();
        params.putString("event", "background");
        if (mReactContext != null) {
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("DDuetWebViewOnActivityStateChange", params);
        }
    }

    /**
     * 履歴を移動するメニューのON/OFFを切り替えます。
     */
    private void toggleForwardBackButton() {
        // Disabled items get icon alpha 127 out of 255, about half opacity. This runs at every
        // page start and finish.
        if (actionMenu != null) {
            if (webView.canGoBack()) {
                actionMenu.findItem(R.id.action_back).setEnabled(true);
                actionMenu.findItem(R.id.action_back).getIcon().setAlpha(255);
            } else {
                actionMenu.findItem(R.id.action_back).setEnabled(false);
                actionMenu.findItem(R.id.action_back).getIcon().setAlpha(127);
            }
            if (webView.canGoForward()) {
                actionMenu.findItem(R.id.action_forward).setEnabled(true);
                actionMenu.findItem(R.id.action_forward).getIcon().setAlpha(255);
            } else {
                actionMenu.findItem(R.id.action_forward).setEnabled(false);
                actionMenu.findItem(R.id.action_forward).getIcon().setAlpha(127);
            }
        }
    }

    /**
     * URLバーを表示するかどうか判定します。
     * 本番環境では非表示に設定しています。
     *
     * @return URLバーを表示するかどうか
     */
    private boolean isDisplayUrlBar() {
        // For example, envType staging gives true, and provisional gives false.
        return !(envType.equals(ENV_TYPE_PRODUCT) || envType.equals(ENV_TYPE_PROVISIONAL));
    }

    /**
     * React Nativeにイベントを送ります。
     *
     * @param eventName イベント名
     */
    private boolean sendEvent(String eventName) {
        // Returns false only when there is no React context or an exception is caught. If a
        // context exists but its catalyst instance is not active, the method returns true without
        // emitting, so callers such as the close button do not fall back to a back key.
        try {
            // React Nativeにイベントを送信
            final ReactInstanceManager mReactInstanceManager = ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
            final ReactContext mReactContext = mReactInstanceManager.getCurrentReactContext();
            if (mReactContext == null) {
                return false;
            }
            if (mReactContext.hasActiveCatalystInstance()) {
                mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, null);
            }
            return true;
        }catch (Exception e){
            Log.d(TAG, "Exception: " + Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * ランディングページのURLを解析して、POSTリクエストします。
     *
     * @param url 表示URL
     */
    private void loadLandingPage(WebView view, String url){
        try {
            Uri transition_uri = Uri.parse(url);
            Uri landing_uri = Uri.parse(landingPageUrl);

            // The builder takes the landing page's scheme, and its scheme-specific part as the
            // path. For example, https and //member.app.example/app/appLanding.html, which
            // toString turns back into the full landing URL.
            Uri.Builder uri = new Uri.Builder();
            uri.scheme(landing_uri.getScheme()); // http://
            uri.path(landing_uri.getSchemeSpecificPart()); // server + path

            Map<String, String> queryMap = new HashMap<String, String>();
            if (!TextUtils.isEmpty(deviceToken)) {
                queryMap.put("DEVICE_TOKEN", deviceToken);
            }
            if (!TextUtils.isEmpty(accessToken)) {
                queryMap.put("ACCESS_TOKEN", accessToken);
            }
            // The member key is sent under both an uppercase and a lowercase name.
            if (!TextUtils.isEmpty(sendMemberKey)) {
                queryMap.put("SEND_MEMBER_KEY", sendMemberKey);
                queryMap.put("send_member_key", sendMemberKey);
            }

            // 貸して！対応
            if (!TextUtils.isEmpty(kasite_net_url)) {
                // Each parameter is added only when its value is non-empty, and the values are the
                // encoded forms from onCreate.
                queryMap.put("url", kasite_net_url);
            }
            if (!TextUtils.isEmpty(juchu_no)) {
                queryMap.put("juchu_no", juchu_no);
            }
            Log.d(TAG, "★パラメータqueryMap: " + queryMap.keySet() + "★");

            List<String> path_segments = transition_uri.getPathSegments();
            boolean isEntryOutside = false;

            if (getHost(SITE_TYPE_DDUET, getEnvType()).contains(getHostWithPort(transition_uri))
                    && ((path_segments.size() == 3) &&
                    path_segments.get(0).equals("cst") &&
                    path_segments.get(1).equals("entry") &&
                    path_segments.get(2).equals("basic_outside.html"))) {
                // onCreateでエンコード済みの値は、GETではappendQueryParameterがエンコードするため戻す
                for (Map.Entry<String, String> entry : queryMap.entrySet()) {
                    entry.setValue(URLDecoder.decode(entry.getValue(), "UTF-8"));
                }

                // mailAddress and tg are added after the decode loop because onCreate never
                // encoded them.
                if (!TextUtils.isEmpty(mailAddress)) {
                    queryMap.put("ma", mailAddress);
                }
                queryMap.put("t", "ElectronAgreementDDuetFederation");
                queryMap.put("tg", tg);

                isEntryOutside = true;
            }

            // The search rewrite applies only when the target is on one of the environment's
            // corporate hosts.
            if (getHost(SITE_TYPE_JP, getEnvType()).contains(getHostWithPort(transition_uri))) {
                // モバイル以外のUser-Agentの場合は、検索URLをPC用に置き換える
                String chk_url = "/sp/search/?sw=";
                // The check looks for the encoded form %2Fsp%2Fsearch%2F%3Fsw%3D, so it matches a
                // search path carried inside the target's query string. That form is replaced with
                // %2Fsearch%2F%3Fsw%3D when the user agent lacks Mobile or Android. Otherwise url
                // keeps the value passed in.
                String chk_url_en = URLEncoder.encode(chk_url, "UTF-8");
                String redirect_url = "/search/?sw=";
                String redirect_url_en = URLEncoder.encode(redirect_url, "UTF-8");
                if (transition_uri.toString().contains(chk_url_en)) {
                    String UA = webView.getSettings().getUserAgentString();
                    if (!UA.contains("Mobile") || !UA.contains("Android")) {
                        url = transition_uri.toString().replace(chk_url_en, redirect_url_en);
                    }
                }
            }

            // bdldを追加
            final Tracker bdTracker = Tracker.getInstance(this);

            Log.e("BDLOG -> VisitorId", "" + bdTracker.getVisitorId());
            Log.e("BDLOG -> OLD_URL", "" + url);
            if (url != null) {
                if (url.contains("?")) {
                    int indexHash = url.lastIndexOf("#");
                    if (indexHash != -1) {
                        String urlHead = url.substring(0, indexHash);
                        String urlHash = url.substring(indexHash);
                        url = urlHead + "&_bdld=" + bdTracker.getVisitorId() + urlHash;
                    } else {
                        url = url + "&_bdld=" + bdTracker.getVisitorId();
                    }
                } else {
                    int indexHash = url.lastIndexOf("#");
                    if (indexHash != -1) {
                        String urlHead = url.substring(0, indexHash);
                        String urlHash = url.substring(indexHash);
                        url = urlHead + "?_bdld=" + bdTracker.getVisitorId() + urlHash;
                    } else {
                        url = url + "?_bdld=" + bdTracker.getVisitorId();
                    }
                }
            }
            Log.e("BDLOG -> NEW_URL", "" + url);

            // In the entry-outside case, TRANSITION_URL goes in raw and Uri.Builder encodes each
            // parameter once, and the request is a GET. Otherwise the URL is encoded here and
            // joined with the already-encoded tokens by createQuery into a form body that is
            // POSTed, so each value is encoded once. HashMap gives no fixed parameter order.
            if (isEntryOutside) {
                queryMap.put("TRANSITION_URL", url);

                Iterator<Map.Entry<String, String>> iterator = queryMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    uri.appendQueryParameter(entry.getKey(), entry.getValue());
                }
                webView.loadUrl(uri.toString());
            } else {
                queryMap.put("TRANSITION_URL", URLEncoder.encode(url, "UTF-8"));
                String query = createQuery(queryMap);
                webView.postUrl(uri.toString(), query.getBytes("UTF-8"));
            }
        }catch (Exception e){
            Log.d(TAG, "Exception: " + Log.getStackTraceString(e));
        }
    }

    /**
     * 表示ページURLの種別に応じて処理を分けます。
     * 外部ブラウザで開くページと、アプリ内で開くページを判定します。
     * URLスキームが「intent」のときは「Line」アプリが開くようにしています。
     * マーケットアプリAPPがインストールされているかチェックし、インストールされていない場合は、
     * APPダウンロードダイアログを表示する。
     *
     * @param url 表示URL
     */
    private boolean checkURL(WebView view, String url) {
        // The URL is logged only when it is not null, but parsing and the scheme switch happen in
        // either case.
        if(url != null) {
            Log.d(TAG, "load url: " + url);
        }
        Uri uri = Uri.parse(url);
        switch (uri.getScheme()) {
            case "http":
            case "https":
                // 自社サーバー
                List<String> jp_servers = getHost(SITE_TYPE_JP, getEnvType());
                List<String> dduet_servers = getHost(SITE_TYPE_DDUET, getEnvType());
                List<String> aichat_servers = getHost(SITE_TYPE_AICHAT, getEnvType());
                List<String> ec_cube_servers = getHost(SITE_TYPE_EC_CUBE, getEnvType());
                List<String> kashite_servers = getHost(SITE_TYPE_KASHITE, getEnvType());

                // 自社サーバー・自社制管理サーバーの場合もしくはAI-チャット
                if (jp_servers.contains(getHostWithPort(uri)) ||
                        dduet_servers.contains(getHostWithPort(uri)) ||
                        aichat_servers.contains(getHostWithPort(uri)) ||
                        ec_cube_servers.contains(getHostWithPort(uri)) ||
                        kashite_servers.contains(getHostWithPort(uri))) {

                    // PDFドキュメント
                    if (uri.getLastPathSegment() != null && uri.getLastPathSegment().toLowerCase().endsWith(".pdf")) {
                        // PDFのURLをエンコードしてGoogleドキュメントビューアで表示します。
                        String encodedUrl = url;
                        try {
                            encodedUrl = URLEncoder.encode(url, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            Log.d(TAG, "Exception: " + Log.getStackTraceString(e));
                        }

                        Uri documentUri = Uri.parse("https://docs.google.com/gview?embedded=true&url=" + encodedUrl);
                        webView.loadUrl(documentUri.toString());
                    }
                    // /org2以降はランディングページ経由でブラウザで開く
                    else if (uri.getPathSegments().size() > 0 && uri.getPathSegments().get(0).equals("org2")) {
                        try {
                            Uri landing_uri = Uri.parse(landingPageUrl);
                            Uri.Builder params = new Uri.Builder();
                            params.scheme(landing_uri.getScheme()); // http://
                            params.path(landing_uri.getSchemeSpecificPart()); // server + path

                            Map<String, String> queryMap = new HashMap<String, String>();
                            if (!TextUtils.isEmpty(deviceToken)) {
                                queryMap.put("DEVICE_TOKEN", URLDecoder.decode(deviceToken, "UTF-8"));
                            }
                            if (!TextUtils.isEmpty(accessToken)) {
                                queryMap.put("ACCESS_TOKEN", URLDecoder.decode(accessToken, "UTF-8"));
                            }
                            if (!TextUtils.isEmpty(sendMemberKey)) {
                                queryMap.put("SEND_MEMBER_KEY", URLDecoder.decode(sendMemberKey, "UTF-8"));
                            }
                            queryMap.put("TRANSITION_URL", uri.toString());

                            Iterator<Map.Entry<String, String>> iterator = queryMap.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Map.Entry<String, String> entry = iterator.next();
                                params.appendQueryParameter(entry.getKey(), entry.getValue());
                            }

                            Intent intent = new Intent(Intent.ACTION_VIEW, params.build());
                            startActivity(intent);
                        } catch (Exception e) {
                            Log.d(TAG, "Exception: " + Log.getStackTraceString(e));
                        }
                    }
                    // それ以外はWebView内で表示する
                    else {
                        return false;
                    }
                    // The PDF and org2 branches both return true, so the WebView does not load the
                    // original URL.
                    return true;
                }
                else{
                    // LINEのURLはWebView内で表示する
                    if(uri.getHost().contains("line.me")){
                        return false;
                    }
                }
                break;
            case "market":
                // ＵＲＬスキームが「market」のときは、ＧＯＯＧＬＥ−ＰＬＡＹストア（アプリリンク）でアプリが開くようにしています。
                try {
                    // A market: link is opened by whichever app handles it. true is returned
                    // whether or not an app handled it, so the WebView never loads the link
                    // itself.
                    Intent appLinkIntent = new Intent(Intent.ACTION_VIEW);
                    appLinkIntent.setData(uri);
                    startActivity(appLinkIntent);
                }catch (ActivityNotFoundException e){
                    // ＧＯＯＧＬＥ-ＰＬＡＹストアアプリがインストールされていない場合は、アプリを起動しようとしてもエラーになります。
                    // アプリを起動できない旨のエラーメッセージが表示されます。
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getResources().getString(R.string.cant_start_app_dialog_message));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();
                }
                return true;
            case "intent":
                try {
                    // URLスキームが「intent」のときは「Line」アプリが開くようにしています。
                    Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    final String packageName = intent.getPackage();
                    try {
                        // マーケットアプリAPPがインストールされているかチェックし、
                        // インストールされていない場合は、APPダウンロードのダイアログを表示する。
                        getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                        startActivity(intent);
                    } catch (PackageManager.NameNotFoundException e) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(getResources().getString(R.string.line_app_install_dialog_message));
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intentMarket = new Intent(Intent.ACTION_VIEW);
                                intentMarket.setData(Uri.parse("market://details?id=" + packageName));
                                startActivity(intentMarket);
                            }
                        });
                        builder.setNegativeButton(android.R.string.cancel, null);
                        builder.show();
                    }
                } catch (URISyntaxException | ActivityNotFoundException e) {
                    // An intent: URL that cannot be parsed, or a launch that finds no activity,
                    // shows the cannot-start dialog. true is returned after each of these
                    // outcomes.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getResources().getString(R.string.cant_start_app_dialog_message));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();
                }
                return true;
            case "dduetapp":
                // URLスキームが「dduetapp://」のときは、確認ダイアログの仕組みを判断するイベントを発行する。
                String host = uri.getHost();
                if(host.equals("close")){
                    // 確認ダイアログ：同意する処理
                    sendEvent("DDuetWebViewOnAgree");
                }else if(host.equals("taikai")){
                    // 確認ダイアログ：退会処理
                    sendEvent("DDuetWebViewOnLeave");
                }else if(host.equals("close_kensaku")){
                    // 確認ダイアログ：検索処理
                    sendEvent("DDuetWebViewOnSearch");
                }
                return true;
            default:
                break;
        }

        // isHitURL（ヒットテスト結果が不明かつ、モール内のURLの場合）
        boolean isHitURL = false;
        List<String> duskinmalls = getHost(SITE_TYPE_DUSKINMALL, getEnvType());
        if (view.getHitTestResult().getType() == WebView.HitTestResult.UNKNOWN_TYPE &&
            duskinmalls.contains(uri.getHost())) {
            isHitURL = true;
        }

        // ヒットテスト結果が不明でモール以外のURLはWebView内で表示し、それ以外は外部アプリで開く
        if(view.getHitTestResult().getType() == WebView.HitTestResult.UNKNOWN_TYPE &&
           !isHitURL){
            return false;
        }else {
            // URLがアプリリンクの場合は、アプリを開くようにしています。
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            try {
                startActivity(intent);
                // true is returned in both outcomes, so the WebView does not load the URL even
                // after the error dialog.
                return true;
            } catch (ActivityNotFoundException e) {
                // アプリを起動できない旨のエラーメッセージを表示
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.cant_start_app_dialog_message));
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show();
            }
            return true;
        }
    }

    /**
     * Uriからホスト名（ポート番号付き）を取得します。
     *
     * @param uri Uri
     */
    public static String getHostWithPort(Uri uri) {
        int port = uri.getPort();
        if (port != -1) {
            return uri.getHost() + ":" + port;
        } else {
            return uri.getHost();
        }
    }

    /**
     * 環境タイプを取得します。
     */
    private String getEnvType() {
        return envType;
    }

    /**
     * サイトごとのHostリストを取得します。
     *
     * @param siteType サイトタイプ
     */
    public static List<String> getHost(int siteType, String envType) {
        // Builds a new list on each call. debug, confirm, test and staging all give the same
        // widened lists of test, staging and production hosts, and any other value gives only the
        // production host. For example, SITE_TYPE_DDUET with test gives test-member, stg-member
        // and member hosts, and with product it gives only member.app.example. An unknown siteType
        // gives an empty list.
        List<String> result = new ArrayList<String>();

        switch (siteType) {
            case SITE_TYPE_JP:
                // 各環境でリストをつくる
                if (envType.equals(ENV_TYPE_DEBUG)) {
                    result.add(JP_SERVER_MELSADEX_TEST_STAGING);
                    result.add(JP_SERVER_MELSADEX_STAGING);
                    result.add(JP_SERVER_TCI);
                    result.add(JP_SERVER_MELSADEX);
                } else if (envType.equals(ENV_TYPE_CONFIRM)) {
                    result.add(JP_SERVER_MELSADEX_TEST_STAGING);
                    result.add(JP_SERVER_MELSADEX_STAGING);
                    result.add(JP_SERVER_TCI);
                    result.add(JP_SERVER_MELSADEX);
                } else if (envType.equals(ENV_TYPE_TEST)) {
                    result.add(JP_SERVER_MELSADEX_TEST_STAGING);
                    result.add(JP_SERVER_MELSADEX_STAGING);
                    result.add(JP_SERVER_TCI);
                    result.add(JP_SERVER_MELSADEX);
                } else if (envType.equals(ENV_TYPE_STAGING)) {
                    result.add(JP_SERVER_MELSADEX_TEST_STAGING);
                    result.add(JP_SERVER_MELSADEX_STAGING);
                    result.add(JP_SERVER_TCI);
                    result.add(JP_SERVER_MELSADEX);
                } else {
                    result.add(JP_SERVER_MELSADEX);
                }
                break;
            case SITE_TYPE_DDUET:
                // 各環境でリストをつくる
                if (envType.equals(ENV_TYPE_DEBUG)) {
                    result.add(DDUET_SERVER_TEST);
                    result.add(DDUET_SERVER_STAGING);
                    result.add(DDUET_SERVER);
                } else if (envType.equals(ENV_TYPE_CONFIRM)) {
                    result.add(DDUET_SERVER_TEST);
                    result.add(DDUET_SERVER_STAGING);
                    result.add(DDUET_SERVER);
                } else if (envType.equals(ENV_TYPE_TEST)) {
                    result.add(DDUET_SERVER_TEST);
                    result.add(DDUET_SERVER_STAGING);
                    result.add(DDUET_SERVER);
                } else if (envType.equals(ENV_TYPE_STAGING)) {
                    result.add(DDUET_SERVER_TEST);
                    result.add(DDUET_SERVER_STAGING);
                    result.add(DDUET_SERVER);
                } else {
                    result.add(DDUET_SERVER);
                }
                break;
            case SITE_TYPE_DUSKINMALL:
                // 各環境でリストをつくる
                if (envType.equals(ENV_TYPE_DEBUG)) {
                    result.add(MELSADEX_MALL_SERVER_TEST);
                    result.add(MELSADEX_MALL_SERVER);
                } else if (envType.equals(ENV_TYPE_CONFIRM)) {
                    result.add(MELSADEX_MALL_SERVER_TEST);
                    result.add(MELSADEX_MALL_SERVER);
                } else if (envType.equals(ENV_TYPE_TEST)) {
                    result.add(MELSADEX_MALL_SERVER_TEST);
                    result.add(MELSADEX_MALL_SERVER);
                } else if (envType.equals(ENV_TYPE_STAGING)) {
                    result.add(MELSADEX_MALL_SERVER_TEST);
                    result.add(MELSADEX_MALL_SERVER);
                } else {
                    result.add(MELSADEX_MALL_SERVER);
                }
                break;
            case SITE_TYPE_DDUET_API:
                // 各環境でリストをつくる
                if (envType.equals(ENV_TYPE_DEBUG)) {
                    // Debug is the only environment whose API list has three entries; confirm,
                    // test and staging have two.
                    result.add(DDUET_API_SERVER_DEBUG);
                    result.add(DDUET_API_SERVER_TEST);
                    result.add(DDUET_API_SERVER);
                } else if (envType.equals(ENV_TYPE_CONFIRM)) {
                    result.add(DDUET_API_SERVER_TEST);
                    result.add(DDUET_API_SERVER);
                } else if (envType.equals(ENV_TYPE_TEST)) {
                    result.add(DDUET_API_SERVER_TEST);
                    result.add(DDUET_API_SERVER);
                } else if (envType.equals(ENV_TYPE_STAGING)) {
                    result.add(DDUET_API_SERVER_TEST);
                    result.add(DDUET_API_SERVER);
                } else {
                    result.add(DDUET_API_SERVER);
                }
                break;
            case SITE_TYPE_AICHAT:
                // AIチャット
                result.add(AICHAT_SERVER);
                break;
            case SITE_TYPE_EC_CUBE:
                // 各環境でリストをつくる
                if (envType.equals(ENV_TYPE_DEBUG)) {
                    result.add(EC_CUBE_SERVER_TEST);
                    result.add(EC_CUBE_SERVER);
                } else if (envType.equals(ENV_TYPE_CONFIRM)) {
                    result.add(EC_CUBE_SERVER_TEST);
                    result.add(EC_CUBE_SERVER);
                } else if (envType.equals(ENV_TYPE_TEST)) {
                    result.add(EC_CUBE_SERVER_TEST);
                    result.add(EC_CUBE_SERVER);
                } else if (envType.equals(ENV_TYPE_STAGING)) {
                    result.add(EC_CUBE_SERVER_TEST);
                    result.add(EC_CUBE_SERVER);
                } else {
                    result.add(EC_CUBE_SERVER);
                }
                break;
            case SITE_TYPE_KASHITE:
                // 全環境共通のリスト
                result.add(KASHITE_SERVER_TEST);
                result.add(KASHITE_SERVER);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * 指定した文字列（区切り文字）でリストを結合して文字列を作成します
     *
     * @param delimiter 区切り文字
     * @param list      リスト
     */
    private String join(String delimiter,List<String> list) {
        // The delimiter goes between items only. For example, & with [a=1, b=2] gives a=1&b=2, a
        // single item gives that item alone, and an empty list gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); ++i) {
            sb.append(list.get(i));
            if (i != list.size() - 1) {
                sb.append(delimiter);
            }
        }
        return sb.toString();
    }

    /**
     * クエリストリングを作成します。
     * 渡したMap値からクエリストリングを作成します。
     *
     * @param queryMap クエリMap
     */
    private String createQuery(Map<String, String> queryMap) {
        // Entries with a null or empty key, or a null value, are dropped. Values are used as
        // given, so callers must encode them first, as loadLandingPage does. The order follows the
        // map's iteration order.
        if (queryMap == null) {
            return "";
        }

        List<String> query = new ArrayList<String>();
        for (Map.Entry<String, String> value : queryMap.entrySet()) {
            String key = value.getKey();
            String param = value.getValue();
            if (key != null && !key.isEmpty() && param != null) {
                query.add(key + "=" + param);
            }
        }

        return join("&", query);
    }

    /**
     * 「規約同意」ページか判定します。
     * URLの配下に「login」があり、
     * その配下に「app_kiyaku.html」があるかをチェックし、「規約同意」ページかを判定します。
     *
     * @param url 表示URL
     */
    private boolean checkKiyakuPage(String url) {
        // True when the path starts with /login/app_kiyaku.html; later segments such as
        // /login/app_kiyaku.html/x still match. The host is not checked.
        Uri uri = Uri.parse(url);

        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments.size() >= 2
                && pathSegments.get(0).equals("login")) {
            // 「login」の次のURL文字列
            if (pathSegments.size() >= 2
                    && pathSegments.get(1).equals("app_kiyaku.html")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 基本登録ページか判定します。
     * URLの配下に「cst」があり、
     * その配下に「entry」があり、
     * その配下に「basic_outside.html」があるかをチェックし、「基本登録」ページかを判定します。
     *
     * @param url 表示URL
     */
    private boolean checkEntryPage(String url) {
        // True when the path starts with /cst/entry/basic_outside.html, on any host. Unlike the
        // exact three-segment test in loadLandingPage, extra trailing segments still match here.
        Uri uri = Uri.parse(url);

        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments.size() >= 3
                && pathSegments.get(0).equals("cst")) {
            // 「cst」の次のURL文字列
            if (pathSegments.size() >= 3
                    && pathSegments.get(1).equals("entry")) {
                if (pathSegments.size() >= 3
                        && pathSegments.get(2).equals("basic_outside.html")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 会員全体の退会ダイアログを表示します。
     */
    private void showLogoutDialog() {
        // OK sends DDuetWebViewOnLogout, and Cancel just closes the dialog. This method does not
        // close the activity in either case.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.logout_dialog_message));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendEvent("DDuetWebViewOnLogout");
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }
}
