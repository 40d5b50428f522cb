/*
 * A page that offers options from its own options list and counts as complete once a non-empty
 * answer is stored under "_". Its list fragment is created with the page key.
 */
package com.fenvovo.authenticatorplus.wizardpager.wizard.model;

import android.app.Fragment;
import android.text.TextUtils;

import com.fenvovo.authenticatorplus.wizardpager.wizard.ui.ListChoiceFragment;

import java.util.ArrayList;

public class MultiChoicePage extends Page {
    protected ArrayList<String> options = new ArrayList<>();

    public MultiChoicePage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    @Override
    public Fragment createFragment() {
        return ListChoiceFragment.newInstance(getKey());
    }

    public String getOption(int i) {
        return options.get(i);
    }

    public int getOptionCount() {
        return options.size();
    }

    @Override
    public void addReviewItems(ArrayList<ReviewItem> items) {
        items.add(new ReviewItem(getName(), data.getString("_"), getKey()));
    }

    @Override
    public boolean isCompleted() {
        // TextUtils.isEmpty treats both a missing answer and an empty string as incomplete.
        return !TextUtils.isEmpty(data.getString("_"));
    }
}
