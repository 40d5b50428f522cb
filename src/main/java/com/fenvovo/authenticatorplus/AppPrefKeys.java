package com.fenvovo.authenticatorplus;

/**
 * Names under which the app-lock code is stored.
 */
public class AppPrefKeys {

    public static String lockStoreKey() {
        return "app_lock";
    }

    public static String lockCodeKey() {
        return "app_lock_code";
    }
}
