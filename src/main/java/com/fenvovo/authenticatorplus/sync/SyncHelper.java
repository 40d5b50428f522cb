/*
 * Drives Android's sync framework for the app's single sync account. The two ensure methods add
 * that account, mark setup complete in Preferences and schedule a daily periodic sync. The request
 * methods queue one-off syncs whose Bundle extras (manual, password change, feedback, wear push)
 * tell the adapter what to do. Sync counts as enabled only when getSyncProvider resolves to
 * something other than -1.
 */
package com.fenvovo.authenticatorplus.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenvovo.authenticatorplus.AuthenticatorApplication;
import com.fenvovo.authenticatorplus.Preferences;
import com.fenvovo.authenticatorplus.c.DropboxSync;
import com.fenvovo.authenticatorplus.crypto.EncryptionHelper;
import timber.log.Timber;

public class SyncHelper {
  public static final String AUTHORITY = buildAuthority();

  private static String buildAuthority() {
    return "com.fenvovo.authenticatorplus.sync";
  }

  /**
   * Turns the adapter's integer result codes into log-friendly names; any other value, such as 6,
   * yields "Unknown state 6".
   */
  public static String describeSyncResult(int status) {
    switch (status) {
      case 1:
        return "SYNC_RESULT_NO_CHANGE";
      case 2:
        return "SYNC_RESULT_CHANGED";
      case 3:
        return "SYNC_RESULT_INIT";
      case 4:
        return "SYNC_RESULT_ERROR";
      case 5:
        return "SYNC_RESULT_ERROR_PASSWORD_MISMATCH";
    }
    return "Unknown state " + status;
  }

  /**
   * addAccountExplicitly returns false when the account already exists, so justCreated is true
   * only the first time. Setup runs only when a provider is enabled and either the account is new
   * or the setup flag is unset. With an empty or null path the manual sync is skipped, but the
   * periodic sync is still scheduled.
   */
  public static void ensureAccountAndSync(Context context,
      String local_modified_time,
      String path) {

    boolean isSetupComplete = Preferences.isSyncSetupComplete(context);
    Account account = GenericAccountService.getAccount(AUTHORITY);
    AccountManager accountManager =
        (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
    boolean justCreated = accountManager.addAccountExplicitly(account, null, null);
    if (justCreated) {
      ContentResolver.setIsSyncable(account, AUTHORITY, 1);
    }

    if (isSyncEnabled()) {
      if (justCreated || !isSetupComplete) {

        Preferences.setSyncSetupComplete(context);
        if (!TextUtils.isEmpty(path)) {
          requestManualSync(local_modified_time, path,
              EncryptionHelper.password, true);
        }
        schedulePeriodicSync();
      }
    }
  }

  /**
   * Unlike ensureAccountAndSync, a new account also gets automatic sync, and the setup flag is set
   * even with no provider. A later ensureAccountAndSync on the existing account then skips its
   * setup block.
   */
  public static void ensureAccount(Context context) {

    boolean isSetupComplete = Preferences.isSyncSetupComplete(context);
    Account account = GenericAccountService.getAccount(AUTHORITY);
    AccountManager accountManager =
        (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
    boolean justCreated = accountManager.addAccountExplicitly(account, null, null);
    if (justCreated) {
      ContentResolver.setIsSyncable(account, AUTHORITY, 1);
      ContentResolver.setSyncAutomatically(account, AUTHORITY, true);
    }

    if (justCreated || !isSetupComplete) {

      Preferences.setSyncSetupComplete(context);
      if (isSyncEnabled()) {
        schedulePeriodicSync();
      }
    }
  }

  /**
   * Queues a forced, expedited one-off sync; the PIN extra is left out when pin is null or empty.
   */
  public static void requestManualSync(String localModifiedTime,
      String path, String pin, boolean wait) {

    Bundle localBundle = new Bundle();
    localBundle.putBoolean("force", true);
    localBundle.putBoolean("expedited", true);
    localBundle.putBoolean("MANUAL_FROM_APP", true /* explicit */);
    localBundle.putBoolean("WAIT_FOR_SYNC", wait /* explicit */);
    localBundle.putString("local_modified_time", localModifiedTime);
    localBundle.putString("path", path);

    if (!TextUtils.isEmpty(pin)) {
      localBundle.putString("PIN", pin);
    }

    // Saved before queuing, because requestSync only schedules the work and returns.
    saveSyncPaths(localModifiedTime, path);

    ContentResolver.requestSync(GenericAccountService.getAccount(AUTHORITY),
        AUTHORITY, localBundle);
  }

  /**
   * Same extras as requestManualSync plus PASSWORD_CHANGED, without WAIT_FOR_SYNC.
   */
  public static void requestPasswordChangeSync(String localModifiedTime,
      String path,  String PIN) {

    Bundle localBundle = new Bundle();
    localBundle.putBoolean("force", true);
    localBundle.putBoolean("expedited", true);
    localBundle.putBoolean("MANUAL_FROM_APP", true /* explicit */);
    localBundle.putBoolean("PASSWORD_CHANGED", true /* explicit */);
    localBundle.putString("local_modified_time", localModifiedTime);
    localBundle.putString("path", path);

    if (!TextUtils.isEmpty(PIN)) {
      localBundle.putString("PIN", PIN);
    }

    saveSyncPaths(localModifiedTime, path);

    ContentResolver.requestSync(GenericAccountService.getAccount(AUTHORITY),
        AUTHORITY, localBundle);
  }

  /**
   * Feedback requests carry only the email and message and leave the saved sync paths untouched.
   */
  public static void requestFeedbackSync(String email, String message) {

    Bundle localBundle = new Bundle();
    localBundle.putBoolean("force", true);
    localBundle.putBoolean("expedited", true);
    localBundle.putBoolean("FEEDBACK_SUBMIT", true);
    localBundle.putString("FEEDBACK_MESSAGE", message);
    localBundle.putString("FEEDBACK_EMAIL", email);

    ContentResolver.requestSync(GenericAccountService.getAccount(AUTHORITY),
        AUTHORITY, localBundle);
  }

  public static void requestWearSync() {

    Bundle localBundle = new Bundle();
    localBundle.putBoolean("PUSH_TO_WEAR", true);
    localBundle.putBoolean("force", true);
    localBundle.putBoolean("expedited", true);
    ContentResolver.requestSync(GenericAccountService.getAccount(AUTHORITY), AUTHORITY, localBundle);
  }

  public static void saveSyncPaths(String localModifiedTime,
      String path) {
    Preferences.setLastModiTime(AuthenticatorApplication.getAppContext(),
        localModifiedTime);
    Preferences.setLastSyncDbPath(AuthenticatorApplication.getAppContext(),
        path);
  }

  /**
   * Builds the same extras as schedulePeriodicSync because the framework matches a periodic sync
   * by account, authority and extras. If the rooted state differs from when the sync was
   * scheduled, the PIN extra differs and nothing is matched.
   */
  public static void removePeriodicSync() {
    Bundle localBundle = new Bundle();
    localBundle.putBoolean("PERIODIC_SYNC", true);

    if (Preferences.isRooted(AuthenticatorApplication.getAppContext())) {
      localBundle.putString("PIN", EncryptionHelper.password);
    }

    //Delete the periodic sync if any.
    try {
      ContentResolver.removePeriodicSync(GenericAccountService.getAccount(AUTHORITY),
          AUTHORITY, localBundle);
    } catch (NullPointerException e) {
      //Avoid NPE
    }
  }

  /**
   * Removing before adding leaves one entry for these extras. The period is in seconds: 60 * 60 *
   * 24 = 86400, once a day.
   */
  public static void schedulePeriodicSync() {

    Bundle localBundle = new Bundle();
    localBundle.putBoolean("PERIODIC_SYNC", true);

    if (Preferences.isRooted(AuthenticatorApplication.getAppContext())) {
      localBundle.putString("PIN", EncryptionHelper.password);
    }

    //Delete the periodic sync if any.
    ContentResolver.removePeriodicSync(GenericAccountService.getAccount(AUTHORITY),
        AUTHORITY, localBundle);

    //Add the periodic sync
    ContentResolver.addPeriodicSync(GenericAccountService.getAccount(AUTHORITY),
        AUTHORITY, localBundle, (long) 60 * 60 * 24);
  }

  /**
   * Support depends only on DropboxSync.INSTANCE reporting a link.
   */
  public static boolean isSyncSupported(Context context) {

    return DropboxSync.INSTANCE.isLinked();
  }

  public static boolean isSyncActive() {
    Account account = GenericAccountService.getAccount(AUTHORITY);
    Timber.d("account %s-%s", account, account.name);
    boolean result = false;

    for (SyncInfo syncInfo : ContentResolver.getCurrentSyncs()) {
      Timber.d("syncInfo %s-%s-%s", syncInfo.account, syncInfo.authority, syncInfo);
      // From API 23 any running sync with this authority counts, whatever its account; earlier
      // versions also require the account to match. With no current syncs the result stays false.
      if (Build.VERSION.SDK_INT >= 23) {
        result = result || syncInfo.authority.equals(AUTHORITY);
      } else {
        result = result || (syncInfo.account.equals(account) && syncInfo.authority.equals(
            AUTHORITY));
      }
    }

    return result;
  }

  /**
   * Example: a stored -1 with Dropbox linked returns 1, a stored -1 without a link returns -1, and
   * any other stored value is returned unchanged.
   */
  public static int getSyncProvider() {

    int provider = Preferences.getSyncProvider();
    // -1 means no provider chosen; fall back to provider 1 when sync is already linked
    if (provider == -1 &&
        isSyncSupported(AuthenticatorApplication.getAppContext())) {
      return 1;
    } else {
      return provider;
    }
  }

  /**
   * A linked Dropbox therefore counts as enabled even before a provider is saved.
   */
  public static boolean isSyncEnabled() {
    return getSyncProvider() != -1;
  }
}
