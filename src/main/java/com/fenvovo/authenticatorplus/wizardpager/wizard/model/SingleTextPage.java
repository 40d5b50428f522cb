/*
 * A text-entry page whose answer is stored under "_". It also carries input type, sensitive and
 * short-length settings that are read back through its getters. It counts as complete only when
 * the entry reaches a minimum length. Its review item has order -1, so it sorts before items with
 * the default order.
 */
package com.fenvovo.authenticatorplus.wizardpager.wizard.model;

import android.app.Fragment;
import android.text.TextUtils;

import com.fenvovo.authenticatorplus.wizardpager.wizard.ui.SingleTextFieldFragment;

import java.util.ArrayList;

public class SingleTextPage extends Page {
    protected int inputType;
    private boolean shortLength = false;
    private boolean sensitive = false;

    public SingleTextPage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    @Override
    public Fragment createFragment() {
        return SingleTextFieldFragment.create(getKey());
    }

    @Override
    public void addReviewItems(ArrayList<ReviewItem> dest) {
        dest.add(new ReviewItem(getName(), data.getString("_"), getKey(), -1));
    }

    @Override
    public boolean isCompleted() {
        // The minimum length is 4 after setShortLength and 10 otherwise, so "12345" completes a
        // short page but not a normal one.
        int passwordLength = shortLength ? 4 : 10;
        return !TextUtils.isEmpty(data.getString("_")) && data.getString("_").length() >= passwordLength ;
    }

    public SingleTextPage setInputType(int inputType) {
        this.inputType = inputType;
        return this;
    }

    /**
     * setSensitive and setShortLength return Page, so a chain after them loses SingleTextPage
     * methods such as setInputType; call setInputType first.
     */
    public Page setSensitive() {
        this.sensitive = true;
        return this;
    }

    public Page setShortLength() {
        this.shortLength = true;
        return this;
    }

    public boolean isSensitive() {
        return sensitive;
    }

    public boolean isShortLength() {
        return shortLength;
    }

    public int getInputType() {
        return inputType;
    }
}
