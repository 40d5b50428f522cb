package com.fenvovo.authenticatorplus.lock;

import android.content.Context;

/**
 * Reads the stored app-lock code.
 */
class LockCodeResolver {

    /**
     * Returns the value under codeKey in the SharedPreferences file storeKey, or null when none is
     * stored.
     */
    static String resolve(Context context, String storeKey, String codeKey) {
        return context.getSharedPreferences(storeKey, Context.MODE_PRIVATE).getString(codeKey, null);
    }
}
