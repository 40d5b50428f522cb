/*
 * Supplies a clock offset in milliseconds from default shared preferences, cached in memory under
 * a lock. Reads fall back to an older minutes-based key; writes store milliseconds and clear the
 * cache so the next read reloads.
 */
package com.fenvovo.authenticatorplus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class TimeCorrection {

    private final SharedPreferences prefs;
    private final Object lock = new Object();

    private Long cachedCorrection;

    public TimeCorrection(Context context) {
        // Get preferences by default.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public long getCorrectedTime() {
        return System.currentTimeMillis() + getCorrectionMillis();
    }

    public Long getCorrectionMillis() {
        synchronized (lock) {
            if (cachedCorrection == null) {
                // Migrate the old pref into the new pref.
                cachedCorrection = prefs.getLong("timeCorrectionMinutes_new",
                        (long) prefs.getInt("timeCorrectionMinutes", 0) * 60 * 1000);
            }
            return cachedCorrection;
        }
    }

    @SuppressLint("CommitPrefEdits")
    public void setCorrectionMillis(long millis) {
        synchronized (lock) {
            prefs.edit().putLong("timeCorrectionMinutes_new", millis).apply();
            cachedCorrection = null;
        }
    }

}
