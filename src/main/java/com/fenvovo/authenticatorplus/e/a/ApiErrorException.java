package com.fenvovo.authenticatorplus.e.a;

/**
 * An {@code ApiErrorException} carries a structured {@code ApiError}
 * describing the failure.
 */
public class ApiErrorException extends Exception {

  ApiError error;

  /**
   * Constructor for {@code ApiErrorException}
   *
   * @param error
   *     {@code ApiError} that caused the failure
   */
  public ApiErrorException(ApiError error) {
    // A null root cause is passed, so getCause() returns null.
    this(error, null);
  }

  /**
   * Constructor for {@code ApiErrorException}
   *
   * @param code
   *     Exception error code
   * @param errorMessage
   *     Exception error message
   */
  public ApiErrorException(int code, String errorMessage) {
    // Code and message are wrapped into a new ApiError before delegating.
    this(new ApiError(code, errorMessage));
  }

  /**
   * Constructor for {@link ApiErrorException} with a root cause.
   *
   * @param error
   *     {@link ApiError} that caused the failure
   * @param rootCause
   *     Exception that caused this error
   */
  public ApiErrorException(ApiError error, Exception rootCause) {
    // The message comes from the error; a null error throws NullPointerException here before the
    // field is set.
    super(error.getMessage(), rootCause);
    this.error = error;
  }

  /**
   * Constructor for {@link ApiErrorException} with a root cause.
   *
   * @param code
   *     Exception error code
   * @param errorMessage
   *     Exception error message
   * @param rootException
   *     Exception that caused this error
   */
  public ApiErrorException(int code, String errorMessage, Exception rootException) {
    this(new ApiError(code, errorMessage), rootException);
  }

  /**
   * @return {@link ApiError} containing structured error information
   * that caused this failure.
   */
  public ApiError getError() {
    // Returns the same ApiError instance given at construction.
    return error;
  }
}
