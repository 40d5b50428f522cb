/*
 * Data-free value made only through create(), since its constructor is private.
 */
package com.fenvovo.authenticatorplus.d;

public class FingerprintErrorEvent {

  private FingerprintErrorEvent() {
  }

  public static FingerprintErrorEvent create() {
    return new FingerprintErrorEvent();
  }

}
