package com.fenvovo.authenticatorplus.activity;

import com.fenvovo.authenticatorplus.AccountDb;
import com.fenvovo.authenticatorplus.AppUtils;
import com.fenvovo.authenticatorplus.AuthenticatorApplication;
import com.fenvovo.authenticatorplus.crypto.EncryptionHelper;

import timber.log.Timber;

/**
 * Holds the one open account database. It is opened on first use with the master password
 * (EncryptionHelper.plainText); until then, and when that password does not open the file, the
 * getters return null.
 */
public class AccountStore {

    private static AccountDb accountDb;

    public static synchronized AccountDb getAccountDb() {
        if (accountDb == null && AppUtils.isNotEmpty(EncryptionHelper.plainText)) {
            AppUtils.loadSqlCipherLibs();
            try {
                accountDb = new AccountDb(AuthenticatorApplication.getAppContext(), EncryptionHelper.plainText);
            } catch (Exception e) {
                Timber.d(e, "cannot open the account database");
            }
        }
        return accountDb;
    }

    public static AccountDb getInstance() {
        return getAccountDb();
    }

    public static AccountDb getAuthenticator() {
        return getAccountDb();
    }

    /** The open database, if any; never opens it. */
    public static synchronized AccountDb getCached() {
        return accountDb;
    }

    /** The hook that may take over the activities' startActivity calls; this app installs none. */
    public static IntentInterceptor getIntentInterceptor() {
        return null;
    }
}
