/*
 * Immutable pair of an int mode and a String output, filled only through the nested Builder: call
 * builder(), then withMode and withOutput in any order, then build(), which copies both values
 * into a new event.
 */
package com.fenvovo.authenticatorplus.d;

public class FingerprintSuccessEvent {

  private int mode;
  private String output;

  private FingerprintSuccessEvent() {
  }

  /**
   * Fields never set on the builder arrive here as 0 and null.
   */
  private FingerprintSuccessEvent(Builder builder) {
    mode = builder.mode;
    output = builder.output;
  }

  public static Builder builder() {
    return new Builder();
  }

  public int getMode() {
    return mode;
  }

  public String getOutput() {
    return output;
  }

  @Override
  public String toString() {
    return "FingerprintSuccessEvent{" +
        "mMode=" + mode +
        ", mOutput='" + output + '\'' +
        '}';
  }

  public static final class Builder {

    private int mode;
    private String output;

    private Builder() {
    }

    public Builder withMode(int mode) {
      this.mode = mode;
      return this;
    }

    public Builder withOutput(String output) {
      this.output = output;
      return this;
    }

    public FingerprintSuccessEvent build() {
      return new FingerprintSuccessEvent(this);
    }
  }

}
