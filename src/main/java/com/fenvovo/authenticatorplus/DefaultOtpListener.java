/*
 * Supplies fallback behaviour for every OtpListener callback: most hooks do nothing, handleUri
 * declines each URI by returning false, and createDialog returns null. Only three methods act: OTP
 * generation goes to a new OtpGenerator over the given store and time correction, add-account
 * opens AddOtherAccountActivity, and OTP errors are rethrown unchecked.
 */
package com.fenvovo.authenticatorplus;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Default implementation of {@link OtpListener}.
 */
public class DefaultOtpListener implements OtpListener {
    @Override
    public void onActivityReady(AuthenticatorActivity activity) {

    }

    @Override
    public void onStringEvent(Context context, String event) {

    }

    @Override
    public boolean handleUri(Context context, Uri uri) {
        return false;
    }

    @Override
    public void onContextReady(Context context) {

    }

    @Override
    public OtpProvider createOtpGenerator(AccountDb store, TimeCorrection correction) {
        return new OtpGenerator(store, correction);
    }

    @Override
    public void onOtpError(AuthenticatorActivity activity, String user, OtpException e) {
        // Wraps the checked OtpException so a generation failure propagates as an unchecked
        // exception unless a caller catches it; the original stays as the cause.
        throw new RuntimeException("Failed to generate OTP for account", e);
    }

    @Override
    public Dialog createDialog(AuthenticatorActivity activity, int id) {
        return null;
    }

    @Override
    public void openAddAccount(AuthenticatorActivity activity) {
        activity.startActivity(new Intent(activity, AddOtherAccountActivity.class));
    }

}
