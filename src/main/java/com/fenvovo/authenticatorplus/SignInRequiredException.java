package com.fenvovo.authenticatorplus;

public class SignInRequiredException extends Exception {
    public com.google.android.gms.common.a_2 result;

    public SignInRequiredException(String message, com.google.android.gms.common.a_2 result) {
        super(message);
        this.result = result;
    }
}
