/*
 * Hooks through which the app obtains its OTP generator and hands off URI handling, dialogs, OTP
 * errors, string events and the add-account action; DefaultOtpListener gives the fallback for
 * each.
 */
package com.fenvovo.authenticatorplus;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;

/**
 * Interface to control generation of OTPs.
 */
public interface OtpListener {
    OtpProvider createOtpGenerator(AccountDb store, TimeCorrection correction);
    boolean handleUri(Context context, Uri uri);
    void onContextReady(Context context);
    void onActivityReady(AuthenticatorActivity activity);
    void onOtpError(AuthenticatorActivity activity, String user, OtpException e);
    void onStringEvent(Context context, String event);
    Dialog createDialog(AuthenticatorActivity activity, int id);
    void openAddAccount(AuthenticatorActivity activity);
}
