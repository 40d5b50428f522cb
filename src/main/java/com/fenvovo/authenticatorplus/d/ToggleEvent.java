/*
 * Carries one public, mutable flag, set at construction and readable directly.
 */
package com.fenvovo.authenticatorplus.d;

public class ToggleEvent {

    public boolean enabled;

    public ToggleEvent(boolean enabled) {
        this.enabled = enabled;
    }

}
