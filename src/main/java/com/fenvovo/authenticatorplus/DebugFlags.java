package com.fenvovo.authenticatorplus;

/**
 * The debug-build flag. False in a release build: when true, secrets and passwords are logged.
 */
public class DebugFlags {
    public static final boolean ENABLED = PinFormats.isDebug;

    /**
     * Fingerprint unlock needs the platform fingerprint API (API 23); FingerprintAuthHelper checks
     * this before it touches the sensor or the key store.
     */
    public static final boolean fingerprintEnabled = PinFormats.isMarshmallowOrLater;
}
