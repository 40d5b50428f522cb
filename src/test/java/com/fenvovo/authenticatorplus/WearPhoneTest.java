package com.fenvovo.authenticatorplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fenvovo.authenticatorplus.sync.AuthSyncAdapter;
import com.fenvovo.authenticatorplus.sync.GenericAccountService;
import com.fenvovo.authenticatorplus.sync.SyncHelper;
import com.fenvovo.authenticatorplus.ui.DateTimeUtils;
import com.fenvovo.authenticatorplus.wear.WearListener;
import com.google.android.gms.common.api.GoogleApiClient;
import com.nispok.snackbar.SnackbarManager;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The phone side of the watch sync, against the Wearable stand-in's shared folder (a watch node in it). */
@RunWith(RobolectricTestRunner.class)
public class WearPhoneTest {

    /**
     * The secret given to every added account; the pushed item must carry it unchanged.
     */
    private static final String SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

    private Context context;
    private AccountDb db;
    private File base;
    /**
     * The watch's node file. Tests delete it to simulate no watch, and tearDown always removes it.
     */
    private File watch;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        db = AppTestState.openDatabase(context);
        // Clears the categories-changed flag, which other tests in the run may have left set.
        AuthenticatorApplication.categoriesChanged = false;
        // No logo server in tests: the account goes without icon.
        AppTestState.noLogoServer(context);
        // The stand-in keeps its folder for the whole run; a fresh one if no test used it yet.
        Object layer = ReflectionHelpers.getStaticField(Class.forName("com.google.android.gms.wearable.LocalDataLayer"), "INSTANCE");
        base = ReflectionHelpers.getField(layer, "base");
        if (base == null) {
            base = new File("target/gms-wearable-phone-test").getAbsoluteFile();
            System.setProperty("gms.wearable.dir", base.getPath());
        }
        // Data items and the watch inbox are emptied, so a test reads only what it pushed itself.
        delete(new File(base, "items"));
        delete(new File(base, "inbox/watch"));
        new File(base, "inbox/watch").mkdirs();
        // A running watch node, fresh for the whole test.
        watch = new File(base, "nodes/watch.node");
        watch.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(watch)) {
            // An empty file: the node is the file itself and its modification time.
            out.write(new byte[0]);
        }
        // A modification time one minute ahead keeps the node counted as running for the whole
        // test.
        watch.setLastModified(System.currentTimeMillis() + 60000);
    }

    @After
    public void tearDown() {
        // Removes the node and its inbox, so a later test has no watch unless its own setUp writes
        // one.
        watch.delete();
        delete(new File(base, "inbox/watch"));
    }

    private void add(String issuer, AccountDb.AccountType type) {
        // The account name doubles as the display name, and issuer equals the type label the test
        // passes.
        db.addAccountFull("me@" + issuer, SECRET, null, type, 0, null, DateTimeUtils.currentTimestamp(), issuer, "me@" + issuer, "All Accounts");
    }

    private static WearSettingsActivity.WearSettingsFragment fragment(WearSettingsActivity activity) {
        // Finds the fragment by its container id in the activity layout.
        return (WearSettingsActivity.WearSettingsFragment) activity.getFragmentManager().findFragmentById(R.id.wear_settings_fragment);
    }

    private static String summary(WearSettingsActivity activity, String key) {
        CharSequence s = fragment(activity).findPreference(key).getSummary();
        // A null summary stays null instead of becoming the text "null".
        return s == null ? null : s.toString();
    }

    /** Taps the row of a preference in the settings list. */
    private static void click(WearSettingsActivity activity, String key) {
        PreferenceFragment f = fragment(activity);
        ListView list = f.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Compares Preference objects by identity, so the row is the fragment's own instance.
            if (adapter.getItem(i) == f.findPreference(key)) {
                // Clicking with the row's real view goes through the list's click handling, as a
                // tap would.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds with a 10 ms sleep each, about 5 s plus looper time, before it fails
        // with "timed out".
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** The payload of the message on this path that the watch got (an empty array for none), waiting for it. */
    private byte[] messageToWatch(final String path) throws Exception {
        // A one-element array lets the lambda hand its result out.
        final byte[][] found = new byte[1][];
        waitFor(() -> {
            File[] events = new File(base, "inbox/watch").listFiles((dir, name) -> name.endsWith(".evt"));
            for (File f : events) {
                try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
                    // Event file layout as read here: an int and a UTF string that are skipped,
                    // the path as UTF, the payload length, then the payload bytes.
                    in.readInt();
                    in.readUTF();
                    if (in.readUTF().equals(path)) {
                        int n = in.readInt();
                        // A negative length gives an empty array, so a message with no payload
                        // (length −1) reads as length 0.
                        found[0] = new byte[Math.max(n, 0)];
                        in.readFully(found[0]);
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    private GoogleApiClient client() {
        GoogleApiClient client = new GoogleApiClient.Builder(context).addApi(Wearable.API).build();
        // Waits up to 30 s for the connection; every call builds a new client.
        client.blockingConnect(30, TimeUnit.SECONDS);
        return client;
    }

    /** The "/accounts" item as the watch reads it through the data layer, or null. */
    private DataMap accountsItem() {
        // Reads the items as the watch would, so this checks the published item and not the
        // sender's own state.
        for (DataItem item : Wearable.DataApi.getDataItems(client()).await()) {
            if (item.getUri().getPath().equals("/accounts")) {
                return DataMapItem.fromDataItem(item).getDataMap();
            }
        }
        return null;
    }

    @Test
    public void settingsScreenPushesAccountsTimeCorrectionAndShowAlways() throws Exception {
        add("Google", AccountDb.AccountType.TOTP);
        // A correction stored under "timeCorrectionMinutes_new" as 90000, which must reach the
        // watch unchanged as "timecorrection".
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("timeCorrectionMinutes_new", 90000L).commit();
        final WearSettingsActivity activity = Robolectric.buildActivity(WearSettingsActivity.class).setup().get();
        // The status summary turns to "Connected" once the running node is found.
        waitFor(() -> "Connected".equals(summary(activity, "status")));
        assertEquals("Never", summary(activity, "last_synced"));
        assertNull(fragment(activity).findPreference("wear_not_supported_warning"));

        click(activity, "sync_now");
        // Waits until last_synced changes from "Never" to a date, which the sync sets when it
        // finishes.
        waitFor(() -> !"Never".equals(summary(activity, "last_synced")) && summary(activity, "last_synced") != null);
        assertEquals(DateTimeUtils.formatDate(DateTimeUtils.currentTimestamp()), summary(activity, "last_synced"));
        DataMap pushed = accountsItem();
        assertEquals(90000L, pushed.getLong("timecorrection", -1));
        assertEquals(1, pushed.getDataMapArrayList("accounts").size());
        DataMap account = pushed.getDataMapArrayList("accounts").get(0);
        assertEquals("Google", account.getString("issuer"));
        assertEquals(SECRET, account.getString("secret"));
        // No logo server, so the pushed account carries no icon key.
        assertFalse(account.containsKey("icon"));
        // The watch looks for the phone by the capability it advertises.
        assertEquals("phone", Wearable.CapabilityApi.getCapability(client(), "authplus_accounts", CapabilityApi.FILTER_REACHABLE)
                .await().getCapability().getNodes().iterator().next().getId());

        click(activity, "wear_security_show_pin");
        // Tapping show-PIN sends a "/settings" message whose data map has SETTINGS_SHOW_ALWAYS_KEY
        // set to true.
        assertTrue(DataMap.fromByteArray(messageToWatch("/settings")).getBoolean("SETTINGS_SHOW_ALWAYS_KEY", false));
    }

    @Test
    public void openOnWatchSendsStartActivity() throws Exception {
        // Only a counter-based account, which the watch does not support.
        add("Counter", AccountDb.AccountType.HOTP);
        final WearSettingsActivity activity = Robolectric.buildActivity(WearSettingsActivity.class).setup().get();
        waitFor(() -> "Connected".equals(summary(activity, "status")));
        // Counter-based accounts stay on the phone: the warning row stays.
        assertNotNull(fragment(activity).findPreference("wear_not_supported_warning"));

        click(activity, "open_in_wear");
        // "/start-activity" goes out with an empty payload.
        assertEquals(0, messageToWatch("/start-activity").length);
    }

    @Test
    public void withoutWatchItShowsDisconnectedAndSyncsNothing() throws Exception {
        add("Google", AccountDb.AccountType.TOTP);
        watch.delete();
        final WearSettingsActivity activity = Robolectric.buildActivity(WearSettingsActivity.class).setup().get();
        waitFor(() -> "Disconnected".equals(summary(activity, "status")));

        click(activity, "sync_now");
        ShadowLooper.idleMainLooper();
        // The sync-now click only shows the not-connected snackbar.
        assertEquals(activity.getString(R.string.wear_not_connected), SnackbarManager.getCurrentSnackbar().getText().toString());
        // No "/accounts" item was published.
        assertNull(accountsItem());
    }

    @Test
    public void packageReplacedPushesThroughTheSyncAdapter() throws Exception {
        add("Google", AccountDb.AccountType.TOTP);
        add("Counter", AccountDb.AccountType.HOTP);
        // The package-replaced broadcast requests a sync whose extras carry PUSH_TO_WEAR.
        context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(context.getPackageName()));
        ShadowLooper.idleMainLooper();
        Account account = GenericAccountService.getAccount(SyncHelper.AUTHORITY);
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, SyncHelper.AUTHORITY);
        assertTrue(status.syncExtras.getBoolean("PUSH_TO_WEAR"));

        // The sync manager runs the adapter on a worker thread.
        final Bundle extras = status.syncExtras;
        // The adapter runs on its own thread with the requested extras, and the test polls until
        // the thread ends.
        Thread sync = new Thread(() -> new AuthSyncAdapter(context, true)
                .onPerformSync(account, extras, SyncHelper.AUTHORITY, null, new SyncResult()));
        sync.start();
        waitFor(() -> !sync.isAlive());
        DataMap pushed = accountsItem();
        // Two accounts were added but only the TOTP one is pushed; the HOTP account stays off the
        // watch.
        assertEquals(1, pushed.getDataMapArrayList("accounts").size());
        assertEquals("Google", pushed.getDataMapArrayList("accounts").get(0).getString("issuer"));
        // A successful push records the time of the last watch sync.
        assertNotNull(Preferences.getWearLastSync());
    }

    @Test
    public void openMobileAppMessageStartsTheApp() {
        WearListener listener = Robolectric.buildService(WearListener.class).create().get();
        // The watch's tap on its "open on phone" text: "/open_mobile_app" with no payload.
        listener.onMessageReceived(new MessageEvent() {
            @Override
            public String getPath() {
                return "/open_mobile_app";
            }

            @Override
            public byte[] getData() {
                return null;
            }
        });
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), started.getComponent().getClassName());
        // The activity is started from a service, so the intent carries FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * Deletes depth first. listFiles returns null for a plain file or a missing path, so those are
     * deleted directly.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
