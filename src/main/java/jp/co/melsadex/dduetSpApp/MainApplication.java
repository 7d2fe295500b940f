/*
 * Gives React Native one ReactNativeHost, created with the application and returned on every call.
 * It also keeps the on-screen activity, which the activity sets and clears. That field is
 * package-private, so same-package code, the tests included, reads it directly.
 */
package jp.co.melsadex.dduetSpApp;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;

/**
 * アプリケーションクラスです。
 * React Nativeのホストと、表示中のActivityを保持します。
 */
public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this);

    // 表示中のActivity
    Activity currentActivity = null;

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    /**
     * 表示中のActivityを設定します。
     *
     * @param activity 表示中のActivity（破棄されたときはnull）
     */
    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }
}
