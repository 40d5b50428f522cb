/*
 * Supplies the account the sync adapter runs under and binds the system to a minimal authenticator
 * for that account's type. getAccount builds the account from a fixed name and the caller's type,
 * so every call with the same type yields an equal Account. onCreate creates the authenticator
 * before any bind is served, and onBind hands out its binder. The authenticator answers addAccount
 * and confirmCredentials with null and throws UnsupportedOperationException for every other
 * operation.
 */
package com.fenvovo.authenticatorplus.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The account the sync adapter runs for, and a stub authenticator for its type (the account has no
 * credentials: SyncHelper creates it with addAccountExplicitly).
 */
public class GenericAccountService extends Service {

  /**
   * The one fixed name shared by every account this service hands out; only the type varies
   * between callers.
   */
  private static final String ACCOUNT_NAME = "Sync";

  private Authenticator authenticator;

  /**
   * Account equality covers name and type, so an instance built here matches the one added earlier
   * with the same type.
   */
  public static Account getAccount(String accountType) {
    return new Account(ACCOUNT_NAME, accountType);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Built here because the authenticator needs a Context; onBind depends on this having run
    // first.
    authenticator = new Authenticator(this);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return authenticator.getIBinder();
  }

  /**
   * Has no state of its own; it exists so the account type has an authenticator to bind to.
   */
  private static class Authenticator extends AbstractAccountAuthenticator {

    Authenticator(Context context) {
      super(context);
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
      throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
        String authTokenType, String[] requiredFeatures, Bundle options)
        throws NetworkErrorException {
      // Returns an empty answer instead of throwing, unlike the credential and token operations
      // below.
      return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
        Bundle options) throws NetworkErrorException {
      return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
        String authTokenType, Bundle options) throws NetworkErrorException {
      throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
      throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
        String authTokenType, Bundle options) throws NetworkErrorException {
      throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
        String[] features) throws NetworkErrorException {
      throw new UnsupportedOperationException();
    }
  }
}
