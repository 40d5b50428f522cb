/*
 * Exercises Dropbox sync under Robolectric against a local Dropbox service kept in the folder
 * named by the dropbox.local.folder property. The user's approval is played by setting the SDK's
 * AuthActivity.result by hand. Each test starts from a database holding "alice" and no cloud file,
 * and links Dropbox where needed. It then requests a sync, runs AuthSyncAdapter directly and reads
 * the outcome from the last "my-event" broadcast. A second DbxClientV2 with the same token plays
 * another device that uploads its own copy. The static helpers minutesAgo, link, labels, click and
 * settings are shared with DriveSyncTest.
 */
package com.fenvovo.authenticatorplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.http.stub.LocalDropboxRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;
import com.fenvovo.authenticatorplus.activity.AccountStore;
import com.fenvovo.authenticatorplus.c.DropboxSync;
import com.fenvovo.authenticatorplus.crypto.EncryptionHelper;
import com.fenvovo.authenticatorplus.sync.AuthSyncAdapter;
import com.fenvovo.authenticatorplus.sync.GenericAccountService;
import com.fenvovo.authenticatorplus.sync.SyncHelper;
import com.fenvovo.authenticatorplus.ui.DateTimeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Dropbox cloud sync through the SDK and the local Dropbox service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DropboxSyncTest {

    /**
     * The token approve hands to the app; otherDevice uses the same token, so both clients reach
     * the same account.
     */
    private static final String TOKEN = "local-access-token";
    private static final String PASSWORD = "master password";
    private static final Account ACCOUNT = GenericAccountService.getAccount(SyncHelper.AUTHORITY);

    private Application context;
    private File service;
    private File cloud;
    private File otherFile;
    private final List<Intent> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The setting that points the Dropbox client at the local service (one folder per run: the
        // client, like the app's, lives as long as the process).
        if (System.getProperty("dropbox.local.folder") == null) {
            System.setProperty("dropbox.local.folder", Files.createTempDirectory("dropbox").toString());
        }
        service = new File(System.getProperty("dropbox.local.folder"));
        // The cloud copy is a plain file in the service folder; deleting it means each test starts
        // without one.
        cloud = new File(service, "files/authplus.db");
        cloud.delete();
        // Removes the record of revoked tokens left by a sign-out test, so TOKEN works again.
        new File(service, "revoked-tokens").delete();
        otherFile = new File(context.getFilesDir(), "other/databases");
        // Cleared so an approval left by an earlier test cannot link this one by accident.
        AuthActivity.result = null;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Preferences.setDbCreated(context, true);
        Field cached = AccountStore.class.getDeclaredField("accountDb");
        cached.setAccessible(true);
        cached.set(null, null);
        EncryptionHelper.setCredentials("1234", PASSWORD);
        AccountDb db = AccountStore.getAccountDb();
        db.addAccount("alice", "JBSWY3DPEHPK3PXP", null, AccountDb.AccountType.TOTP, 0, minutesAgo(10), null, "alice");
        db.setMetadataTimestamp(minutesAgo(10), db.database);

        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                events.add(intent);
            }
        }, new IntentFilter("my-event"));
    }

    /**
     * UTC timestamp text in the app's "yyyy-MM-dd HH:mm:ss" form. For example, minutes = 10
     * subtracts 600000 ms from now. The long literal keeps the product from overflowing int for
     * large minute counts.
     */
    static String minutesAgo(int minutes) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() - minutes * 60000L));
    }

    /** What the SDK's AuthActivity leaves after the user approves the app. */
    private static void approve() {
        // The token travels in ACCESS_SECRET, while ACCESS_TOKEN carries only "oauth2:"; the
        // connect test checks that the app stores the secret.
        AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "oauth2:").putExtra("ACCESS_SECRET", TOKEN)
                .putExtra("UID", "12345");
    }

    /** A linked Dropbox, as CloudConnectActivity.onResume leaves it after the sign-in. */
    static void link() {
        approve();
        // Reads the approval left above and stores its token, as the settings screen would on
        // resume.
        DropboxSync.INSTANCE.finishAuth();
        // 1 is the provider value that connectsDropbox expects after a real sign-in.
        Preferences.setSyncProvider(1);
    }

    /** The sync the app requests after setup, run as the sync manager would run it; returns the broadcast result. */
    private int sync() throws Exception {
        SyncHelper.requestManualSync(AccountStore.getInstance().getLastSyncTimestamp(),
                DatabaseExporter.exportSyncedDatabase(), EncryptionHelper.password, true);
        return runRequestedSync();
    }

    private int runRequestedSync() {
        Bundle extras = ShadowContentResolver.getStatus(ACCOUNT, SyncHelper.AUTHORITY).syncExtras;
        new AuthSyncAdapter(context, true).onPerformSync(ACCOUNT, extras, SyncHelper.AUTHORITY, null, new SyncResult());
        shadowOf(Looper.getMainLooper()).idle();
        return events.get(events.size() - 1).getIntExtra("result", 0);
    }

    /** Another device's database file, keyed with the given password, uploaded by that device. */
    private AccountDb otherCopy(String password) throws Exception {
        Preferences.setDbCreated(context, true);
        // Opens or creates a database at otherFile, keyed with the given password, by overriding
        // getDatabasePath.
        return new AccountDb(new ContextWrapper(context) {
            @Override
            public File getDatabasePath(String name) {
                return otherFile;
            }
        }, password);
    }

    /** A Dropbox client of another device, on the same service and account. */
    private DbxClientV2 otherDevice() {
        // Requests go through LocalDropboxRequestor to the service folder instead of the network.
        return new DbxClientV2(DbxRequestConfig.newBuilder("other device")
                .withHttpRequestor(new LocalDropboxRequestor(service)).build(), TOKEN);
    }

    private void upload(AccountDb copy) throws Exception {
        // The database is closed before its file is read, so the uploaded bytes are complete.
        copy.close();
        try (InputStream in = new FileInputStream(otherFile)) {
            // OVERWRITE replaces any cloud copy already there.
            otherDevice().files().uploadBuilder("/authplus.db").withMode(WriteMode.OVERWRITE).uploadAndFinish(in);
        }
    }

    static List<String> labels(AccountDb db) {
        ArrayList<AccountDb.AccountItem> items = new ArrayList<>();
        // getAllAccounts fills the list, and the email field of every item is collected in the
        // returned order; callers compare the result as a set unless exactly one label is
        // expected.
        db.getAllAccounts(items);
        List<String> labels = new ArrayList<>();
        for (AccountDb.AccountItem item : items) {
            labels.add(item.email);
        }
        return labels;
    }

    static void click(PreferenceFragment fragment, String key) {
        // Simulates a tap on the preference, then idles the main looper so the work it posted,
        // such as showing a dialog or starting an activity, has happened.
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), fragment.findPreference(key));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static PreferenceFragment settings(CloudConnectActivity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.cloud_settings_fragment);
    }

    @Test
    public void connectsDropbox() throws Exception {
        // The controller is kept so the test can pause and resume the activity after the approval.
        ActivityController<CloudConnectActivity> controller = Robolectric.buildActivity(CloudConnectActivity.class).setup();
        PreferenceFragment fragment = settings(controller.get());
        assertEquals(context.getString(R.string.setup_google_drive), fragment.findPreference("cloud_sync_setup_gdrive").getTitle());
        click(fragment, "cloud_sync_setup_dropbox");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Intent signIn = shadowOf(context).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());

        // The user approves; back in the app.
        approve();
        // Resuming the activity makes it read AuthActivity.result and store the token.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(TOKEN, Preferences.getAccessSecret());
        assertEquals(1, SyncHelper.getSyncProvider());
        Bundle requested = ShadowContentResolver.getStatus(ACCOUNT, SyncHelper.AUTHORITY).syncExtras;
        assertTrue(new File(requested.getString("path")).isFile());
        assertEquals(AuthenticatorActivity.class.getName(),
                shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstSyncUploadsTheDatabase() throws Exception {
        link();
        assertEquals(3, sync());
        // The cloud file holds exactly the local database's bytes.
        assertArrayEquals(Files.readAllBytes(context.getDatabasePath("databases").toPath()), Files.readAllBytes(cloud.toPath()));
        assertTrue(Preferences.isLastSyncSuccessful());
        assertFalse(Preferences.getLastSyncTime().isEmpty());
        // The app log's last line is the success entry with the formatted last sync time.
        assertTrue(AppLog.LOG.toString().endsWith("Success : " + DateTimeUtils.formatTimestamp(Preferences.getLastSyncTime()) + "\n"));
    }

    @Test
    public void unchangedCopiesGiveNoChange() throws Exception {
        link();
        assertEquals(3, sync());
        long uploaded = cloud.lastModified();
        // Nothing changed on either side, so the second sync reports 1 and the cloud file's
        // modification time stays the same, meaning nothing was uploaded.
        assertEquals(1, sync());
        assertEquals(uploaded, cloud.lastModified());
    }

    @Test
    public void mergesAChangeMadeOnAnotherCopy() throws Exception {
        link();
        // The last sync was 5 minutes ago. The local "carol" is 2 minutes old and the cloud "bob"
        // is new, so both sides changed since then and the sync must merge them.
        Preferences.setLastSyncTime(context, minutesAgo(5));
        AccountDb local = AccountStore.getInstance();
        local.addAccount("carol", "MFRGGZDFMZTWQ2LK", null, AccountDb.AccountType.TOTP, 0, minutesAgo(2), null, "carol");
        local.setMetadataTimestamp(minutesAgo(2), local.database);
        AccountDb other = otherCopy(PASSWORD);
        other.addAccount("bob", "GEZDGNBVGY3TQOJQ", null, AccountDb.AccountType.TOTP, 0, minutesAgo(0), null, "bob");
        upload(other);

        assertEquals(2, sync());
        assertEquals(new HashSet<>(Arrays.asList("alice", "bob", "carol")), new HashSet<>(labels(local)));
        // The merged copy went back up.
        assertArrayEquals(Files.readAllBytes(context.getDatabasePath("databases").toPath()), Files.readAllBytes(cloud.toPath()));
    }

    @Test
    public void aNewerCloudCopyReplacesAnUnchangedLocalOne() throws Exception {
        link();
        // Only the cloud side changed after the last sync 5 minutes ago; the local data dates from
        // 10 minutes ago.
        Preferences.setLastSyncTime(context, minutesAgo(5));
        AccountDb other = otherCopy(PASSWORD);
        other.addAccount("bob", "GEZDGNBVGY3TQOJQ", null, AccountDb.AccountType.TOTP, 0, minutesAgo(0), null, "bob");
        upload(other);
        long uploaded = cloud.lastModified();

        // The sync reports 2, the local database is replaced by the cloud copy, which holds only
        // "bob", and the unchanged modification time shows nothing was uploaded back.
        assertEquals(2, sync());
        assertEquals(Collections.singletonList("bob"), labels(AccountStore.getInstance()));
        assertEquals(uploaded, cloud.lastModified());
    }

    @Test
    public void aCloudCopyWithAnotherPasswordIsAMismatch() throws Exception {
        link();
        upload(otherCopy("another password"));

        assertEquals(5, sync());
        // The failure text recorded when the cloud copy cannot be opened with this device's
        // password.
        assertEquals("Error in opening encrypted db", Preferences.getLastSyncFailure());
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(12345);
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PasswordMismatchActivity.class.getName(), opened.getComponent().getClassName());

        // The user chooses to replace the cloud copy with this device's data.
        Robolectric.buildActivity(PasswordMismatchActivity.class, opened).setup().get()
                .findViewById(R.id.password_mismatch_overwrite).performClick();
        // The overwrite requested a sync, which runs here, reports 2 and replaces the cloud copy
        // with the local bytes.
        assertEquals(2, runRequestedSync());
        assertArrayEquals(Files.readAllBytes(context.getDatabasePath("databases").toPath()), Files.readAllBytes(cloud.toPath()));
    }

    @Test
    public void anUnlinkedDropboxAsksToRelink() throws Exception {
        // The provider is set without linking, so no token is stored, and the sync reports 4.
        Preferences.setSyncProvider(1);

        assertEquals(4, sync());
        assertTrue(Preferences.isDropboxSigninAgain());
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(123468);
        assertEquals(CloudConnectActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void setsUpTheSyncAccountAndTheDailySync() {
        Preferences.setSyncProvider(1);
        // Running UpgradeActivity with a provider set creates the sync account and schedules the
        // periodic sync.
        Robolectric.buildActivity(UpgradeActivity.class).setup();

        assertEquals(ACCOUNT, AccountManager.get(context).getAccountsByType(SyncHelper.AUTHORITY)[0]);
        assertEquals(1, ContentResolver.getIsSyncable(ACCOUNT, SyncHelper.AUTHORITY));
        assertTrue(ContentResolver.getSyncAutomatically(ACCOUNT, SyncHelper.AUTHORITY));
        // 86400 seconds is one day between periodic syncs.
        assertEquals(86400, ContentResolver.getPeriodicSyncs(ACCOUNT, SyncHelper.AUTHORITY).get(0).period);
    }

    @Test
    public void signsOut() throws Exception {
        // The display name the service reports for the account; it is cleared again once the
        // fragment has read it.
        System.setProperty("dropbox.account.name", "Ada Lovelace");
        link();
        assertEquals(3, sync());
        CloudConnectActivity activity = Robolectric.buildActivity(CloudConnectActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = settings(activity);
        System.clearProperty("dropbox.account.name");
        assertEquals("Ada Lovelace", fragment.findPreference("cloud_sync_user").getSummary());
        assertEquals(context.getString(R.string.dropbox), fragment.findPreference("cloud_sync_provider").getSummary());
        assertEquals(DateTimeUtils.formatTimestamp(Preferences.getLastSyncTime()), fragment.findPreference("KEY_SUCCESS_STATUS").getSummary());
        assertEquals(context.getString(R.string.settings_cloud_sync_success), fragment.findPreference("cloud_sync_status").getSummary());
        // Tapping the status opens a dialog showing the log, which contains the success entry.
        click(fragment, "cloud_sync_status");
        assertTrue(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString().contains("Success"));

        // Signing out clears the token and sets the provider to -1; the test also expects the
        // token revoked at the service.
        click(fragment, "KEY_DROPBOX_SIGNOUT");
        assertNull(Preferences.getAccessSecret());
        assertEquals(-1, SyncHelper.getSyncProvider());
        assertEquals(AuthenticatorActivity.class.getName(),
                shadowOf(context).getNextStartedActivity().getComponent().getClassName());
        try {
            // With the token revoked, even the other device's client is refused.
            otherDevice().users().getCurrentAccount();
            fail("the token still works");
        } catch (InvalidAccessTokenException expected) {
        }

        // The user links again and gets a new token: the sync runs with it.
        ActivityController<CloudConnectActivity> again = Robolectric.buildActivity(CloudConnectActivity.class).setup();
        click(settings(again.get()), "cloud_sync_setup_dropbox");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "oauth2:").putExtra("ACCESS_SECRET", "new-token")
                .putExtra("UID", "12345");
        // Resuming the activity stores "new-token" and requests a sync. Local and cloud are
        // unchanged since the last sync, so it reports 1.
        again.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("new-token", Preferences.getAccessSecret());
        assertEquals(1, runRequestedSync());
    }
}
