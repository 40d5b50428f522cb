package com.fenvovo.authenticatorplus.wizardpager.wizard.ui;

import com.fenvovo.authenticatorplus.wizardpager.wizard.model.Page;

/**
 * A callback interface that all activities containing pages must implement.
 */
public interface PageFragmentCallbacks {
    /**
     * Each fragment casts the result to its own page type, so the page returned for a key must
     * match the fragment that key was given to.
     */
    Page createPage(String pageKey);
}
