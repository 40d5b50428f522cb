/*
 * Applies a subclass theme override or the dark theme before the base onCreate inflates views, and
 * recreates the activity on resume if the dark-theme preference changed in the meantime.
 */
package com.fenvovo.authenticatorplus.activity;

import android.os.Bundle;

import com.fenvovo.authenticatorplus.R;
import com.fenvovo.authenticatorplus.Preferences;

public abstract class ThemedActivity extends BaseActivity {
    private boolean nightMode = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        nightMode = Preferences.isDarkTheme();
        if(getThemeOverride() != -1) {
            setTheme(getThemeOverride());
        } else {
            if(nightMode) {
                setTheme(R.style.Dark_Theme);
            }
        }
        // setTheme must come before this call, because BaseActivity inflates the layout inside it.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Compares against the value cached at creation, so only an actual change triggers a
        // recreate.
        if(nightMode != Preferences.isDarkTheme()) {
            nightMode = Preferences.isDarkTheme();
            recreate();
        }
    }
}
