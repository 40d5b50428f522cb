package com.fenvovo.authenticatorplus.c;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The watch's clock for codes: the device time plus the correction in milliseconds that the phone
 * sends with the accounts (it may be negative). The correction is kept in the app's preferences.
 */
public class TimeSource {

    private static final String KEY_CORRECTION = "timecorrection";

    private final SharedPreferences prefs;

    public TimeSource(Context context) {
        prefs = context.getSharedPreferences("wear_time", Context.MODE_PRIVATE);
    }

    /** May be called from any thread. */
    public void setTimeCorrection(long millis) {
        prefs.edit().putLong(KEY_CORRECTION, millis).apply();
    }

    /** The corrected Unix time in milliseconds. */
    long getCorrectedTime() {
        return System.currentTimeMillis() + prefs.getLong(KEY_CORRECTION, 0);
    }
}
