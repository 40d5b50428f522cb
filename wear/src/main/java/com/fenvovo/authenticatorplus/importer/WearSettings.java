package com.fenvovo.authenticatorplus.importer;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The watch's "show codes always" setting (sent by the phone in the "/settings" message), kept in the
 * app's preferences so that the listener service and the activity share it.
 */
public enum WearSettings {
    INSTANCE;

    private static final String KEY_SHOW_ALWAYS = "SETTINGS_SHOW_ALWAYS_KEY";

    private volatile SharedPreferences prefs;

    /**
     * Binds the setting to the app's preferences; the Application calls it at start. Returns whether
     * the phone has sent the setting yet.
     */
    public boolean init(Context context) {
        prefs = context.getSharedPreferences("wear_settings", Context.MODE_PRIVATE);
        return prefs.contains(KEY_SHOW_ALWAYS);
    }

    public boolean isShowAlways() {
        return prefs.getBoolean(KEY_SHOW_ALWAYS, false);
    }

    public void setShowAlways(boolean showAlways) {
        prefs.edit().putBoolean(KEY_SHOW_ALWAYS, showAlways).apply();
    }
}
