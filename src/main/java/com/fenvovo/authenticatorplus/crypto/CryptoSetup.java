package com.fenvovo.authenticatorplus.crypto;

/**
 * Set-up run before the app asks for a SecureRandom. The platforms this app runs on seed their
 * SecureRandom properly, so there is nothing to fix up.
 */
public class CryptoSetup {
    public static void init() {
    }
}
