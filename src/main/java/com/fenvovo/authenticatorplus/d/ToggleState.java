/*
 * Public mutable flag that starts false unless the constructor is given true.
 */
package com.fenvovo.authenticatorplus.d;

public class ToggleState {

    public boolean enabled = false;

    public ToggleState() {
        enabled = false;
    }

    public ToggleState(boolean enabled) {
        this.enabled = enabled;
    }

}
