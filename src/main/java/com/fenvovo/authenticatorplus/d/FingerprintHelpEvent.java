/*
 * Data-free value made only through create(), since its constructor is private.
 */
package com.fenvovo.authenticatorplus.d;

public class FingerprintHelpEvent {

  private FingerprintHelpEvent() {
  }

  public static FingerprintHelpEvent create() {
    return new FingerprintHelpEvent();
  }

}
