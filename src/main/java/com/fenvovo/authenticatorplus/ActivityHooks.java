package com.fenvovo.authenticatorplus;

import android.app.Activity;

/**
 * Wrapper block for adding hooks
 * like Analytics etc.
 */
public class ActivityHooks {

    /**
     * Hooks to apply to each Activity; currently none.
     */
    public static void hookActivity(Activity activity) {
    }
}
