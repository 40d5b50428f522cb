/*
 * A choice page whose options each carry their own list of pages, so the wizard's page sequence
 * depends on the answer. The chosen option key is stored under "_" in the page data. collectPages
 * appends the matching option's pages after this page, while findPage searches every option
 * whatever the answer. Child pages take the option key as their parent key, which prefixes their
 * own keys.
 */
package com.fenvovo.authenticatorplus.wizardpager.wizard.model;

import android.app.Fragment;
import android.text.TextUtils;

import com.fenvovo.authenticatorplus.wizardpager.wizard.ui.ButtonChoiceFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BranchPage extends MultiChoicePage {

    private List<ChoiceOption> choices = new ArrayList<>();

    public BranchPage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    @Override
    public Page findPage(String pageName) {
        if (getKey().equals(pageName)) {
            return this;
        }
        // Stops at the first option whose page list contains the name, and returns null when no
        // option does.
        Iterator<ChoiceOption> iterator = choices.iterator();
        Page page;
        do {
            if (!iterator.hasNext()) {
                return null;
            }
            ChoiceOption choice = iterator.next();
            page = choice.pages.findPage(pageName);
        } while (page == null);
        return page;
    }

    @Override
    public void collectPages(ArrayList<Page> dest) {
        super.collectPages(dest);
        // With no answer, only this page is listed. An answer that matches no option key adds
        // nothing, and only the first matching option is used.
        String selectedValue = data.getString("_");
        if (selectedValue != null) {
            Iterator<ChoiceOption> iterator = choices.iterator();
            while (iterator.hasNext()) {
                ChoiceOption choice = iterator.next();
                if (choice.key.equals(selectedValue)) {
                    choice.pages.collectPages(dest);
                    break;
                }
            }
        }
    }

    /**
     * The option key also becomes each child's parent key. For example, addChoice("New User", page
     * named "Code") gives that page the key "New User:Code".
     */
    public BranchPage addChoice(String parentKey, Page... pages) {
        PageList pageList = new PageList(pages);
        Iterator<Page> iterator = pageList.iterator();
        while (iterator.hasNext()) {
            Page page = iterator.next();
            page.setParentKey(parentKey);
        }
        choices.add(new ChoiceOption(parentKey, pageList));
        return this;
    }

    @Override
    public Fragment createFragment() {
        return ButtonChoiceFragment.newInstance(getKey());
    }

    /**
     * Options are the choice keys in the order they were added, so a value stored from
     * getOption(i) matches a key checked in collectPages.
     */
    @Override
    public String getOption(int i) {
        return choices.get(i).key;
    }

    @Override
    public int getOptionCount() {
        return choices.size();
    }

    @Override
    public void addReviewItems(ArrayList<ReviewItem> dest) {
        dest.add(new ReviewItem(getName(), data.getString("_"), getKey()));
    }

    @Override
    public boolean isCompleted() {
        return !TextUtils.isEmpty(data.getString("_"));
    }

    /**
     * A new answer can change which pages collectPages returns, so listeners get refresh before
     * the ordinary change notice.
     */
    @Override
    public void notifyChanged() {
        callbacks.refresh();
        super.notifyChanged();
    }

    private static class ChoiceOption {
        public String key;
        public PageList pages;

        private ChoiceOption(String key, PageList pages) {
            this.key = key;
            this.pages = pages;
        }

    }
}
