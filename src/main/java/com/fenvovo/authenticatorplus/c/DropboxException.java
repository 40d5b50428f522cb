/*
 * Checked exception holding only a message; adds no fields or behaviour.
 */
package com.fenvovo.authenticatorplus.c;

public class DropboxException extends Exception {

  public DropboxException(String detailMessage) {
    super(detailMessage);
  }

}
