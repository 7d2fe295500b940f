/*
 * Keeps one pull-to-refresh flag, true at construction, that other code reads and sets through the
 * getter and setter. The only change made here is in onOverScrolled, which sets the flag back to
 * true when a vertical overscroll is clamped at scroll position 0.
 */
package jp.co.melsadex.dduetSpApp;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * プルリフレッシュの可否を持つWebViewです。
 * タッチ終了で無効にされ、ページ先頭でオーバースクロールしたときに有効に戻ります。
 */
public class DDuetWebView extends WebView {

    private boolean enableSwipeRefresh = true; // プルリフレッシュ可否

    public DDuetWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // ページ先頭でオーバースクロールした場合はプルリフレッシュを有効にする
        if (clampedY && scrollY == 0) {
            enableSwipeRefresh = true;
        }
    }

    public boolean isEnableSwipeRefresh() {
        return enableSwipeRefresh;
    }

    public void setEnableSwipeRefresh(boolean enableSwipeRefresh) {
        this.enableSwipeRefresh = enableSwipeRefresh;
    }
}
