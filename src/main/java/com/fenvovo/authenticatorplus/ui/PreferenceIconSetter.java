/*
 * Singleton that sets icons on a fixed set of preferences, looked up by key in a
 * PreferenceManager. Every key listed in setPreferenceIcons must exist in the loaded preference
 * hierarchy, because setIcon is called directly on what findPreference returns, and findPreference
 * returns null for an unknown key.
 */
package com.fenvovo.authenticatorplus.ui;

import android.preference.PreferenceManager;

import com.fenvovo.authenticatorplus.R;

public enum PreferenceIconSetter {
    INSTANCE;

    /**
     * icon is a drawable resource id.
     */
    public void setPreferenceIcon(PreferenceManager preferenceManager, String key, int icon) {
        preferenceManager.findPreference(key).setIcon(icon);
    }

    /**
     * Keys are matched exactly as written, including case, as in FAQ_key and About. Each call is
     * independent of the others.
     */
    public void setPreferenceIcons(PreferenceManager preferenceManager) {
        setPreferenceIcon(preferenceManager, "cloud",
                R.drawable.ic_cloud_queue_24dp);

        setPreferenceIcon(preferenceManager, "personalize",
                R.drawable.ic_color_lens_24dp);

        setPreferenceIcon(preferenceManager, "wear",
                R.drawable.ic_watch_24dp);

        setPreferenceIcon(preferenceManager, "settings_backup_restore",
                R.drawable.ic_settings_backup_restore_24dp);

        setPreferenceIcon(preferenceManager, "security",
                R.drawable.ic_security_24dp);

        setPreferenceIcon(preferenceManager, "manage_categories", R.drawable.ic_folder_open_24px);

        setPreferenceIcon(preferenceManager, "others",
                R.drawable.ic_more_horiz_24dp);

        setPreferenceIcon(preferenceManager, "translate", R.drawable.ic_translate_24dp);

        setPreferenceIcon(preferenceManager, "FAQ_key",
                R.drawable.ic_forum_24dp);

        setPreferenceIcon(preferenceManager, "About",
                R.drawable.ic_info_outline_24dp);


        setPreferenceIcon(preferenceManager, "rate_us",
                R.drawable.ic_favorite_border_24dp);

        setPreferenceIcon(preferenceManager, "support_authenticator",
                R.drawable.ic_donate_24dp);

    }


}
