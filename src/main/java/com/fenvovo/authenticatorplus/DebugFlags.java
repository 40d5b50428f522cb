package com.fenvovo.authenticatorplus;

/**
 * The debug-build flag. False in a release build: when true, secrets and passwords are logged.
 */
public class DebugFlags {
    public static final boolean ENABLED = PinFormats.isDebug;
}
