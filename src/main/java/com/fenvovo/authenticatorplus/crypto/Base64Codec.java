package com.fenvovo.authenticatorplus.crypto;

import android.util.Base64;

/**
 * Base64 with android.util.Base64 flags.
 */
class Base64Codec {
    static String encode(byte[] input, int flags) {
        return Base64.encodeToString(input, flags);
    }

    static byte[] decode(String input, int flags) {
        return Base64.decode(input, flags);
    }
}
