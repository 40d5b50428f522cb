/*
 * An ordered list of pages that hands lookups and flattening to each page in turn, which lets
 * branch pages nest their own lists.
 */
package com.fenvovo.authenticatorplus.wizardpager.wizard.model;

import java.util.ArrayList;
import java.util.Iterator;

public class PageList extends ArrayList<Page> {

    public PageList() {
    }

    public PageList(Page... pages) {
        for (Page page : pages) {
            add(page);
        }
    }

    /**
     * Returns the first non-null result in list order, or null when no page matches, nested branch
     * children included.
     */
    public Page findPage(String pageName) {
        Page page;
        Iterator<Page> iterator = iterator();

        do {
            if (!iterator.hasNext()) {
                return null;
            }

            Page childPage = iterator.next();
            page = childPage.findPage(pageName);
        } while (page == null);

        return page;
    }

    /**
     * Each page appends itself and, for a branch, its selected option's pages, so the result is
     * depth-first in list order.
     */
    public void collectPages(ArrayList<Page> dest) {
        Iterator<Page> iterator = iterator();

        while (iterator.hasNext()) {
            Page page = iterator.next();
            page.collectPages(dest);
        }
    }

}
