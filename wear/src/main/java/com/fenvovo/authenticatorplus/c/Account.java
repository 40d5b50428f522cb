package com.fenvovo.authenticatorplus.c;

import android.os.Bundle;

/**
 * The watch's account: one entry of the "accounts" list that the phone puts in the "/accounts" data
 * item, read from its Bundle (keys uid, issuer, email, secret).
 */
public class Account {

    private final Bundle data;

    public Account(Bundle data) {
        this.data = data;
    }

    public String getUid() {
        return data.getString("uid");
    }

    public String getIssuer() {
        return data.getString("issuer");
    }

    public String getEmail() {
        return data.getString("email");
    }

    /** Base32. */
    String getSecret() {
        return data.getString("secret");
    }
}
