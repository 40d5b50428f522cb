package com.fenvovo.authenticatorplus.activity;

import android.content.Context;
import android.content.Intent;

/**
 * An interface which should be implemented for intercepting the start activity call.
 */
public interface IntentInterceptor {


    /**
     * Intercept the intent and optionally override the behaviour.
     *
     * @param baseActivity baseActivity
     * @param intent       {@link Intent}
     * @return true if handled otherwise false
     */
    boolean handleIntent(Context baseActivity, Intent intent);
}
