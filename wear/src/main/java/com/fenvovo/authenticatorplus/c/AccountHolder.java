package com.fenvovo.authenticatorplus.c;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The accounts the watch shows and their icons by account uid. The icons are put from background
 * threads; an icon may be null (not loaded).
 */
public enum AccountHolder {
    INSTANCE;

    private volatile List<Account> accounts = new ArrayList<>();
    private final Map<String, Bitmap> icons = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    public void setAccounts(ArrayList<Account> accounts) {
        this.accounts = accounts;
    }

    public List<Account> getAccounts() {
        return accounts;
    }

    public void putIcon(String uid, Bitmap icon) {
        icons.put(uid, icon);
    }

    public Bitmap getIcon(String uid) {
        return icons.get(uid);
    }
}
