package jp.co.melsadex.dduetSpApp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The WebView host's part that Robolectric's ShadowWebView leaves out (there is no WebView provider here). */
public class HostShadows {

    /** ShadowWebView that also records postUrl, as the WebView receives it. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        public String lastPostUrl;
        public String lastPostData;

        /**
         * Replaces postUrl, so a post is only recorded and getLastLoadedUrl is not changed by it.
         */
        @Implementation
        protected void postUrl(String url, byte[] postData) {
            // Only the latest call is kept; earlier posts are overwritten.
            lastPostUrl = url;
            lastPostData = new String(postData);
        }
    }

    /** Reads a file chooser's result as the WebView provider does: the picked file's URI, or null when cancelled. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class FileChooserResult {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Cancel, a missing Intent or one without getData all give null; otherwise exactly one
            // URI.
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                return null;
            }
            return new Uri[]{data.getData()};
        }
    }
}
