/*
 * Listener contract for announcing one page's data change or a broader refresh.
 */
package com.fenvovo.authenticatorplus.wizardpager.wizard.model;

public interface ModelCallbacks {
    void onPageChanged(Page page);
    void refresh();
}
