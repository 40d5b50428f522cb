package com.fenvovo.authenticatorplus.ui;

import e.u;

/**
 * Gives callers a place to pass a value they deliberately discard.
 */
public class NoOpHelper {

    /**
     * Intentionally does nothing.
     */
    public static void ignore(u ignored) {
    }
}
