package com.fenvovo.authenticatorplus;

/**
 * String checks.
 */
public class StringUtils {

    /**
     * True for null or a zero-length sequence, as TextUtils.isEmpty.
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }
}
