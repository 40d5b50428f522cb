/*
 * Accepts an OkHttpClient and does nothing with it.
 */
package com.fenvovo.authenticatorplus.ui;

import okhttp3.OkHttpClient;

public class NoOpHelper {

    /**
     * Intentionally does nothing.
     */
    public static void ignore(OkHttpClient ignored) {
    }
}
