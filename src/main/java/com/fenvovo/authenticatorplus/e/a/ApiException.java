package com.fenvovo.authenticatorplus.e.a;

/**
 * Checked exception with an optional message; no constructor takes a cause.
 */
public class ApiException extends Exception {

  /**
   * An {@code ApiException} with no message.
   */
  public ApiException() {
    super();
  }

  /**
   * An {@code ApiException} with a descriptive message.
   */
  public ApiException(String message) {
    super(message);
  }

}
