// Stand-in for the analytics SDK's Tracker (the service is not rebuilt): one visitor id per installation,
// a random UUID made when first asked for and kept in the app's SharedPreferences; see README.
package com.f_scratch.bdash.mobile.analytics.replaced;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class Tracker {
    private final SharedPreferences preferences;

    private Tracker(Context context) {
        preferences = context.getSharedPreferences("tracker", Context.MODE_PRIVATE);
    }

    public static Tracker getInstance(Context context) {
        return new Tracker(context);
    }

    public String getVisitorId() {
        String visitorId = preferences.getString("visitorId", null);
        if (visitorId == null) {
            visitorId = UUID.randomUUID().toString();
            preferences.edit().putString("visitorId", visitorId).apply();
        }
        return visitorId;
    }
}
