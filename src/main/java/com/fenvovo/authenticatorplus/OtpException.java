/*
 * Checked exception for failures while generating an OTP, with an optional cause.
 */
package com.fenvovo.authenticatorplus;

public class OtpException extends Exception {
    public OtpException(String msg) {
        super(msg);
    }

    public OtpException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
