package com.fenvovo.authenticatorplus.finger;

/**
 * Checked failure of the fingerprint key or cipher set-up; the cause is the key store or cipher
 * exception behind it.
 */
public class FingerprintException extends Exception {

  public FingerprintException(String message, Throwable cause) {
    super(message, cause);
  }
}
