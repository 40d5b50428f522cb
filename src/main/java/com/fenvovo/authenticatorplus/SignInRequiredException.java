/*
 * Defines a checked exception that carries a Play services ConnectionResult alongside its message,
 * so a catcher can act on that result.
 */
package com.fenvovo.authenticatorplus;

public class SignInRequiredException extends Exception {
    public com.google.android.gms.common.ConnectionResult result;

    public SignInRequiredException(String message, com.google.android.gms.common.ConnectionResult result) {
        super(message);
        this.result = result;
    }
}
