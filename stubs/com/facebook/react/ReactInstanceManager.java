// Stand-in for React Native's ReactInstanceManager: its JavaScript is taken as running, so a context is current; see README.
package com.facebook.react;

import android.content.Context;

import com.facebook.react.bridge.ReactContext;

public class ReactInstanceManager {
    private final ReactContext mCurrentReactContext;

    public ReactInstanceManager(Context context) {
        mCurrentReactContext = new ReactContext(context);
    }

    /**
     * Never null here, unlike React Native before its context exists.
     */
    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }
}
