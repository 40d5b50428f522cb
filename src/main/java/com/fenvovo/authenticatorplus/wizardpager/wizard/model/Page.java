/*
 * Base for wizard pages: each holds a data bundle, a display name and an optional parent key, and
 * reports changes through the ModelCallbacks given at construction. The key, made from parent key
 * plus name, identifies the page for lookup, saving and fragment creation. findPage and
 * collectPages here handle a single leaf, and container pages override them.
 */
package com.fenvovo.authenticatorplus.wizardpager.wizard.model;

import android.app.Fragment;
import android.os.Bundle;

import java.util.ArrayList;

public abstract class Page {

    protected String name;

    protected Bundle data = new Bundle();
    protected ModelCallbacks callbacks;
    protected String parentKey;
    protected boolean required = false;

    protected Page(ModelCallbacks callbacks, String title) {
        this.callbacks = callbacks;
        this.name = title;
    }

    public Bundle getData() {
        return data;
    }

    public abstract Fragment createFragment();

    public String getName() {
        return name;
    }

    public abstract void addReviewItems(ArrayList<ReviewItem> arrayList);

    public boolean isRequired() {
        return required;
    }

    void setParentKey(String parentKey) {
        this.parentKey = parentKey;
    }

    public Page findPage(String pageName) {
        if (getKey().equals(pageName)) {
            return this;
        } else {
            return null;
        }
    }

    public void collectPages(ArrayList<Page> dest) {
        dest.add(this);
    }

    public String getKey() {
        // For example, name "Code" under parent "New User" yields "New User:Code", while a
        // top-level page's key is just its name. With duplicate keys, findPage returns the first
        // match in tree order.
        return parentKey != null ? parentKey + ":" + name : name;
    }

    public boolean isCompleted() {
        return true;
    }

    /**
     * Replaces the bundle rather than merging into it, then notifies, so restored data reaches the
     * listeners.
     */
    public void setData(Bundle data) {
        this.data = data;
        notifyChanged();
    }

    public void notifyChanged() {
        callbacks.onPageChanged(this);
    }

    public Page setRequired(boolean value) {
        this.required = value;
        return this;
    }
}
