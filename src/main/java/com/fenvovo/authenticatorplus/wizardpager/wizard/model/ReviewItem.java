/*
 * Summary of one page's answer for the review screen: page name, stored value, page key and a sort
 * order that defaults to 0. It has no setters.
 */
package com.fenvovo.authenticatorplus.wizardpager.wizard.model;

public class ReviewItem {

    private String name;
    private String value;
    private String key;
    private int order;

    public ReviewItem(String name, String value, String key) {
        this(name, value, key, 0);
    }

    public ReviewItem(String name, String value, String key, int order) {
        this.name = name;
        this.value = value;
        this.key = key;
        this.order = order;
    }

    public int getOrder() {
        return order;
    }

}
