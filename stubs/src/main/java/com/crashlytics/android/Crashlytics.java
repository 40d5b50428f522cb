// Stand-in for com.crashlytics.android.Crashlytics (Crashlytics crash reporting, not usable here):
// nothing is sent anywhere; log and logException write a local log line.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit<Void> {

    private static final String TAG = "Crashlytics";

    public Crashlytics() {
    }

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }

    public static void setString(String key, String value) {
    }

    public static void setUserEmail(String email) {
    }
}
