package com.fenvovo.authenticatorplus.e.a;

/**
 * A structured API failure: an error code and its message.
 */
public class ApiError {

  private final int code;
  private final String message;

  public ApiError(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
