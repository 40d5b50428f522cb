/*
 * Runs a background sync of the local encrypted account database against either Google Drive or
 * Dropbox, chosen by SyncHelper.getSyncProvider. onPerformSync first handles wear-push and
 * re-register requests. It then lets shouldSync gate the run on storage permission, sync being
 * enabled, a one-day frequency for automatic runs and a cached PIN, before calling syncGoogleDrive
 * or syncDropbox. Both providers pick a state through quickResolve from the local, server and
 * last-sync times; merges download the remote copy, make sure credentials exist through
 * decryptDatabase and hand the file to AccountDb.syncDatabase, while uploads send an exported
 * local database. The outcome or failure is written to Preferences and AppLog, sent as a local
 * broadcast and, for some failures, shown as a notification, with lastSyncTime loaded before
 * quickResolve reads it and dbPath, set by a Dropbox download, attached by broadcastResult to
 * result 5.
 */
package com.fenvovo.authenticatorplus.sync;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Pair;

import com.crashlytics.android.Crashlytics;
import com.dropbox.core.DbxException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.DriveStatusCodes;
import com.google.android.gms.drive.ExecutionOptions;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.metadata.CustomPropertyKey;
import com.google.android.gms.drive.query.Filter;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.SortableField;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.wearable.Wearable;
import com.fenvovo.authenticatorplus.AccountDb;
import com.fenvovo.authenticatorplus.AppLog;
import com.fenvovo.authenticatorplus.AppUtils;
import com.fenvovo.authenticatorplus.AuthenticatorApplication;
import com.fenvovo.authenticatorplus.CloudConnectActivity;
import com.fenvovo.authenticatorplus.DatabaseExporter;
import com.fenvovo.authenticatorplus.DebugFlags;
import com.fenvovo.authenticatorplus.EventBusHolder;
import com.fenvovo.authenticatorplus.PasswordMismatchActivity;
import com.fenvovo.authenticatorplus.PermissionGrantActivity;
import com.fenvovo.authenticatorplus.PinFormats;
import com.fenvovo.authenticatorplus.Preferences;
import com.fenvovo.authenticatorplus.R;
import com.fenvovo.authenticatorplus.SignInRequiredException;
import com.fenvovo.authenticatorplus.crypto.Crypto;
import com.fenvovo.authenticatorplus.crypto.EncryptionHelper;
import com.fenvovo.authenticatorplus.activity.AccountStore;
import com.fenvovo.authenticatorplus.c.DropboxException;
import com.fenvovo.authenticatorplus.c.DropboxSync;
import com.fenvovo.authenticatorplus.d.DropboxUnlinkedEvent;
import com.fenvovo.authenticatorplus.d.ToggleState;
import com.fenvovo.authenticatorplus.ui.DateTimeUtils;
import com.fenvovo.authenticatorplus.ui.PermissionUtils;
import com.fenvovo.authenticatorplus.wear.WearSync;

import io.fabric.sdk.android.Fabric;
import com.squareup.phrase.Phrase;
import timber.log.Timber;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Besides the constructor, onPerformSync is the framework entry point and the other instance
 * methods are private helpers it drives; per-run values live in plain instance fields, so each run
 * overwrites what the previous one left.
 */
public class AuthSyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Holds quickResolve's last answer and starts at 2. quickResolve writes it in each branch that
     * ends by returning it, but returns 3 directly without writing it when either time is null, so
     * the field can keep a value from an earlier call.
     */
    int resolvedState = 2;
    /**
     * Directory for temporary copies downloaded from Drive; set once in init and null before it.
     */
    File cacheDir = null;
    /**
     * Raw last-sync timestamp copied from Preferences at the start of each run that passes
     * shouldSync; quickResolve parses it, and a null or unparseable value makes it choose state 3.
     */
    String lastSyncTime = null;
    /**
     * The context given to the constructor, stored by init and used for preferences, resources and
     * notifications.
     */
    Context context = null;
    /**
     * Path of the file fetched by dropbox.downloadFile, written only in syncDropbox.
     * broadcastResult adds it to result 5, so an AccountDbException on another path sends whatever
     * an earlier Dropbox download left here, or null if none happened.
     */
    String dbPath = null;


    /**
     * Set up the sync adapter
     */
    public AuthSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        // init runs after the superclass constructor, so getContext and the context field refer to
        // the same object for the rest of the adapter's life.
        init(context);
    }


    /**
     * Starts Fabric with Crashlytics so the later Crashlytics.log calls in onPerformSync go to an
     * initialized kit, calls AppUtils.loadSqlCipherLibs, and caches getCacheDir for
     * downloadDatabaseToTemp.
     */
    private void init(Context context) {
        this.context = context;
        Fabric.with(this.context, new Crashlytics());
        AppUtils.loadSqlCipherLibs();
        cacheDir = context.getCacheDir();
    }

    /**
     * Decides whether a normal sync may run, and can mark syncResult and remove periodic sync as
     * side effects. Missing storage permission always gives false, and a disabled sync gives false
     * and marks the result. A manual run needs only the path extra to name an existing file. An
     * automatic run is skipped within a day of the last sync and otherwise depends only on the PIN
     * rules, because every automatic branch reassigns canProceed and drops the path check.
     */
    private boolean shouldSync(Bundle extras, SyncResult syncResult) {
        // A run counts as manual only when both SYNC_EXTRAS_MANUAL and MANUAL_FROM_APP are true; a
        // request carrying only SYNC_EXTRAS_MANUAL is handled as automatic and goes through the
        // frequency check.
        final boolean manual = extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL) && extras.getBoolean("MANUAL_FROM_APP");
        String path = extras.getString("path");
        boolean canProceed = false;
        // A null or empty path, or one that no longer exists, leaves this false; only the manual
        // branch keeps this value.
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            canProceed = true;
        }
        // Both flags are read up front, but noGeneratedPin is used only in the rooted keystore
        // branch.
        final boolean noGeneratedPin = Preferences.isGeneratedPinEmpty();
        final boolean isUsingKeystore = Preferences.isUseAndroidKeystore(getContext());
        // Check Permission
        boolean hasStoragePermission = PermissionUtils.hasStoragePermission();
        // The permission check comes first, so without storage permission neither the sync-enabled
        // test nor the frequency test runs, and the permission notification is posted on every
        // such attempt.
        if (!hasStoragePermission) {
            Timber.d("SDCARD Permission missing");
            canProceed = false;
            showPermissionNotification();
        } else {
            final boolean isSyncEnabled = SyncHelper.isSyncEnabled();
            if (isSyncEnabled) {
                // check for sync frequency before proceed
                if (manual) {
                    // A manual run returns the path check as is, with no frequency or PIN test
                    // here; decryptDatabase later decides whether a PIN is actually available.
                    Timber.d("Manual sync should have path, does it exists?  %s", canProceed);
                } else {
                    // check for sync frequency must be proper, else return from sync
                    String lastSyncAt = Preferences.getLastSyncTime(context);
                    // An empty stored time skips the frequency test entirely, so the run goes
                    // straight on to the PIN checks.
                    if (AppUtils.isNotEmpty(lastSyncAt)) {
                        Date syncAt = DateTimeUtils.parseTimestamp(lastSyncAt);
                        if (syncAt != null) {
                            long diff = System.currentTimeMillis() - syncAt.getTime();
                            // diff is in milliseconds from currentTimeMillis. An automatic sync is
                            // skipped when diff is at most a day. A missing last sync time, or one
                            // that parses to null, never causes a skip.
                            if (diff <= 86400L * 1000) {
                                // Returning here leaves syncResult untouched; onPerformSync then
                                // logs the skip and sets numInserts to 1.
                                Timber.w("Skip the sync, auto sync within sync frequency time, required >= %s, found %s", 86400L, diff);
                                return false;
                            }
                        }
                    }
                    // Root state for this gate comes from Preferences.isRootedApp, while
                    // decryptDatabase asks Preferences.isRooted(context) when choosing where the
                    // PIN comes from.
                    if (Preferences.isRootedApp()) {
                        // Rooted with the keystore: proceed only when Preferences.isGeneratedPinEmpty()
                        // is false.
                        if (isUsingKeystore) {
                            canProceed = !noGeneratedPin; // device is rooted, and uses internal keystore, can have auto sync if noGeneratedPin is false
                            Timber.d("Rooted device can have auto sync if it uses keystore and no pin set, is it using pinlock?  %s", noGeneratedPin);
                        } else {
                            // A rooted device without the keystore never syncs automatically: the
                            // result is flagged as a database error with numAuthExceptions set to
                            // 10 and SyncHelper.removePeriodicSync is called, the same marking
                            // used when sync is disabled.
                            canProceed = false;
                            syncResult.stats.numAuthExceptions = 10;
                            syncResult.databaseError = true;
                            SyncHelper.removePeriodicSync();
                            Timber.d("Rooted device cannot have auto sync if they dont use keystore");
                        }
                    } else {
                        // device is not rooted
                        boolean isPinCached = AppUtils.isNotEmpty(Preferences.getGeneratedPin(getContext())) || AppUtils.isNotEmpty(Preferences.getSyncPin(getContext())); // check if a generated or sync PIN is saved, means pin is cached, then can sync proceed, else cant support auto sync
                        canProceed = isPinCached;
                        Timber.d("Non rooted device can have auto sync if pin is cached, is it cached ?  %s", isPinCached);
                    }
                }
            } else {
                // Sync is off in SyncHelper: the run is refused, the result is marked with
                // numAuthExceptions 10 and databaseError, and SyncHelper.removePeriodicSync is
                // called.
                canProceed = false;
                Timber.d("NO sync provider - SKIP");
                syncResult.stats.numAuthExceptions = 10;
                syncResult.databaseError = true;
                SyncHelper.removePeriodicSync();
            }
        }
        return canProceed;
    }

    /**
     * Runs one sync on the worker thread that AbstractThreadedSyncAdapter provides, which is why
     * the Drive and Dropbox calls below may block on await. PUSH_TO_WEAR is checked before
     * GCM_RE_REGISTER, and both before shouldSync, so those requests never reach shouldSync or the
     * provider sync. Each path leaves syncResult.stats set: numInserts 2 for success or a handled
     * request, numInserts 1 for a skip, and numIoExceptions 2 or the auth fields for failures.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        Timber.d("onPerformSync - ************* SYNC START  ************");
        // Only value 2 (Drive) and value 1 (Dropbox) start a cloud sync; any other value leaves
        // syncOutcome null and the run is recorded as an "Unknown" failure.
        int syncProvider = SyncHelper.getSyncProvider();
        Timber.d("Provider  %s", syncProvider);
        // The wear push needs both the extra and wear sync enabled; with wear sync off, a
        // PUSH_TO_WEAR request falls through to the checks below.
        if (extras.containsKey("PUSH_TO_WEAR") && WearSync.INSTANCE.isWearSyncEnabled()) {
            if (!EncryptionHelper.hasCredentials())
                decryptDatabase(extras);
            // Checked again because decryptDatabase stores credentials itself only on its keystore
            // path; if they are still missing, no accounts are sent, yet numInserts is still set
            // to 2.
            if (EncryptionHelper.hasCredentials()) {
                WearSync.INSTANCE.syncAccounts(getContext());
            }
            syncResult.stats.numInserts = 2;
        } else if (extras.containsKey("GCM_RE_REGISTER")) {
            Timber.d("startGCMResisterService");
            // A GCM_RE_REGISTER request is only logged here and reported with numInserts 2.
            syncResult.stats.numInserts = 2;
        } else if (shouldSync(extras, syncResult)) {
            // Loaded before the provider call because quickResolve compares against it; it still
            // holds the previous run's time, since setLastSyncTime below writes the new value only
            // after success.
            lastSyncTime = Preferences.getLastSyncTime(context);
            final boolean passwordChanged = extras.getBoolean("PASSWORD_CHANGED");
            // In app sync flag set
            final boolean manual = extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL) && extras.getBoolean("MANUAL_FROM_APP");
            final boolean waitForSync = extras.getBoolean("WAIT_FOR_SYNC");
            String localModifiedTime;
            String path;
            // A manual run takes the modified time and database path from the request extras; an
            // automatic run uses the values last saved in Preferences.
            if (manual) {
                localModifiedTime = extras.getString("local_modified_time");
                path = extras.getString("path");
            } else {
                localModifiedTime = Preferences.getLastModiTime(context);
                path = Preferences.getLastSyncDbPath(context);
            }
            SyncOutcome syncOutcome = null;
            try {
                if (syncProvider == 2) {
                    // Check if Google Play Services is available
                    final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();

                    // When the result is not SUCCESS, GoogleApiAvailability posts its own error
                    // notification and syncOutcome stays null, so the else branch below also
                    // records the run as an "Unknown" failure with numIoExceptions 2.
                    int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(getContext());
                    if (resultCode == ConnectionResult.SUCCESS) {
                        syncOutcome = syncGoogleDrive(passwordChanged, syncResult, path, extras, localModifiedTime, waitForSync);
                    } else {
                        Timber.d("play services not available : error =  %s", resultCode);
                        googleApiAvailability.showErrorNotification(getContext(), resultCode);
                        syncResult.stats.numInserts = 1;
                    }
                } else if (syncProvider == 1) {
                    // The Dropbox path pushes to wear here, only when the wearable package checked
                    // by isPackageInstalled is present, wear sync is on and the outcome result is
                    // 2 or 3; the Drive path does its own push inside syncGoogleDrive.
                    syncOutcome = syncDropbox(passwordChanged, syncResult, path, extras, localModifiedTime, manual);
                    if (syncOutcome != null && isPackageInstalled("com.google.android.wearable.app")
                            && WearSync.INSTANCE.isWearSyncEnabled() && (syncOutcome.result == 2 || syncOutcome.result == 3)) {
                        WearSync.INSTANCE.syncAccounts(getContext());
                    }
                }

                Timber.d("Result for sync  %s", syncOutcome);
                // Any non-null outcome counts as success whatever its result value, including 1 or
                // the 0 left when a merge state matches no switch case; the last sync time then
                // moves to now.
                if (syncOutcome != null) {
                    syncResult.stats.numInserts = 2;
                    broadcastResult(syncOutcome.result);

                    Timber.d("onPerformSync - set last sync time to  %s", DateTimeUtils.currentTimestamp());
                    Preferences.setLastSyncTime(context, DateTimeUtils.currentTimestamp());
                    // forceSync is the force flag read first by quickResolve. Clearing it after
                    // one successful sync makes the forced merge happen once.
                    if (AuthenticatorApplication.forceSync)
                        AuthenticatorApplication.forceSync = false;
                    // Reads back the timestamp just stored, so the log shows the same time that
                    // the next run's quickResolve and frequency check will use.
                    String successMessage = "Success : " + DateTimeUtils.formatTimestamp(Preferences.getLastSyncTime());
                    AppLog.LOG.add(successMessage);
                    Preferences.setLastSyncStatus(true);
                } else {
                    // A null outcome comes from an empty decrypt result, an unhandled provider
                    // value or unavailable Play services; handleSyncFailure treats it as a generic
                    // failure, broadcasting 4 and setting numIoExceptions 2.
                    Preferences.setLastSyncStatus(false);
                    Preferences.setLastSyncFailure("Unknown");
                    AppLog.LOG.add("Failed : " + DateTimeUtils.getCurrentTimeText() + " : Unknown");
                    handleSyncFailure(new Exception(), syncResult);
                }

            } catch (IOException e) {
                // Any IOException, including the zero-byte download error raised in
                // downloadDatabaseToTemp, is recorded as "Network Error" and broadcast as result
                // 4.
                Timber.d(e, "onPerformSync");
                handleSyncFailure(e, syncResult);
                Preferences.setLastSyncStatus(false);
                Preferences.setLastSyncFailure("Network Error");
                AppLog.LOG.add("Failed : " + DateTimeUtils.getCurrentTimeText() + " : Network Error");
            } catch (AccountDb.AccountDbException ade) {
                // handleSyncFailure takes its AccountDbException branch here, so this failure
                // broadcasts 5 with dbPath and posts the password mismatch notification;
                // numAuthExceptions is then raised on top of numInserts 1.
                Timber.d(ade, "onPerformSync");
                handleSyncFailure(ade, syncResult);
                syncResult.stats.numAuthExceptions++;
                Preferences.setLastSyncStatus(false);
                Preferences.setLastSyncFailure("Error in opening encrypted db");
                AppLog.LOG.add("Failed : " + DateTimeUtils.getCurrentTimeText() + " : Error in opening encrypted db");
            } catch (SignInRequiredException e) {
                // Sign-in failures skip handleSyncFailure: result 6 is broadcast, numInserts is 2
                // with no exception counters, and the Drive sign-in flag and notification are set
                // only when the connection result offers a resolution.
                broadcastResult(6);
                Timber.d(e, "onPerformSync");
                if (e.result.hasResolution()) {
                    Preferences.setGdriveSigninAgain(true);
                    showCloudConnectNotification();
                }
                syncResult.stats.numInserts = 2;
                Preferences.setLastSyncStatus(false);
                Preferences.setLastSyncFailure("SIGN_IN_REQUIRED");
                AppLog.LOG.add("Failed : " + DateTimeUtils.getCurrentTimeText() + " : SIGN_IN_REQUIRED");
                Crashlytics.log(e.getMessage());

            } catch (SyncException e) {
                // The exception message, such as a formatStatus string or "TIMEOUT", becomes the
                // stored failure text, and a ToggleState event is posted on the event bus.
                Preferences.setLastSyncFailure(e.getMessage());
                Timber.d(e, "error in onperformsync");
                handleSyncFailure(e, syncResult);
                EventBusHolder.getBus().post(new ToggleState());
                Preferences.setLastSyncStatus(false);
                AppLog.LOG.add("Failed : " + DateTimeUtils.getCurrentTimeText() + " : " + e.getMessage());
                Crashlytics.log(e.getMessage());
            } catch (DropboxException e) {
                // An unlinked Dropbox account sets the Dropbox sign-in flag, posts the not-linked
                // notification and a DropboxUnlinkedEvent, then records the failure like the other
                // errors.
                Timber.d(e, "error in onperformsync");
                Preferences.setDropboxSigninAgain(true);
                showDropboxNotLinkedNotification();
                EventBusHolder.getBus().post(new DropboxUnlinkedEvent());
                handleSyncFailure(e, syncResult);
                Preferences.setLastSyncStatus(false);
                Preferences.setLastSyncFailure(e.getMessage());
                AppLog.LOG.add("Failed : " + DateTimeUtils.getCurrentTimeText() + " : " + e.getMessage());
            } catch (DbxException e) {
                // Other Dropbox client errors are recorded with their message and broadcast as
                // result 4.
                Timber.d(e, "error in onperformsync");
                handleSyncFailure(e, syncResult);
                Preferences.setLastSyncStatus(false);
                Preferences.setLastSyncFailure(e.getMessage());
                AppLog.LOG.add("Failed : " + DateTimeUtils.getCurrentTimeText() + " : " + e.getMessage());
            }
        } else {
            // shouldSync refused the run; numInserts 1 with no error counters.
            Timber.d("Cannot proceed sync ");
            syncResult.stats.numInserts = 1;
        }

        Timber.d("syncResult  %s", syncResult);
        Timber.d("************* SYNC END  ************");
    }

    /* This will help to quickly resolve the changes without opening the db,
      It will help to decide from whether to download and merge or upload only
    */
    private int quickResolve(Date localModifiedTime, Date serverModTime) {
        // Picks 2 (logged as no change) or 3 (logged as download and merge); it never returns 1,
        // which callers set themselves after a password change. forceSync wins first, then an
        // unreadable lastSyncTime, then the time comparison. Example with last sync 10:00: local
        // 11:00 and server 10:30 give 3 because local is after both; local 11:00, server 10:30 and
        // last sync 12:00 give 2; local 09:00 against server 10:30 gives 3; equal local and server
        // times give 2.
        if (AuthenticatorApplication.forceSync) // force sync by user, download and merge
        {
            resolvedState = 3;
            Timber.d("quickResolve - force sync by user, download and merge");
        } else if (DateTimeUtils.parseTimestamp(lastSyncTime) == null) {
            resolvedState = 3;
            Timber.d("quickResolve - lastSync null - we have never synced just download");
        } else {
            Timber.d("quickResolve - lastSync  %s", lastSyncTime);
            Timber.d("quickResolve - serverModTime  %s", serverModTime);
            Timber.d("quickResolve - localModifiedTime  %s", localModifiedTime);
            // A missing server or local time skips the comparison and returns 3 at once.
            if (serverModTime != null && localModifiedTime != null) {
                int servervslocal = localModifiedTime.compareTo(serverModTime);
                Timber.d("quickResolve - DateUtil.getDiff(localModifiedTime, serverModTime)  %s", servervslocal);
                if (servervslocal == 0) {
                    resolvedState = 2;
                    Timber.d("quickResolve - RESOLVE_BY_NO_CHANGE");
                } else if (servervslocal > 0) {
                    // lastSyncTime was already parsed as non-null by the branch above, so this
                    // comparison never receives null.
                    int lastvslocal = localModifiedTime.compareTo(DateTimeUtils.parseTimestamp(lastSyncTime));
                    Timber.d("quickResolve - DateUtil.getDiff(localModifiedTime, lastSync)  %s", lastvslocal);
                    if (lastvslocal > 0) {
                        resolvedState = 3;
                        Timber.d("quickResolve - localModifiedTime is latest than lastSync, we have modified after lastSync, download and merge");
                    } else {
                        resolvedState = 2;
                        Timber.d("quickResolve - lastSync is latest, we have uploaded our latest to server so RESOLVE_BY_NO_CHANGE");
                    }
                } else if (servervslocal < 0) {
                    resolvedState = 3;
                    Timber.d("quickResolve - RESOLVE_BY_DOWNLOAD");
                }
            } else {
                Timber.d("quickResolve - for some reason servermod time is null, always merge");
                return 3;
            }
        }
        return resolvedState;
    }

    /**
     * Makes database credentials available and returns the decrypted text, or null when no PIN is
     * found or decryption yields nothing; callers treat an empty result as "cannot sync". The PIN
     * comes from preferences, or from the PIN extra for a rooted device without the keystore; the
     * keystore flag, not root state, then decides which decryption path runs.
     */
    private String decryptDatabase(Bundle extras) {
        String pin = null;
        final boolean isRooted = Preferences.isRooted(context);
        if (isRooted) {
            // with the keystore the pin comes from preferences, else from the extras
            if (Preferences.isUseAndroidKeystore(context)) {
                // True when a generated PIN is stored.
                final boolean hasGeneratedPin = AppUtils.isNotEmpty(Preferences.getGeneratedPin(context));
                if (hasGeneratedPin) {
                    pin = Preferences.getGeneratedPin(context);
                }
            } else {
                // shouldSync refuses automatic runs in this case, so here the PIN arrives with a
                // manual request or with a PUSH_TO_WEAR request, which skips shouldSync.
                pin = extras.getString("PIN");
                if (DebugFlags.ENABLED)
                    Timber.d("quickResolve - Root user, pin from extras present  %s", !TextUtils.isEmpty(pin));
            }
        } else {
            // Same order as the cached-PIN test in shouldSync: generated PIN first, sync PIN
            // second.
            pin = Preferences.getGeneratedPin(context);
            if (TextUtils.isEmpty(pin))   // if preference is empty may be the sync PIN is available, take it from SP
                pin = Preferences.getSyncPin(context);
        }

        String text = null;
        // With no PIN nothing is read and null is returned, which resolveDriveConflicts and
        // syncDropbox turn into a null outcome.
        if (TextUtils.isEmpty(pin)) {
            Timber.w("decrypt - PIN/SYNC PIN is null, skip decrypt and exit");
        } else if (Preferences.isUseAndroidKeystore(context)) {
            // A non-rooted device using the keystore also takes this branch, with its PIN from
            // preferences. The stored CIPHER value goes through
            // EncryptionHelper.decryptWithFixedKey; a CryptoException is only printed, leaving
            // text null.
            String encrypted = Preferences.getStoredValue(context, "CIPHER");
            try {
                text = EncryptionHelper.decryptWithFixedKey(context, encrypted);
            } catch (Crypto.CryptoException e) {
                e.printStackTrace();
            }
            if (AppUtils.isNotEmpty(text)) {
                if (DebugFlags.ENABLED)
                    Timber.d("plainText as a whole, length " + text.length());
                // The decrypted CIPHER value is taken to begin with the PIN. Its first
                // pin.length() characters are dropped and the rest becomes the credential.
                // Example: a 4-character PIN and a 20-character plaintext leave 16 characters. A
                // plaintext shorter than the PIN throws StringIndexOutOfBoundsException here.
                text = text.substring(pin.length());
                if (DebugFlags.ENABLED)
                    Timber.d("plainText extracted, length " + text.length());
                // onPerformSync, resolveDriveConflicts and syncDropbox call decryptDatabase only
                // while EncryptionHelper.hasCredentials is false.
                EncryptionHelper.setCredentials(pin, text);
            }
        } else {
            // Without the keystore the PIN is passed through EncryptionHelper.decrypt and the
            // result returned. No credentials are stored on this path.
            text = EncryptionHelper.decrypt(context, pin);
        }
        return text;
    }

    /**
     * Maps a failure onto syncResult and the local broadcast: an AccountDbException gives
     * numInserts 1, result 5 and the password mismatch notification; any other exception gives
     * numIoExceptions 2 and result 4.
     */
    private void handleSyncFailure(Exception e, SyncResult syncResult) {
        if (e instanceof AccountDb.AccountDbException) {
            syncResult.stats.numInserts = 1;
            broadcastResult(5);
            showPasswordMismatchNotification();
        } else {
            syncResult.stats.numIoExceptions = 2;
            broadcastResult(4);
        }
    }

    /**
     * The title depends on Preferences.isImporting and a tap opens PasswordMismatchActivity; the
     * fixed id makes a repeated mismatch replace the earlier notification rather than add another.
     */
    private void showPasswordMismatchNotification() {
        boolean isImporting = Preferences.isImporting(getContext());

        String text;
        if (isImporting)
            text = context.getResources().getString(R.string.authactivity_sync_error_password_mismatch_title_import);
        else
            text = context.getResources().getString(R.string.authactivity_sync_error_password_mismatch_title);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_stat_notify)
                        .setContentTitle(text)
                        .setAutoCancel(true)
                        .setContentText(context.getResources().getString(R.string.authactivity_sync_error_password_mismatch_notification_desc));
        Intent resultIntent = new Intent(context, PasswordMismatchActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per matching intent and
        // refreshes its extras each time.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(12345, mBuilder.build());
    }

    /**
     * Posted after a SignInRequiredException that has a resolution; a tap opens
     * CloudConnectActivity instead of Play services' resolution.
     */
    private void showCloudConnectNotification() {
        // Build the notification
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(context.getResources().getString(R.string.authplus_app_name))
                .setAutoCancel(true)
                .setContentText(context.getString(R.string.gdrive_setup_again));

        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(context, CloudConnectActivity.class);

        // This intent matches the one built in showDropboxNotLinkedNotification, so with request
        // code 0 both notifications share one PendingIntent.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotifyMgr.notify(12346, mBuilder.build());
    }

    /**
     * Uses the resolution PendingIntent from the failed blockingConnect directly, so a tap starts
     * Play services' own recovery. It shares its text with showCloudConnectNotification but has
     * its own id, so a SIGN_IN_REQUIRED failure with a resolution leaves both visible.
     */
    private void showErrorNotification(PendingIntent connectionPendingIntent) {
        // Build the notification
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(context.getResources().getString(R.string.authplus_app_name))
                .setAutoCancel(true)
                .setContentText(context.getString(R.string.gdrive_setup_again));

        mBuilder.setContentIntent(connectionPendingIntent);
        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotifyMgr.notify(123467, mBuilder.build());
    }

    /**
     * Posted when syncDropbox reports the account as not linked; its own id keeps it apart from
     * the Drive notifications.
     */
    private void showDropboxNotLinkedNotification() {

        // Build the notification
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(context.getResources().getString(R.string.authplus_app_name))
                .setAutoCancel(true)
                .setContentText(context.getString(R.string.sync_dropbox_not_linked));

        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(context, CloudConnectActivity.class);

        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotifyMgr.notify(123468, mBuilder.build());
    }

    /**
     * Posted from shouldSync each time storage permission is missing. One PendingIntent serves as
     * both the tap target and the Grant action, and the new-task and clear-task flags start
     * PermissionGrantActivity as the root of a fresh task.
     */
    private void showPermissionNotification() {

        // Build the notification
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(context.getString(R.string.authplus_app_name))
                .setAutoCancel(true)
                .setContentText(context.getString(R.string.setup_permission_required_hint));

        Intent resultIntent = new Intent(context, PermissionGrantActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        mBuilder.addAction(R.drawable.ic_stat_notify, "Grant", resultPendingIntent);
        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotifyMgr.notify(123469, mBuilder.build());
    }

    /**
     * Sends the result within this app's process through LocalBroadcastManager under action
     * "my-event" with type 2. Values sent here are an outcome's result, 4 for generic failures, 5
     * for database errors and 6 for sign-in failures; only 5 carries dbPath.
     */
    private void broadcastResult(int result) {
        // Local broadcast of the sync result
        Intent intent = new Intent("my-event");
        intent.putExtra("type", 2);
        intent.putExtra("result", result);
        if (result == 5) {
            intent.putExtra("path", dbPath);
        }
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

     /*
     Start of Google Drive Operations
     */

    private SyncOutcome findOrCreateDatabase(GoogleApiClient googleApiClient) throws SyncException, IOException {
        // Used when no Drive database id is stored. With no app folder in the root it creates the
        // folder and a file holding the exported database and returns result 3. Otherwise it keeps
        // the first folder returned, picks the newest matching database file or creates one, saves
        // both ids, and renames other matching folders and files so later title queries find only
        // the kept ones. Returns 3 after creating a file and 2 when an existing file was found.
        if (!googleApiClient.isConnected()) {
            throw new SyncException("mGoogleApiClient not connected");
        }
        SyncOutcome outcome = new SyncOutcome();
        DriveId driveId = null;
        Query query =
                new Query.Builder()
                        .addFilter(buildFilter("Authenticator Plus", "application/vnd.google-apps.folder"))
                        .build();

        // Blocks up to two minutes; a failed status is thrown as SyncException with the
        // formatStatus text.
        DriveApi.MetadataBufferResult folderListResult = Drive.DriveApi.getRootFolder(googleApiClient)
                .queryChildren(googleApiClient, query).await(2L, TimeUnit.MINUTES);
        Status status = folderListResult.getStatus();
        if (!status.isSuccess()) {
            String message = formatStatus(status, "queryChildren failed");
            Timber.w(message);
            throw new SyncException(message);
        }
        MetadataBuffer buffer = folderListResult.getMetadataBuffer();
        int count = buffer.getCount();
        if (count == 0) {    // CASE - First Time
            driveId = createFolder(googleApiClient);
            // Folder and file are both created before either id is saved, so if creating the file
            // throws, nothing is stored and the next run repeats this search and finds the new
            // folder.
            Preferences.setGdriveIds(driveId.encodeToString(), createDatabaseFile(googleApiClient, driveId).encodeToString());
            outcome.result = 3;
            outcome.inserts = 1;
        } else {
            // The folder query has no sort order, so which folder is kept among several depends on
            // the order Drive returns them.
            driveId = buffer.get(0).getDriveId();
            // Sorting by modified date, newest first, puts the latest database file at index 0;
            // that one is kept and older copies are renamed below.
            final SortOrder sortOrder = new SortOrder.Builder().addSortDescending(SortableField.MODIFIED_DATE).build();
            final Query dbQuery = new Query.Builder()
                    .addFilter(buildFilter("authplus.db", "application/octet-stream")).setSortOrder(sortOrder).build();
            DriveApi.MetadataBufferResult dbResult = Drive.DriveApi.getFolder(
                    googleApiClient, driveId).queryChildren(googleApiClient, dbQuery).await(2L, TimeUnit.MINUTES);
            if (!dbResult.getStatus().isSuccess()) {
                String message = formatStatus(dbResult.getStatus(), "error in queryChildren");
                Timber.w(message);
                throw new SyncException(message);
            }
            MetadataBuffer files = dbResult.getMetadataBuffer();
            DriveId dbId;
            if (files.getCount() == 0) {
                dbId = createDatabaseFile(googleApiClient, driveId);
                outcome.result = 3;
                outcome.inserts = 1;
            } else {
                dbId = files.get(0).getDriveId();
                Timber.d("db already present - DB driveID %s", dbId.encodeToString());
                outcome.result = 2;
                outcome.inserts = 1;
            }
            Preferences.setGdriveIds(driveId.encodeToString(), dbId.encodeToString());
            // Renaming runs only after the ids are saved, and its failures are logged rather than
            // thrown, so they never fail this sync.
            renameOldFolders(googleApiClient, driveId); // rename old folders
            renameOldDatabases(googleApiClient, dbId, driveId); // rename old db

        }
        return outcome;
    }

    /**
     * Example: prefix "queryChildren failed" gives "queryChildren failed : Status Code = <code>,
     * StatusCode toString = <name>, message = <text>"; Locale.ENGLISH keeps the formatting
     * independent of the device language.
     */
    private String formatStatus(Status status, String message) {
        return String.format(Locale.ENGLISH, "%s : Status Code = %s, StatusCode toString = %s, message = %s", message, status.getStatusCode(), DriveStatusCodes.getStatusCodeString(status.getStatusCode()), status.getStatusMessage());
    }

    /**
     * Streams the file in 1 KB blocks and flushes after each block. Both streams are closed in the
     * finally block, including the caller's outputStream, so callers must not write to it
     * afterwards.
     */
    private void copyFileTo(String filePath, OutputStream outputStream) throws IOException {
        InputStream in = null;
        try {

            byte[] buffer = new byte[1024];
            File file = new File(filePath);
            in = new FileInputStream(file);

            int bytesRead = 0;
            while ((bytesRead = in.read(buffer, 0, buffer.length)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
                outputStream.flush();
            }
        } finally {
            AppUtils.closeQuietly(outputStream);
            AppUtils.closeQuietly(in);
        }

    }

    /**
     * Creates a new starred folder with the app title in the root without looking for an existing
     * one; callers rename other copies afterwards. Waits up to 45 seconds per call.
     */
    private DriveId createFolder(GoogleApiClient googleApiClient) throws SyncException {
        if (!googleApiClient.isConnected()) {
            throw new SyncException("mGoogleApiClient not connected");
        }
        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setTitle("Authenticator Plus")
                .setStarred(true)
                .build();
        DriveFolder.DriveFolderResult folderCreationResult =
                Drive.DriveApi.getRootFolder(googleApiClient).
                        createFolder(googleApiClient, changeSet)
                        .await(45L, TimeUnit.SECONDS);

        if (!folderCreationResult.getStatus().isSuccess()) {
            String message = formatStatus(folderCreationResult.getStatus(), "error in createNewFolder");
            throw new SyncException(message);
        }
        return folderCreationResult.getDriveFolder().getDriveId();
    }

    private DriveId createDatabaseFile(GoogleApiClient googleApiClient, DriveId folder) throws SyncException, IOException {
        if (!googleApiClient.isConnected()) {
            throw new SyncException("mGoogleApiClient not connected");
        }
        DriveApi.DriveContentsResult driveContentsResult =
                Drive.DriveApi.newDriveContents(googleApiClient).await(45L, TimeUnit.SECONDS);
        if (!driveContentsResult.getStatus().isSuccess()) {
            String message = formatStatus(driveContentsResult.getStatus(), "error in createNewDB");
            throw new SyncException(message);
        }
        // copy db to new file
        String tempFilePath = DatabaseExporter.exportSyncedDatabase();
        copyFileTo(tempFilePath, driveContentsResult.getDriveContents().getOutputStream());
        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setTitle("authplus.db")
                .setMimeType("application/octet-stream")
                .setStarred(true)
                .build();
        DriveFolder.DriveFileResult fileCreationResult =
                Drive.DriveApi.getFolder(googleApiClient, folder)
                        .createFile(googleApiClient, changeSet, driveContentsResult.getDriveContents())
                        .await(45L, TimeUnit.SECONDS);

        if (!fileCreationResult.getStatus().isSuccess()) {
            String message = formatStatus(fileCreationResult.getStatus(), "error in createNewDB");
            throw new SyncException(message);
        }
        // The caller stores this id through Preferences.setGdriveIds.
        return fileCreationResult.getDriveFile().getDriveId();
    }

    /**
     * A trashed file counts as absent, and DRIVE_RESOURCE_NOT_AVAILABLE is read as absent too. Any
     * other failure throws, which keeps syncGoogleDrive from creating a replacement folder and
     * file on that failure.
     */
    private boolean driveFileExists(GoogleApiClient client, DriveId driveId) throws SyncException {
        if (!client.isConnected()) {
            throw new SyncException("mGoogleApiClient not connected");
        }
        final DriveResource.MetadataResult result = driveId.asDriveResource().getMetadata(client).await(45L, TimeUnit.SECONDS);
        boolean exists = false;
        if (result.getStatus().isSuccess()) {
            Metadata metadata = result.getMetadata();
            Timber.d("isExists - DriveResource meta = %s", metadata.toString());
            exists = !metadata.isTrashed();
        } else {
            int statusCode = result.getStatus().getStatusCode();
            String message = formatStatus(result.getStatus(), "Error in isExists");
            Timber.w(message);
            if (statusCode == DriveStatusCodes.DRIVE_RESOURCE_NOT_AVAILABLE) {
                exists = false;
            } else {
                throw new SyncException(message);
            }
        }

        return exists;
    }

    /**
     * Keeps dbId and renames the other database files in its parent folder.
     */
    private void renameOldDatabases(GoogleApiClient googleApiClient, DriveId dbId, DriveId parent) {
        renameOldCopies(googleApiClient, dbId, parent.asDriveFolder(), "authplus.db", "application/octet-stream");
    }

    /**
     * Keeps driveId and renames the other app folders in the Drive root.
     */
    private void renameOldFolders(GoogleApiClient googleApiClient, DriveId driveId) {
        renameOldCopies(googleApiClient, driveId,
                Drive.DriveApi.getRootFolder(googleApiClient),
                "Authenticator Plus", "application/vnd.google-apps.folder");
    }

    /**
     * All four conditions must hold: exact title, exact MIME type, not trashed, and
     * Filters.openedByMe.
     */
    public static Filter buildFilter(String title, String mimeType) {
        Filter titleFilter =
                Filters.eq(SearchableField.TITLE, title);
        Filter mimeFilter =
                Filters.eq(SearchableField.MIME_TYPE, mimeType);
        Filter trashed =
                Filters.eq(SearchableField.TRASHED, Boolean.valueOf(false));
        return Filters.and(titleFilter, trashed, mimeFilter, Filters.openedByMe());

    }

    /**
     * Gives duplicate folders or files a conflicted name so only skipDriveId keeps the plain
     * title. Items already tagged with the private RENAMED property are left out of the query, and
     * each renamed item gets that tag. It acts only when more than one untagged match exists.
     * Example: kept folder A and copies B and C are found; B and C are renamed and tagged, and the
     * next call finds only A and does nothing.
     */
    private void renameOldCopies(GoogleApiClient googleApiClient, DriveId skipDriveId, DriveFolder parent, String title, String mimeType) {
        if (!googleApiClient.isConnected()) {
            // Without a connection it returns quietly, leaving any duplicates for a later run.
            return;
        }

        MetadataChangeSet changeSet;
        CustomPropertyKey renamedKey = new CustomPropertyKey("RENAMED", CustomPropertyKey.PRIVATE);
        Filter renamed = Filters.not(Filters.eq(renamedKey, "true"));
        Filter matchFilter = buildFilter(title, mimeType);
        final Filter unrenamedFilter = Filters.and(matchFilter, renamed);
        final Query propertiesQuery = new Query.Builder().addFilter(unrenamedFilter).build();
        DriveApi.MetadataBufferResult queryResult = parent.queryChildren(
                googleApiClient,
                propertiesQuery).await(2L, TimeUnit.MINUTES);
        Status status = queryResult.getStatus();
        if (!status.isSuccess()) {
            String message = formatStatus(status, "renameOldFolders failed");
            Timber.w(message);
            return;
        }
        MetadataBuffer buffer = queryResult.getMetadataBuffer();
        if (buffer.getCount() > 1) {
            final Iterator<Metadata> itr = buffer.iterator();
            while (itr.hasNext()) {
                final Metadata meta = itr.next();
                // Stops at the first entry whose meta.isEditable() is false. Later entries are left
                // untouched.
                if (!meta.isEditable()) {
                    Timber.w("meta is not editable meta = %s", meta.toString());
                    break;
                }
                final String invariant = meta.getDriveId().toInvariantString();
                boolean skip = meta.getDriveId().equals(skipDriveId);
                Timber.d("title = %s toInvariantString = %s, skipDriveid = %s", meta.getTitle(), invariant, skip);
                if (!skip) {    // make sure you skip the latest one
                    final Date date = meta.getModifiedDate();
                    // Formatted with the device's default locale and time zone before going into
                    // the conflicted name.
                    final String lastModified = DateFormat.getDateTimeInstance().format(date);
                    Timber.d("lastModified %s", lastModified);
                    String rename = Phrase.from(getContext(), R.string.conflicted_name).put("file_name", title).put("modified_time", lastModified).format().toString();
                    changeSet = new MetadataChangeSet.Builder().
                            setTitle(rename)
                            .setCustomProperty(renamedKey, "true")
                            .build();
                    final DriveResource.MetadataResult updateResult = meta.getDriveId().asDriveResource().updateMetadata(googleApiClient, changeSet).await(45L, TimeUnit.SECONDS);
                    status = updateResult.getStatus();
                    Timber.d("Rename, isSuccess = %s, StatusCode = %s ", status.isSuccess(), status.getStatusCode());
                    if (!status.isSuccess()) {
                        String message = formatStatus(status, "renameOldFolders:updateMetadata failed");
                        Timber.w(message);
                    }

                }
            }
        }
    }

    /**
     * Overwrites the Drive database with a fresh export: opens the file write-only for up to 45
     * seconds, copies the export, commits with CONFLICT_STRATEGY_OVERWRITE_REMOTE and then sets
     * lastViewedByMeDate. syncGoogleDrive reads that date back as the server time for
     * quickResolve, so the value written here is what the next run compares against.
     */
    private void uploadDatabase(GoogleApiClient googleApiClient, DriveFile file, String modifiedTime) throws SyncException, IOException {
        if (!googleApiClient.isConnected()) {
            throw new SyncException("mGoogleApiClient not connected");
        }
        String tempFilePath = DatabaseExporter.exportSyncedDatabase();
        DriveApi.DriveContentsResult contentsResult = file.open(googleApiClient, DriveFile.MODE_WRITE_ONLY, null).await(3 * 15L, TimeUnit.SECONDS);
        if (!contentsResult.getStatus().isSuccess()) {
            String message = formatStatus(contentsResult.getStatus(), "error in overwrite");
            throw new SyncException(message);
        }
        OutputStream outputStream = contentsResult.getDriveContents().getOutputStream();
        try {
            copyFileTo(tempFilePath, outputStream);
            ExecutionOptions options = new ExecutionOptions.Builder()
                    .setConflictStrategy(ExecutionOptions.CONFLICT_STRATEGY_OVERWRITE_REMOTE)
                    .build();
            // The commit must succeed before the metadata date is written; a failed commit throws
            // and leaves the date unchanged.
            Status status = contentsResult.getDriveContents().commit(googleApiClient, null, options).await(3 * 15L, TimeUnit.SECONDS);
            if (!status.isSuccess()) {
                String message = formatStatus(status, "failed commitAndCloseContents");
                throw new SyncException(message);
            }

            // The metadata date is parsed from modifiedTime. Callers pass either the local
            // modified time or the timestamp returned by AccountDb.syncDatabase.
            MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
                    .setLastViewedByMeDate(DateTimeUtils.parseTimestamp(modifiedTime))
                    .build();
            final DriveResource.MetadataResult result = file.updateMetadata(googleApiClient, metadataChangeSet).await(3 * 15L, TimeUnit.SECONDS);
            if (!result.getStatus().isSuccess()) {
                throw new SyncException("updateMetadata failed : status = " + result.getStatus().getStatusMessage());
            }
        } finally {
            if (outputStream != null)
                outputStream.close();
        }

    }

    /**
     * Copies the Drive file into a new temp file in cacheDir and returns its absolute path. The
     * whole content is held in memory first; zero bytes raise an IOException, which onPerformSync
     * records as "Network Error". With a null suffix createTempFile uses the default .tmp ending.
     */
    private String downloadDatabaseToTemp(final GoogleApiClient googleApiClient, DriveFile file) throws SyncException, IOException {
        if (!googleApiClient.isConnected()) {
            throw new SyncException("mGoogleApiClient not connected");
        }
        DriveApi.DriveContentsResult contentsResult = file.open(googleApiClient, DriveFile.MODE_READ_ONLY, null).
                await(45L, TimeUnit.SECONDS);
        if (!contentsResult.getStatus().isSuccess()) {
            String message = String.format("error in cacheDBFile getStatusMessage = %s status code = %s ", contentsResult.getStatus().getStatusMessage(), contentsResult.getStatus().getStatusCode());
            throw new SyncException(message);
        }
        InputStream is = null;
        FileOutputStream fos = null;
        byte[] bytes;
        File outputFile;
        try {
            is = contentsResult.getDriveContents().getInputStream();
            bytes = readFully(is);
            if (bytes.length == 0) {
                Timber.e("createTemp - 0 bytes read from server database, not right");
                throw new IOException("0 bytes read from server database, not right");
            }
            outputFile = File.createTempFile("authplus", null, cacheDir);
            Timber.d("quickResolve - outputFile  %s", outputFile.getAbsolutePath());
            fos = new FileOutputStream(outputFile);
            fos.write(bytes);
            fos.flush();
        } finally {
            if (fos != null)
                fos.close();
            if (is != null)
                is.close();
        }
        return outputFile.getAbsolutePath();
    }

    /**
     * Reads until end of stream in 1 KB blocks and returns everything as one array; an empty
     * stream gives a zero-length array.
     */
    private static byte[] readFully(InputStream is) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = is.read(buffer)) != -1) {
            out.write(buffer, 0, bytesRead);
        }
        return out.toByteArray();
    }

    /**
     * Drive and connection failures; onPerformSync stores the message as the failure text and
     * broadcasts result 4.
     */
    private class SyncException extends Exception {
        public SyncException(String message) {
            super(message);
        }
    }


    /**
     * Result of one provider sync: result is broadcast and checked for 2 or 3 before wear pushes,
     * while inserts is read only by toString here. Both stay 0 when no branch sets them.
     */
    class SyncOutcome {
        int inserts;
        int result;

        @Override
        public String toString() {
            return "Inserts " + inserts + " result " + SyncHelper.describeSyncResult(result);
        }
    }

    /**
     * Merges the Drive copy into the local database after making credentials available, returning
     * null when decryption yields nothing. The downloaded file goes to AccountDb.syncDatabase with
     * the local modified time. State 11 and state 1 give result 2, state 2 gives result 1, and
     * only state 1 uploads; any other state returns the outcome with both fields 0.
     */
    private SyncOutcome resolveDriveConflicts(Bundle extras, SyncResult syncResult, final GoogleApiClient googleApiClient, DriveFile file, String path, String localModifiedTime) throws AccountDb.AccountDbException, SyncException, IOException {
        SyncOutcome outcome = new SyncOutcome();
        if (!EncryptionHelper.hasCredentials()) {
            String decryptedText = decryptDatabase(extras);
            if (TextUtils.isEmpty(decryptedText)) {
                Timber.d("onPerformSync - decrypted text is null, cannot sync, exit");
                return null;
            }
        }
        // The download runs before AccountDb.syncDatabase is called, so a download failure throws
        // out of this method before any merge starts.
        final Pair<Integer, String> pair = AccountDb.syncDatabase(downloadDatabaseToTemp(googleApiClient, file), localModifiedTime);
        int resolvedSate = pair.first;
        Timber.d("onPerformSync - resolveConflicts result  %s", PinFormats.resolutionName(resolvedSate));
        Timber.d("onPerformSync - TimeStamp to server " + pair.second + "  Current time is " + DateTimeUtils.currentTimestamp());
        switch (resolvedSate) {
            case 11:
                Timber.d("onPerformSync - REPLACE_LOCAL_WITH_SERVER");
                outcome.inserts = 1;
                outcome.result = 2;
                break;
            case 2:
                Timber.d("onPerformSync - RESOLVE_BY_NO_CHANGE");
                outcome.inserts = 1;
                outcome.result = 1;
                break;
            case 1:
                outcome.inserts = 1;
                outcome.result = 2;
                Timber.d("onPerformSync - RESOLVE_BY_UPLOAD - overwrite here");
                // pair.second becomes the file's lastViewedByMeDate, so the next quickResolve
                // compares against the merge timestamp rather than the caller's local modified
                // time.
                uploadDatabase(googleApiClient, file, pair.second);
                break;
        }

        return outcome;
    }

    /**
     * An unlinked account throws DropboxException. If dropbox.isMetadataFetched is false the local
     * file at path is uploaded as result 3. Otherwise a password change forces state 1 and other
     * runs use quickResolve: 2 changes nothing, 1 uploads path, and 3 downloads the server copy
     * and merges it through AccountDb.syncDatabase. Returns null when a merge is needed but
     * decryption yields nothing.
     */
    private SyncOutcome syncDropbox(boolean passwordChanged, SyncResult syncResult, String path, Bundle extras, String localModifiedTime, boolean manual) throws DbxException, AccountDb.AccountDbException, DropboxException, IOException {
        DropboxSync dropbox = DropboxSync.INSTANCE;
        SyncOutcome outcome = new SyncOutcome();
        if (!dropbox.isLinked()) {
            throw new DropboxException("Dropbox not linked");
        }
        Timber.d("Dropbox.INSTANCE " + DropboxSync.INSTANCE.hashCode());
        int resolvedSate;
        final Date serverModTime = dropbox.getLastModified();
        Timber.d("onPerformSync - inputs \n\t SYNC_EXTRAS_MANUAL = %s  \n\t MANUAL_FROM_APP = %s \n\t manual = %s \n\t localModifiedTime = %s \n\t path = %s \n\t metaTable.isNew() = %s \n\t serverModTime = %s",
                extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL),
                extras.getBoolean("MANUAL_FROM_APP"),
                manual,
                localModifiedTime,
                path,
                dropbox.isMetadataFetched(),
                serverModTime);
        final boolean serverDataExists = dropbox.isMetadataFetched();
        Timber.d("onPerformSync - serverDataExists  %s", serverDataExists);

        if (serverDataExists) {
            // Example: with passwordChanged true the times are ignored and the local file at path
            // overwrites the server copy.
            if (!passwordChanged)
                resolvedSate = quickResolve(DateTimeUtils.parseTimestamp(localModifiedTime), serverModTime);
            else
                resolvedSate = 1;
            if (resolvedSate == 2) {
                Timber.d("No change ignore");
                outcome.inserts = 0;
                outcome.result = 1;
            } else if (resolvedSate == 1) {
                Timber.d("resolvedSate is upload, just upload and overwrite");
                outcome.inserts = 1;
                outcome.result = 2;
                dropbox.uploadFile(path);
            } else     // everything else
            {
                if (resolvedSate == 3) {
                    Timber.d("downloaded for db compare");
                    // Stored in the field so that an AccountDbException from the merge is
                    // broadcast as result 5 together with this path.
                    dbPath = dropbox.downloadFile();
                    // The short-circuit calls decryptDatabase only when no credentials are held
                    // yet.
                    if (EncryptionHelper.hasCredentials() || !TextUtils.isEmpty(decryptDatabase(extras))) {
                        // Unlike the Drive merge, this passes AccountStore's last sync timestamp
                        // rather than localModifiedTime.
                        final Pair<Integer, String> pair = AccountDb.syncDatabase(dbPath, AccountStore.getInstance().getLastSyncTimestamp());
                        resolvedSate = pair.first;
                        Timber.d("onPerformSync - resolveConflicts result  %s", PinFormats.resolutionName(resolvedSate));
                        Timber.d("onPerformSync - TimeStamp to server " + pair.second + "  Current time is " + DateTimeUtils.currentTimestamp());
                        switch (resolvedSate) {
                            case 11:
                                Timber.d("onPerformSync - REPLACE_LOCAL_WITH_SERVER");
                                outcome.inserts = 1;
                                outcome.result = 2;
                                break;
                            case 2:
                                Timber.d("onPerformSync - RESOLVE_BY_NO_CHANGE");
                                outcome.inserts = 0;
                                outcome.result = 1;
                                break;
                            case 1:
                                Timber.d("onPerformSync - RESOLVE_BY_UPLOAD ");
                                outcome.inserts = 1;
                                outcome.result = 2;
                                // After a merge the upload uses a fresh
                                // DatabaseExporter.exportDatabase file, not path.
                                dropbox.uploadFile(DatabaseExporter.exportDatabase());
                                break;
                        }
                    } else {
                        Timber.d("onPerformSync - decrypted text is null, cannot sync, exit");
                        return null;
                    }
                }
            }
        } else {
            //no database found on server just upload local db to server
            outcome.inserts = 1;
            outcome.result = 3;
            dropbox.uploadFile(path);
        }
        return outcome;
    }

    /**
     * Connects a GoogleApiClient for this run only and disconnects it in finally. With no stored
     * database id it goes through findOrCreateDatabase; if the stored file is missing or trashed
     * it creates a new folder and file; otherwise it compares times and then uploads or merges. A
     * failed connection throws SignInRequiredException for SIGN_IN_REQUIRED and
     * SyncException("TIMEOUT") for any other error code.
     */
    @SuppressLint("BinaryOperationInTimber")
    private SyncOutcome syncGoogleDrive(boolean passwordChanged, SyncResult syncResult, String path, Bundle extras, String localModifiedTime, boolean waitForSync) throws AccountDb.AccountDbException, SignInRequiredException, SyncException, IOException {
        SyncOutcome outcome = new SyncOutcome();
        Timber.d("Google Drive Sync with waitForSync = %s", waitForSync);
        // Wearable is added only when available, which is why the wear push at the end checks
        // hasConnectedApi first.
        final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(getContext())
                .addApi(Drive.API)
                .addApi(Plus.API)
                .addApiIfAvailable(Wearable.API, new Scope[0])
                .addScope(Drive.SCOPE_FILE)
                .addScope(Drive.SCOPE_APPFOLDER)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .build();
        try {
            // Blocks up to 45 seconds; a failed connection posts showErrorNotification when Play
            // services supply a resolution, then throws.
            ConnectionResult connectionResult = googleApiClient.blockingConnect(3 * 15L, TimeUnit.SECONDS);
            if (!connectionResult.isSuccess()) {
                Timber.w("blockingConnect failed in syncadapter - hasResolution - %s getErrorCode - %S toString - %sconnectionResult.getResolution() - %s",
                        connectionResult.hasResolution(),
                        connectionResult.getErrorCode(),
                        connectionResult.toString(),
                        connectionResult.getResolution() != null ? connectionResult.getResolution().toString() : "no pending intent");
                // This exception is built only to be logged at verbose level; it is not thrown.
                Timber.v(new SignInRequiredException("error in syncadapter", connectionResult), "error in syncadapter");
                if (connectionResult.hasResolution())
                    showErrorNotification(connectionResult.getResolution());
                if (connectionResult.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED) {
                    throw new SignInRequiredException("SIGN_IN_REQUIRED", connectionResult);
                } else
                    throw new SyncException("TIMEOUT");
            }
            // Even after a successful result, an unconnected client is treated as a sign-in
            // problem.
            if (!googleApiClient.isConnected()) {
                throw new SignInRequiredException("client not connected" + connectionResult, connectionResult);
            }
            Timber.d("successfully connected to play services");

            // ----------- SYNC CODE ----------------------------------------
            Timber.d("waiting for sync from server");
            // requestSync is always called, but its failure ends the run only when waitForSync is
            // set or no database id is stored; otherwise the run goes on with what Drive holds
            // locally.
            Status syncStatus = Drive.DriveApi.requestSync(googleApiClient).await(3 * 15L, TimeUnit.SECONDS);
            // Despite the name, this tests the stored database id.
            final boolean emptyFolderId = TextUtils.isEmpty(Preferences.getGdriveDbId());
            Timber.d("emptyFolderId = %s, waitForSync = %s", emptyFolderId, waitForSync);
            if (waitForSync || emptyFolderId) {
                if (!syncStatus.isSuccess()) {
                    String message = formatStatus(syncStatus, "Error in requestSync");
                    Timber.w(message);
                    throw new SyncException(message);
                }
            }
            Timber.d("local copy up-to-date");
            // ---------- END of SYNC CODE ------------------------------------
            if (emptyFolderId) {
                Timber.d("new init or migrate");
                outcome = findOrCreateDatabase(googleApiClient);
                if (outcome.result == 3) {
                    return outcome;
                } else if (outcome.result == 2) {
                    Timber.d("trying to open  %s", Preferences.getGdriveDbId());
                    return resolveDriveConflicts(extras, syncResult, googleApiClient,
                            Drive.DriveApi.getFile(googleApiClient,
                                    DriveId.decodeFromString(Preferences.getGdriveDbId())), path, localModifiedTime);
                }
            }
            DriveId dbId = DriveId.decodeFromString(Preferences.getGdriveDbId());
            Timber.d("Folder ID %s", Preferences.getGdriveFolderId());
            Timber.d("DB ID %s", Preferences.getGdriveDbId());
            // The replacement folder is created first so renameOldFolders keeps it and renames the
            // others; the new file holds a fresh export and the run ends as result 3 without a
            // merge.
            if (!driveFileExists(googleApiClient, dbId)) {
                // assume old folder is not present, create new and rename old
                DriveId folder = createFolder(googleApiClient);
                renameOldFolders(googleApiClient, folder);
                DriveId database = createDatabaseFile(googleApiClient, folder);
                Preferences.setGdriveIds(folder.encodeToString(), database.encodeToString()); // replace the id's
                outcome.result = 3;
                outcome.inserts = 1;
                return outcome;
            }
            DriveFile file = Drive.DriveApi.getFile(googleApiClient, dbId);
            DriveResource.MetadataResult metadataResult = file.getMetadata(googleApiClient).await(3 * 15L, TimeUnit.SECONDS);
            if (!metadataResult.getStatus().isSuccess()) {
                throw new SyncException("METADATA_QUERY_FAILED");
            }
            // Server time is the lastViewedByMeDate that uploadDatabase writes, not the file's
            // modified date.
            Date serverModTime = metadataResult.getMetadata().getLastViewedByMeDate();
            int resolvedState;
            if (passwordChanged)    // case - password changed but db schema not migrated
            {
                resolvedState = 1;
            } else {
                resolvedState = quickResolve(DateTimeUtils.parseTimestamp(localModifiedTime), serverModTime);
                // Since quickResolve returns only 2 or 3, without a password change the state here
                // is always 3 and the run goes to resolveDriveConflicts.
                if (resolvedState == 2) // change to merge
                {
                    resolvedState = 3;
                }
            }
            Timber.d("resolvedSate  %s", resolvedState);
            if (resolvedState == 2) {
                Timber.d("No change ignore");
                outcome.inserts = 0;
                outcome.result = 1;
            } else if (resolvedState == 1) {
                Timber.d("resolvedSate is upload, just upload and overwrite");
                uploadDatabase(googleApiClient, file, localModifiedTime);
                outcome.inserts = 1;
                outcome.result = 2;
            } else {
                if (resolvedState == 3) {
                    outcome = resolveDriveConflicts(extras, syncResult, googleApiClient, file, path, localModifiedTime);
                }
            }
            // The push reuses this client and needs the Wearable API connected; a null outcome
            // from a merge that could not decrypt skips it.
            if (outcome != null && WearSync.INSTANCE.isWearSyncEnabled() && googleApiClient.hasConnectedApi(Wearable.API) && (outcome.result == 2 || outcome.result == 3)) {
                WearSync.INSTANCE.pushAccounts(getContext(), googleApiClient);
            }
        } finally {
            // disconnect runs on every exit, including the early returns and thrown exceptions.
            if (googleApiClient != null)
                googleApiClient.disconnect();
        }

        return outcome;
    }

    /**
     * Asks PackageManager for the package info; NameNotFoundException means the package is not
     * installed.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getContext().getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


}
