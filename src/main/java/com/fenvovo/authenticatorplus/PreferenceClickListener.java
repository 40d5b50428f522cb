/*
 * Callback through which a preference fragment hands clicked preferences to its hosting activity.
 */
package com.fenvovo.authenticatorplus;

import android.preference.Preference;
import android.preference.PreferenceScreen;

public interface PreferenceClickListener {

  boolean handlePreferenceClick(PreferenceScreen preferenceScreen, Preference preference);
}
