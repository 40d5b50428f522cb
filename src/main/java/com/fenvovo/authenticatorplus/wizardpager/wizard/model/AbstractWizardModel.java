/*
 * Holds a wizard's page tree, which the subclass builds once through createRootPages, and answers
 * page lookups, the flattened page list and save and restore over that tree. It is a
 * ModelCallbacks itself, relaying onPageChanged and refresh to each registered listener in the
 * order they were added. saveState and restoreState key each page's data bundle by the page key.
 */
package com.fenvovo.authenticatorplus.wizardpager.wizard.model;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractWizardModel implements ModelCallbacks {

    protected Context mContext;

    private PageList mRootPageList;

    private List<ModelCallbacks> mCallbacks = new ArrayList<>();

    /**
     * createRootPages runs inside this constructor, so a subclass override sees mContext set but
     * none of the subclass's own field initialisers applied yet.
     */
    public AbstractWizardModel(Context context) {
        mContext = context;
        mRootPageList = createRootPages();
    }

    protected abstract PageList createRootPages();

    public Page findPage(String pageName) {
        return mRootPageList.findPage(pageName);
    }

    /**
     * Each key must name a page in the tree; otherwise findPage returns null and setData throws.
     * Lookup searches every branch option, not just the selected one, so branch children restore
     * in any key order. Each setData also fires notifyChanged.
     */
    public void restoreState(Bundle inState) {
        for (String key : inState.keySet()) {
            Page page = mRootPageList.findPage(key);
            page.setData(inState.getBundle(key));
        }
    }

    public void addCallbacks(ModelCallbacks callback) {
        mCallbacks.add(callback);
    }

    /**
     * Only pages on the currently selected path are saved, because getPages follows each branch's
     * chosen option.
     */
    public Bundle saveState() {
        Bundle state = new Bundle();
        for (Page page : getPages()) {
            state.putBundle(page.getKey(), page.getData());
        }
        return state;
    }

    public List<Page> getPages() {
        ArrayList<Page> pages = new ArrayList<Page>();
        mRootPageList.collectPages(pages);
        return pages;
    }

    @Override
    public void onPageChanged(Page page) {
        for (int i = 0; i < mCallbacks.size(); i++) {
            ModelCallbacks cb = mCallbacks.get(i);
            cb.onPageChanged(page);
        }
    }

    @Override
    public void refresh() {
        for (int i = 0; i < mCallbacks.size(); i++) {
            ModelCallbacks cb = mCallbacks.get(i);
            cb.refresh();
        }
    }

    public void removeCallbacks(ModelCallbacks callback) {
        mCallbacks.remove(callback);
    }
}
