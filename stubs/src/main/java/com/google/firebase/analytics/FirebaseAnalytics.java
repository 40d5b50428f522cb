// Stand-in for Firebase Analytics (firebase-analytics): com.google.firebase.analytics.FirebaseAnalytics.
// Nothing is sent anywhere; events and user properties are written to the log while collection is enabled.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();
    private volatile boolean enabled = true;

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Only this process keeps the setting, and it is true again at the next start, unlike
     * Firebase, which keeps it across app sessions.
     */
    public void setAnalyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setUserProperty(String name, String value) {
        if (enabled) {
            Log.d(TAG, "user property " + name + "=" + value);
        }
    }

    public void logEvent(String name, Bundle params) {
        if (enabled) {
            Log.d(TAG, "event " + name + " " + params);
        }
    }

    public static class Event {
        public static final String APP_OPEN = "app_open";
        public static final String SELECT_CONTENT = "select_content";
        public static final String SHARE = "share";
    }

    public static class Param {
        public static final String CONTENT_TYPE = "content_type";
        public static final String ITEM_ID = "item_id";
    }
}
