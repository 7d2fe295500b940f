// Stand-in for React Native's ReactContext: an active context whose events are delivered to the log, not to JavaScript; see README.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactContext extends ContextWrapper {
    private static final String TAG = "ReactNativeJS";

    public ReactContext(Context base) {
        super(base);
    }

    public boolean hasActiveCatalystInstance() {
        return true;
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
                (eventName, data) -> Log.i(TAG, "emit " + eventName + " " + data);
        // Other interfaces throw ClassCastException, unlike React Native.
        return jsInterface.cast(emitter);
    }
}
