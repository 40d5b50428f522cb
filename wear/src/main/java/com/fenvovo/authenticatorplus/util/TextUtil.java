/*
 * Static helpers: a null-or-empty string check, and seconds to milliseconds, for example 30 to
 * 30000.
 */
package com.fenvovo.authenticatorplus.util;

public final class TextUtil {

    private TextUtil() {
    }

    public static boolean isNotEmpty(String text) {
        return text != null && text.length() > 0;
    }

    /** A period in seconds, in milliseconds. */
    public static long getPeriodMillis(long seconds) {
        return seconds * 1000;
    }
}
