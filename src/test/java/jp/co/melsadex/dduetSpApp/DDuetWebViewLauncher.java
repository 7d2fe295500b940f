package jp.co.melsadex.dduetSpApp;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start: Robolectric, as the Android host, starts DDuetWebViewActivity the way the app does, with an
 * Intent whose extras come from -D options, and prints the app's log and what the WebView was asked to load.
 * Not part of the default test run (the name does not end in Test): run it with -Dtest=DDuetWebViewLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostShadows.PostingWebView.class)
public class DDuetWebViewLauncher {
    /**
     * Only these names are read from -D options; an unset property leaves its extra out of the
     * Intent.
     */
    private static final String[] EXTRAS = {"transitionUrl", "deviceToken", "sendMemberKey", "accessToken",
            "mailAddress", "todofukenCd", "envType", "kasite_net_url", "juchu_no", "tg"};

    @Test
    public void start() {
        // Prints log lines to the console as they are written, not only for later asserts.
        ShadowLog.stream = System.out;
        Intent intent = new Intent();
        for (String name : EXTRAS) {
            if (System.getProperty(name) != null) {
                intent.putExtra(name, System.getProperty(name));
            }
        }
        DDuetWebViewActivity activity = Robolectric.buildActivity(DDuetWebViewActivity.class, intent).setup().get();
        HostShadows.PostingWebView webView = Shadow.extract(activity.findViewById(R.id.webview));
        // Either may be null, and each is printed on its own: a POST, a plain load, both or
        // neither.
        if (webView.lastPostUrl != null) {
            System.out.println("WebView POST " + webView.lastPostUrl + "\n  body: " + webView.lastPostData);
        }
        if (webView.getLastLoadedUrl() != null) {
            System.out.println("WebView load " + webView.getLastLoadedUrl());
        }
    }
}
