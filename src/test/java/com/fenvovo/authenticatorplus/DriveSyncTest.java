/*
 * Exercises Google Drive sync end to end under Robolectric. Before each test, the Drive folder is
 * set through the gms.drive.dir property and the signed-in account name through gms.account.name,
 * and a database holding "alice" is opened under a fixed password. A second GoogleApiClient plays
 * another device: it seeds cloud copies and inspects what the app left on Drive, such as folder
 * and file ids, bytes and metadata. Syncs are requested through SyncHelper and then run directly
 * on AuthSyncAdapter with the extras the content resolver recorded. Each outcome is read from the
 * last "my-event" local broadcast. The wizard tests first drive WelcomeWizardActvity to its sync
 * page.
 */
package com.fenvovo.authenticatorplus;

import static com.fenvovo.authenticatorplus.DropboxSyncTest.click;
import static com.fenvovo.authenticatorplus.DropboxSyncTest.labels;
import static com.fenvovo.authenticatorplus.DropboxSyncTest.minutesAgo;
import static com.fenvovo.authenticatorplus.DropboxSyncTest.settings;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.OpenFileActivity;
import com.google.android.gms.drive.metadata.CustomPropertyKey;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fenvovo.authenticatorplus.activity.AccountStore;
import com.fenvovo.authenticatorplus.crypto.EncryptionHelper;
import com.fenvovo.authenticatorplus.sync.AuthSyncAdapter;
import com.fenvovo.authenticatorplus.sync.GenericAccountService;
import com.fenvovo.authenticatorplus.sync.SyncHelper;
import com.fenvovo.authenticatorplus.ui.DateTimeUtils;
import com.fenvovo.authenticatorplus.wizardpager.WelcomeWizardActvity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Cloud sync with Google Drive, through the local Drive stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DriveSyncTest {

    /**
     * Serves both as the app's master password and as the key of the other device's copy when a
     * merge must succeed.
     */
    private static final String PASSWORD = "master password";
    private static final String USER = "Drive User";
    /**
     * The sync account under which the content resolver records each requested sync;
     * runRequestedSync looks the extras up by it.
     */
    private static final Account ACCOUNT = GenericAccountService.getAccount(SyncHelper.AUTHORITY);

    private Application context;
    private File drive;
    /**
     * A separate client on the same Drive folder, standing for another device; it is connected in
     * setUp and never touched by the app.
     */
    private GoogleApiClient otherDevice;
    /**
     * Every intent broadcast on "my-event", in arrival order; only the last one counts as the
     * result of a sync.
     */
    private final List<Intent> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // A new temporary folder per test, so folders and files left by an earlier test never show
        // up in a listing.
        drive = Files.createTempDirectory("drive").toFile();
        System.setProperty("gms.drive.dir", drive.getPath());
        System.setProperty("gms.account.name", USER);
        // AsyncTasks run inline on the calling thread, so background work the app starts has
        // finished before the next statement runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Preferences.setDbCreated(context, true);
        // Clearing the cached static accountDb by reflection makes getAccountDb open the database
        // again under the credentials set below, instead of reusing one cached by an earlier test.
        Field cached = AccountStore.class.getDeclaredField("accountDb");
        cached.setAccessible(true);
        cached.set(null, null);
        // Must come before getAccountDb, which opens the database with these credentials.
        EncryptionHelper.setCredentials("1234", PASSWORD);
        AccountDb db = AccountStore.getAccountDb();
        db.addAccount("alice", "JBSWY3DPEHPK3PXP", null, AccountDb.AccountType.TOTP, 0, minutesAgo(10), null, "alice");
        // The database's own timestamp matches the account's ten-minute-old one, so later changes
        // made by "another device" count as newer.
        db.setMetadataTimestamp(minutesAgo(10), db.database);

        otherDevice = new GoogleApiClient.Builder(context).addApi(Drive.API).build();
        // Waits up to 45 seconds for the connection; the queries in children and cloudCopy assume
        // it is connected.
        otherDevice.blockingConnect(45, TimeUnit.SECONDS);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                events.add(intent);
            }
        }, new IntentFilter("my-event"));
    }

    @After
    public void tearDown() {
        // Clears both properties so that tests run after this class see no Drive folder or account
        // set.
        System.clearProperty("gms.drive.dir");
        System.clearProperty("gms.account.name");
    }

    /** The sync the app requests after setup, run as the sync manager would run it; returns the broadcast result. */
    private int sync() throws Exception {
        // Exports the synced database and requests a manual sync with the last sync timestamp and
        // the password. The request's extras are recorded and replayed by runRequestedSync.
        SyncHelper.requestManualSync(AccountStore.getInstance().getLastSyncTimestamp(),
                DatabaseExporter.exportSyncedDatabase(), EncryptionHelper.password, true);
        return runRequestedSync();
    }

    private int runRequestedSync() {
        // The extras of the most recent sync requested for this account and authority; a request
        // made by the app itself, such as after an overwrite or a move, is replayed the same way.
        Bundle extras = ShadowContentResolver.getStatus(ACCOUNT, SyncHelper.AUTHORITY).syncExtras;
        // The adapter runs synchronously on this thread with a fresh SyncResult, as the sync
        // manager would call it.
        new AuthSyncAdapter(context, true).onPerformSync(ACCOUNT, extras, SyncHelper.AUTHORITY, null, new SyncResult());
        // Idling the main looper delivers the broadcasts the sync posted, so events is up to date.
        shadowOf(Looper.getMainLooper()).idle();
        // Fails with an exception if nothing was broadcast; a broadcast with no "result" extra
        // reads as 0.
        return events.get(events.size() - 1).getIntExtra("result", 0);
    }

    /** The children of a Drive folder with the given title, as any Drive client lists them. */
    private List<Metadata> children(DriveId folder, String title) {
        // A null query lists every child of the folder; the filtering by title happens below.
        MetadataBuffer buffer = ((DriveApi.MetadataBufferResult) Drive.DriveApi.getFolder(otherDevice, folder)
                .queryChildren(otherDevice, null).await()).getMetadataBuffer();
        List<Metadata> found = new ArrayList<>();
        for (Metadata m : buffer) {
            // A prefix match, not equality, so a renamed folder whose title begins with the same
            // text is counted too; the trashed-file test counts two folders this way.
            if (m.getTitle().startsWith(title)) {
                found.add(m);
            }
        }
        return found;
    }

    private static DriveId root() {
        return DriveId.decodeFromString("DriveId:root");
    }

    /** The bytes of the cloud file the app's stored id names. */
    private byte[] cloudCopy() throws Exception {
        // The preference holds the file's DriveId in its encoded string form, which
        // decodeFromString turns back into an id.
        DriveFile file = DriveId.decodeFromString(Preferences.getGdriveDbId()).asDriveFile();
        try (InputStream in = ((DriveApi.DriveContentsResult) file.open(otherDevice, DriveFile.MODE_READ_ONLY, null).await())
                .getDriveContents().getInputStream()) {
            return in.readAllBytes();
        }
    }

    private byte[] localCopy() throws Exception {
        // The app's own database file, whose bytes must equal the cloud copy after an upload.
        return Files.readAllBytes(context.getDatabasePath("databases").toPath());
    }

    @Test
    public void connectsGoogleDrive() throws Exception {
        CloudConnectActivity activity = Robolectric.buildActivity(CloudConnectActivity.class).setup().get();
        // No move entry is offered before any provider is linked.
        assertNull(settings(activity).findPreference("cloud_sync_move"));
        click(settings(activity), "cloud_sync_setup_gdrive");

        // 2 is the provider value the other Drive tests set directly with setSyncProvider.
        assertEquals(2, SyncHelper.getSyncProvider());
        assertEquals(USER, Preferences.getGdriveUsername());
        Bundle requested = ShadowContentResolver.getStatus(ACCOUNT, SyncHelper.AUTHORITY).syncExtras;
        // The requested sync carries a "path" extra naming an exported database file that already
        // exists.
        assertTrue(new File(requested.getString("path")).isFile());
        // After connecting, the app goes back to the main screen.
        assertEquals(AuthenticatorActivity.class.getName(),
                shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstSyncCreatesTheFolderAndUploads() throws Exception {
        // Marks Drive as the provider without the sign-in flow; the account name still comes from
        // the gms.account.name property.
        Preferences.setSyncProvider(2);
        // With no cloud copy yet, the first sync must report 3.
        assertEquals(3, sync());

        List<Metadata> folders = children(root(), "Authenticator Plus");
        assertEquals(1, folders.size());
        // The stored folder id is the folder the sync created, so later syncs find it again.
        assertEquals(folders.get(0).getDriveId().encodeToString(), Preferences.getGdriveFolderId());
        List<Metadata> files = children(folders.get(0).getDriveId(), "authplus.db");
        assertEquals(1, files.size());
        assertEquals(files.get(0).getDriveId().encodeToString(), Preferences.getGdriveDbId());
        // The uploaded file holds exactly the bytes of the local database.
        assertArrayEquals(localCopy(), cloudCopy());
        assertTrue(Preferences.isLastSyncSuccessful());
    }

    /** Another device, its database (holding "bob") keyed with the given password, set up the Drive sync first. */
    private void otherDeviceCreatesTheCloudCopy(String password) throws Exception {
        // A file outside the app's database path, so the other device's database never touches
        // this device's one.
        File otherFile = new File(context.getFilesDir(), "other/databases");
        Preferences.setDbCreated(context, true);
        // Overriding getDatabasePath makes AccountDb open otherFile instead of the app's database.
        AccountDb other = new AccountDb(new ContextWrapper(context) {
            @Override
            public File getDatabasePath(String name) {
                return otherFile;
            }
        }, password);
        // Timestamped now, newer than "alice", so the cloud copy has a change the local side
        // lacks.
        other.addAccount("bob", "GEZDGNBVGY3TQOJQ", null, AccountDb.AccountType.TOTP, 0, minutesAgo(0), null, "bob");
        // Closed before its bytes are read below, so the file on disk is complete.
        other.close();
        // Uses the same folder title the app looks for at the root, so the app adopts this folder
        // instead of creating its own.
        DriveId folder = ((DriveFolder.DriveFolderResult) Drive.DriveApi.getRootFolder(otherDevice).createFolder(otherDevice,
                new MetadataChangeSet.Builder().setTitle("Authenticator Plus").build()).await()).getDriveFolder().getDriveId();
        DriveContents contents = ((DriveApi.DriveContentsResult) Drive.DriveApi.newDriveContents(otherDevice).await()).getDriveContents();
        contents.getOutputStream().write(Files.readAllBytes(otherFile.toPath()));
        // Named authplus.db inside that folder, as the app names its own upload.
        Drive.DriveApi.getFolder(otherDevice, folder).createFile(otherDevice, new MetadataChangeSet.Builder()
                .setTitle("authplus.db").setMimeType("application/octet-stream").build(), contents).await();
    }

    @Test
    public void mergesTheCloudCopy() throws Exception {
        otherDeviceCreatesTheCloudCopy(PASSWORD);
        Preferences.setSyncProvider(2);

        // With a readable cloud copy that differs, the sync reports 2 and the local database ends
        // up holding the accounts of both copies.
        assertEquals(2, sync());
        assertEquals(new HashSet<>(Arrays.asList("alice", "bob")), new HashSet<>(labels(AccountStore.getInstance())));
        // The app adopted the folder the other device created; it did not make a second one.
        assertEquals(children(root(), "Authenticator Plus").get(0).getDriveId().encodeToString(), Preferences.getGdriveFolderId());
        // The merged copy went back up, dated with the merge's timestamp.
        assertArrayEquals(localCopy(), cloudCopy());
        Metadata meta = ((DriveResource.MetadataResult) DriveId.decodeFromString(Preferences.getGdriveDbId())
                .asDriveResource().getMetadata(otherDevice).await()).getMetadata();
        // The cloud file's last-viewed date is set to the parsed last sync timestamp of the merge.
        assertEquals(DateTimeUtils.parseTimestamp(AccountStore.getInstance().getLastSyncTimestamp()), meta.getLastViewedByMeDate());
    }

    @Test
    public void aCloudCopyWithAnotherPasswordIsOverwrittenOnRequest() throws Exception {
        // A different password, so this device cannot open the cloud copy.
        otherDeviceCreatesTheCloudCopy("another password");
        Preferences.setSyncProvider(2);

        // The mismatch reports 5 and posts notification 12345, whose content intent is replayed
        // below.
        assertEquals(5, sync());
        Intent opened = shadowOf(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(12345).contentIntent).getSavedIntent();
        // The overwrite button requests a new sync; runRequestedSync then replays that request
        // rather than making one.
        Robolectric.buildActivity(PasswordMismatchActivity.class, opened).setup().get()
                .findViewById(R.id.password_mismatch_overwrite).performClick();
        // After the overwrite, the cloud copy is replaced with this device's bytes.
        assertEquals(2, runRequestedSync());
        assertArrayEquals(localCopy(), cloudCopy());
    }

    @Test
    public void aTrashedCloudFileIsRecreated() throws Exception {
        Preferences.setSyncProvider(2);
        assertEquals(3, sync());
        String oldFolder = Preferences.getGdriveFolderId();
        // The user trashes authplus.db on the Drive website.
        File meta = new File(drive, Preferences.getGdriveDbId().substring("DriveId:".length()) + ".meta");
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(meta)) {
            p.load(in);
        }
        p.setProperty("trashed", "true");
        try (OutputStream out = new FileOutputStream(meta)) {
            p.store(out, null);
        }

        // The next sync again reports 3: it starts over with a new folder and uploads again, as on
        // a first sync.
        assertEquals(3, sync());
        assertFalse(oldFolder.equals(Preferences.getGdriveFolderId()));
        assertArrayEquals(localCopy(), cloudCopy());
        // The old folder keeps its contents under a conflicted name, marked as renamed.
        for (Metadata folder : children(root(), "Authenticator Plus")) {
            boolean old = folder.getDriveId().encodeToString().equals(oldFolder);
            assertEquals(old, !folder.getTitle().equals("Authenticator Plus"));
            assertEquals(old ? "true" : null, folder.getCustomProperties().get(new CustomPropertyKey("RENAMED", 1)));
        }
        // Exactly two folders match: the renamed old one and the new one.
        assertEquals(2, children(root(), "Authenticator Plus").size());
    }

    @Test
    public void movesFromDropboxToDrive() throws Exception {
        // The Dropbox service folder is set once per process, so this shares the same folder with
        // DropboxSyncTest when both classes run.
        if (System.getProperty("dropbox.local.folder") == null) {
            System.setProperty("dropbox.local.folder", Files.createTempDirectory("dropbox").toString());
        }
        // Leaves a linked Dropbox as the current provider, which the move replaces.
        DropboxSyncTest.link();
        CloudConnectActivity activity = Robolectric.buildActivity(CloudConnectActivity.class).setup().get();
        click(settings(activity), "cloud_sync_move");

        assertEquals(2, SyncHelper.getSyncProvider());
        assertEquals(USER, Preferences.getGdriveUsername());
        // The Dropbox token is cleared later than the click returns, so the test polls until it is
        // null.
        AppTestState.await(() -> Preferences.getAccessSecret() == null);
        // The move leaves a sync request; replayed, it performs a first upload to Drive and
        // reports 3.
        assertEquals(3, runRequestedSync());
    }

    @Test
    public void signsOutOfGoogle() throws Exception {
        Preferences.setSyncProvider(2);
        // The user name is set by hand here, because setting the provider directly skips the
        // sign-in that would store it.
        Preferences.setGdriveUsername(USER);
        assertEquals(3, sync());
        CloudConnectActivity activity = Robolectric.buildActivity(CloudConnectActivity.class).setup().get();
        // Lets the fragment finish the work it posted on the main thread before its summaries are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = settings(activity);
        assertEquals(USER, fragment.findPreference("cloud_sync_user").getSummary());
        assertEquals(context.getString(R.string.google_drive), fragment.findPreference("cloud_sync_provider").getSummary());
        // No move entry is offered while Drive is the provider.
        assertNull(fragment.findPreference("cloud_sync_move"));

        // Signing out empties the user name, folder id and file id, and sets the provider to -1.
        click(fragment, "KEY_GDRIVE_SIGNOUT");
        assertEquals("", Preferences.getGdriveUsername());
        assertEquals(-1, SyncHelper.getSyncProvider());
        assertEquals("", Preferences.getGdriveFolderId());
        assertEquals("", Preferences.getGdriveDbId());
        assertEquals(AuthenticatorActivity.class.getName(),
                shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSignedOutAccountAsksToSignInAgain() throws Exception {
        Preferences.setSyncProvider(2);
        // With an empty account name the Drive client has no signed-in account, so the sync fails.
        System.setProperty("gms.account.name", "");

        // The failure reports 6, records SIGN_IN_REQUIRED and raises the flag that asks for a new
        // sign-in.
        assertEquals(6, sync());
        assertTrue(Preferences.isGdriveSigninAgain());
        assertEquals("SIGN_IN_REQUIRED", Preferences.getLastSyncFailure());
        Intent opened = shadowOf(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(12346).contentIntent).getSavedIntent();
        assertEquals(CloudConnectActivity.class.getName(), opened.getComponent().getClassName());

        // The notification opens the settings; the provider row offers the sign-in; the user picks an account.
        CloudConnectActivity activity = Robolectric.buildActivity(CloudConnectActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = settings(activity);
        assertEquals(context.getString(R.string.settings_cloud_connect_google_drive_signin_error),
                fragment.findPreference("cloud_sync_provider").getTitle());
        click(fragment, "cloud_sync_provider");
        // Clicking the provider row starts an intent sender request; its request code is needed to
        // deliver the result back.
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        // The account name is set before the result arrives, so the connection made after the
        // result is signed in as USER.
        System.setProperty("gms.account.name", USER);
        shadowOf(activity).callOnActivityResult(requestCode, android.app.Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(Preferences.isGdriveSigninAgain());
        assertEquals(USER, Preferences.getGdriveUsername());
        // A successful sign-in leaves a sync request, which replays as a first upload.
        assertEquals(3, runRequestedSync());
    }

    /** The welcome wizard, taken to its sync page as a new or an old user (on a rooted device, so with a PIN). */
    private WelcomeWizardActvity wizardAtSyncPage(boolean oldUser) throws Exception {
        // Resets app state so the wizard starts fresh. The device counts as rooted, so the wizard
        // also asks for a PIN.
        AppTestState.reset();
        AppTestState.deviceRooted(true);
        WelcomeWizardActvity wizard = Robolectric.buildActivity(WelcomeWizardActvity.class).setup().get();
        AppTestState.tap(wizard.findViewById(oldUser ? R.id.welcome_fragment_old_user : R.id.welcome_fragment_new_user));
        // An old user enters the password, then the PIN twice. A new user enters the password
        // twice, then the PIN twice. Each entry is followed by a tap on next.
        for (String entry : oldUser ? new String[]{PASSWORD + "!!", "1234", "1234"}
                : new String[]{PASSWORD + "!!", PASSWORD + "!!", "1234", "1234"}) {
            EditText field = page(wizard).findViewById(R.id.wizard_text_field);
            (field.isShown() ? field : (EditText) page(wizard).findViewById(R.id.wizard_text_field_pin)).setText(entry);
            AppTestState.tap(wizard.findViewById(R.id.next_button));
        }
        return wizard;
    }

    private static View page(WelcomeWizardActvity wizard) {
        // The page on screen is the fragment with arguments whose user-visible hint is set. If
        // none matches, the wizard is not on a page, and the test fails.
        for (android.app.Fragment fragment : wizard.getFragmentManager().getFragments()) {
            if (fragment.getArguments() != null && fragment.getUserVisibleHint()) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page shown");
    }

    @Test
    public void aNewUserConnectsDriveFromTheWizardAfterTheLimitationDialog() throws Exception {
        WelcomeWizardActvity wizard = wizardAtSyncPage(false);
        // Tapping Drive first shows the limitation dialog; the provider stays -1 until the dialog
        // is confirmed.
        AppTestState.tap(page(wizard).findViewById(R.id.welcome_fragment_sync_gdrive));
        MaterialDialog limitation = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.google_drive_limitation), limitation.getTitleView().getText().toString());
        assertEquals(-1, SyncHelper.getSyncProvider());
        limitation.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, SyncHelper.getSyncProvider());
        assertEquals(USER, Preferences.getGdriveUsername());
        // Polls until the next button's text becomes "Finish", since the connection completes
        // after the click returns.
        AppTestState.await(() -> "Finish".contentEquals(((Button) wizard.findViewById(R.id.next_button)).getText()));
    }

    @Test
    public void anOldUserImportsAFilePickedOnDrive() throws Exception {
        otherDeviceCreatesTheCloudCopy(PASSWORD);
        // The ids are read before the wizard runs, so the ids the app stores after the pick can be
        // checked against them.
        DriveId folder = children(root(), "Authenticator Plus").get(0).getDriveId();
        DriveId file = children(folder, "authplus.db").get(0).getDriveId();

        WelcomeWizardActvity wizard = wizardAtSyncPage(true);
        TextView customFolder = page(wizard).findViewById(R.id.welcome_fragment_sync_signup);
        assertEquals(context.getString(R.string.import_gdrive_custom_folder), customFolder.getText().toString());
        AppTestState.tap(customFolder);
        // The picker opens; the user picks the file.
        ShadowActivity.IntentSenderRequest request = shadowOf(wizard).getLastIntentSenderRequest();
        // The Drive picker is built from the intent the wizard started, and its result code and
        // intent are handed back as the wizard's activity result.
        android.app.Activity picker = Robolectric.buildActivity(OpenFileActivity.class,
                shadowOf(context).getNextStartedActivity()).create().get();
        shadowOf(wizard).callOnActivityResult(request.requestCode, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // The stored folder is the parent of the picked file, and the stored file id is the picked
        // file.
        assertEquals(folder.encodeToString(), Preferences.getGdriveFolderId());
        assertEquals(file.encodeToString(), Preferences.getGdriveDbId());
        assertEquals(2, SyncHelper.getSyncProvider());
        AppTestState.await(() -> "Finish".contentEquals(((Button) wizard.findViewById(R.id.next_button)).getText()));
    }

    @Test
    public void anOldUserWithDriveConnectedCanStillPickAFile() throws Exception {
        WelcomeWizardActvity wizard = wizardAtSyncPage(true);
        AppTestState.tap(page(wizard).findViewById(R.id.welcome_fragment_sync_gdrive));
        AppTestState.await(() -> "Finish".contentEquals(((Button) wizard.findViewById(R.id.next_button)).getText()));

        // Back on the sync page, with Drive connected, the user asks for a file picked on Drive.
        AppTestState.tap(wizard.findViewById(R.id.prev_button));
        AppTestState.tap(page(wizard).findViewById(R.id.welcome_fragment_sync_signup));
        ShadowActivity.IntentSenderRequest request = shadowOf(wizard).getLastIntentSenderRequest();
        assertNotNull(request);

        // The user closes the picker and takes Google Drive after all.
        shadowOf(wizard).callOnActivityResult(request.requestCode, android.app.Activity.RESULT_CANCELED, null);
        AppTestState.tap(page(wizard).findViewById(R.id.welcome_fragment_sync_gdrive));
        // The same request object is still the last one: choosing Drive while it is already
        // connected starts no new sign-in.
        assertSame(request, shadowOf(wizard).getLastIntentSenderRequest());
        AppTestState.await(() -> "Finish".contentEquals(((Button) wizard.findViewById(R.id.next_button)).getText()));
    }
}
