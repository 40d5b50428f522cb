package com.fenvovo.authenticatorplus.c;

/**
 * A code that cannot be computed, for example for an account without a usable secret.
 */
public class CodeException extends Exception {
    public CodeException(String message) {
        super(message);
    }
}
