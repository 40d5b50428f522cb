package com.fenvovo.authenticatorplus.wizardpager.wizard.model;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * An ordered list of pages. Both lookup and collection walk it depth first in list order.
 */
public class PageList extends ArrayList<Page> {

    public PageList() {
    }

    public PageList(Page... pages) {
        Page[] pageArray = pages;
        int count = pageArray.length;

        for (int index = 0; index < count; ++index) {
            Page page = pageArray[index];
            add(page);
        }
    }

    /**
     * Returns the first match in list order, or null when no page has that key.
     */
    public Page findPage(String pageName) {
        Page page;
        Iterator iterator = iterator();

        do {
            if (!iterator.hasNext()) {
                return null;
            }

            Page childPage = (Page) iterator.next();
            page = childPage.findPage(pageName);
        } while (page == null);

        return page;
    }

    /**
     * Flattens the tree into dest. A branch adds only the pages of its selected choice.
     */
    public void collectPages(ArrayList<Page> dest) {
        Iterator iterator = iterator();

        while (iterator.hasNext()) {
            Page page = (Page) iterator.next();
            page.collectPages(dest);
        }
    }

}
