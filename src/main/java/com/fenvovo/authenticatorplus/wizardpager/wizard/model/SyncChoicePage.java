/*
 * A page whose answer is stored under "_" and which is complete once that answer is non-empty. Its
 * syncEnabled flag is set by enableSync and read by isSyncEnabled. Its review item uses order -1,
 * which places it ahead of order-0 items in the sorted review list.
 */
package com.fenvovo.authenticatorplus.wizardpager.wizard.model;

import android.app.Fragment;
import android.text.TextUtils;

import com.fenvovo.authenticatorplus.wizardpager.wizard.ui.SyncChoiceFragment;

import java.util.ArrayList;

public class SyncChoicePage extends Page {
    private boolean syncEnabled = false;

    public SyncChoicePage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    @Override
    public Fragment createFragment() {
        return SyncChoiceFragment.newInstance(getKey());
    }

    @Override
    public void addReviewItems(ArrayList<ReviewItem> dest) {
        dest.add(new ReviewItem(getName(), data.getString("_"), getKey(), -1));
    }

    @Override
    public boolean isCompleted() {
        return !TextUtils.isEmpty(data.getString("_"));
    }

    /**
     * Returns Page, so later chained calls see only Page methods.
     */
    public Page enableSync() {
        this.syncEnabled = true;
        return this;
    }

    public boolean isSyncEnabled() {
        return syncEnabled;
    }
}
