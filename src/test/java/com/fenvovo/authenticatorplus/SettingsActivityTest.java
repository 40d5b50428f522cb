/*
 * Drives the settings screen under Robolectric. setUp clears the app's statics, stores the master
 * password encrypted under PIN 1234, adds one TOTP account and builds the activity. The helpers
 * tap preference rows the way the list does: click finds a row by key through the screen's root
 * adapter, open enters a nested screen, and choose picks an entry from a list dialog. next() pops
 * the intents the activity started. Each test checks what one key leaves behind: the started
 * intent, the exported page, the lock decision, re-encrypted credentials, a sync request, the
 * fingerprint state, a recreated screen, or the format of the codes the main screen shows.
 */
package com.fenvovo.authenticatorplus;

import static com.fenvovo.authenticatorplus.AuthenticatorActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fenvovo.authenticatorplus.activity.AccountStore;
import com.fenvovo.authenticatorplus.crypto.EncryptionHelper;
import com.fenvovo.authenticatorplus.sync.GenericAccountService;
import com.fenvovo.authenticatorplus.ui.DateTimeUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, each of the twelve keys doing what the code has for it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The Robolectric application; every Preferences, EncryptionHelper and file check in these
     * tests goes through it.
     */
    private Context context;
    /**
     * Already created, started and resumed by setUp, so its preference screen and root adapter
     * exist before the first click.
     */
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        // Must run before anything reads Preferences or AccountStore, or values left by earlier
        // tests in the same run would leak in.
        AppTestState.reset();
        context = RuntimeEnvironment.getApplication();
        // Marked as created before the account is added and before the activity is built.
        Preferences.setDbCreated(context, true);
        // Unlocked with a typed PIN "1234" (no stored PIN) guarding the master password.
        EncryptionHelper.encryptAndStore(context, "master password", "1234");
        // One TOTP account with counter 0 in "All Accounts". The export test and the code-format
        // test both read this row back.
        AccountStore.getAccountDb().addAccountFull("alice@example.org", "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", null,
                AccountDb.AccountType.TOTP, 0, null, DateTimeUtils.currentTimestamp(), "Example", "alice", "All Accounts");
        // setup() runs the whole start sequence, so every row of the screen is already in the
        // adapter.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Clicks the row of key in screen, as a tap on the list does. */
    private void click(PreferenceScreen screen, String key) {
        // The root adapter lists rows in display order, so index i is the position onItemClick
        // expects.
        ListAdapter adapter = screen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                // Only the position matters to the screen here; the view and parent are null and
                // the id is 0.
                screen.onItemClick(null, null, i, 0);
                return;
            }
        }
        // Reached only when no row has the key, so a key that is not on this screen fails the test
        // instead of doing nothing.
        fail("no preference " + key);
    }

    /**
     * Tapping a nested screen's row in the root screen opens that screen. Its PreferenceScreen is
     * returned so its own rows can be clicked.
     */
    private PreferenceScreen open(String key) {
        click(settings.getPreferenceScreen(), key);
        return (PreferenceScreen) settings.findPreference(key);
    }

    /** Opens the list of key in the nested screen and picks the entry at index. */
    private void choose(String screen, String key, int index) {
        click(open(screen), key);
        // The click just showed the list preference's choice dialog, so the latest dialog is that
        // one.
        AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Selects the entry at index, and the preference stores its value.
        shadowOf(list).clickOnItem(index);
        // The list closes itself through a post to its window, which Robolectric does not run here.
        list.dismiss();
        // Runs what the dismissal and the preference change posted to the main looper, before the
        // caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Each call takes one intent off the queue of started activities, or returns null when the
     * queue is empty.
     */
    private Intent next() {
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void eachKeyOpensItsScreen() {
        // All twelve rows of the top-level screen. Each must carry an icon, and the key is the
        // assertion message, so a failure names the row.
        for (String key : new String[]{"cloud", "personalize", "wear", "settings_backup_restore", "security",
                "manage_categories", "others", "translate", "FAQ_key", "About", "rate_us", "support_authenticator"}) {
            assertNotNull(key, settings.findPreference(key).getIcon());
        }
        // Every click is followed by exactly one next(), so each assertion reads the intent from
        // its own click.
        click(settings.getPreferenceScreen(), "cloud");
        assertEquals(CloudConnectActivity.class.getName(), next().getComponent().getClassName());
        click(settings.getPreferenceScreen(), "wear");
        assertEquals(WearSettingsActivity.class.getName(), next().getComponent().getClassName());
        click(settings.getPreferenceScreen(), "manage_categories");
        assertEquals(CategoryListActivity.class.getName(), next().getComponent().getClassName());
        click(settings.getPreferenceScreen(), "About");
        assertEquals(AboutActivity.class.getName(), next().getComponent().getClassName());
        click(settings.getPreferenceScreen(), "FAQ_key");
        // The FAQ row opens the support URL resource as intent data rather than naming an
        // activity.
        assertEquals(context.getString(R.string.support_url), next().getDataString());
        click(settings.getPreferenceScreen(), "rate_us");
        // Only the prefix is compared, so anything appended after the referrer parameter still
        // passes.
        assertTrue(next().getDataString().startsWith("market://details?id=com.fenvovo.authenticatorplus&referrer=utm_source%3Dsettings"));
        click(settings.getPreferenceScreen(), "translate");
        click(settings.getPreferenceScreen(), "support_authenticator");
        // translate and support_authenticator have nothing behind them.
        assertNull(next());
    }

    @Test
    public void exportWritesTheAccountsPage() throws Exception {
        // The page is read right after the click, so the export finishes within the click itself.
        click(settings.getPreferenceScreen(), "settings_backup_restore");
        File page = new File(DatabaseExporter.getExternalAppDirectory(), "accounts.html");
        String html = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
        // The page carries each account as an otpauth URI whose label is the issuer, a colon and
        // the account name, with the secret as a query parameter.
        assertTrue(html.contains("otpauth://totp/Example:alice@example.org?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"));
        // The toast shows the full path of the written page.
        assertEquals(context.getString(R.string.settings_export_done, page.getPath()), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pinTimeoutDecidesTheLock() {
        // Last close 2 s ago. Entry 0 is short enough that this already needs the lock; entry 2 is
        // long enough that it does not.
        Preferences.setLastCloseTime(context, System.currentTimeMillis() - 2000);
        choose("security", context.getString(R.string.settings_security_pin_timeout_key), 0);
        assertTrue(LockManager.INSTANCE.isLockRequired());
        choose("security", context.getString(R.string.settings_security_pin_timeout_key), 2);
        assertFalse(LockManager.INSTANCE.isLockRequired());
        // A stored PIN (the wizard's on an unrooted device) never locks.
        Preferences.setGeneratedPin(context, "stored-pin");
        // Entry 0, which locked above, no longer locks once a generated PIN is stored.
        choose("security", context.getString(R.string.settings_security_pin_timeout_key), 0);
        assertFalse(LockManager.INSTANCE.isLockRequired());
    }

    @Test
    public void changedPinGuardsTheMasterPassword() {
        click(open("security"), "change_pin");
        // The same request intent is handed back to receiveResult, so the activity can match the
        // result to its request.
        Intent request = next();
        PinLock pinLock = Robolectric.buildActivity(PinLock.class, request).setup().get();
        // The new PIN is entered twice, the second time as confirmation; PinLock reports OK only
        // after both.
        for (int i = 0; i < 2; i++) {
            ((EditText) pinLock.findViewById(R.id.digits)).setText("56789");
            pinLock.findViewById(R.id.enter).performClick();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(pinLock).getResultCode());
        // Hands PinLock's result to the settings activity's onActivityResult, as the system would.
        shadowOf(settings).receiveResult(request, Activity.RESULT_OK, shadowOf(pinLock).getResultIntent());
        // The master password now decrypts under 56789, so the activity re-encrypted it with the
        // new PIN and left no generated PIN behind.
        assertEquals("master password", EncryptionHelper.decrypt(context, "56789"));
        assertTrue(Preferences.isGeneratedPinEmpty());
    }

    @Test
    public void changedMasterPasswordRekeysTheDatabaseAndSyncs() {
        click(open("security"), "change_password");
        // The dialog's custom view is the single EditText the new password is typed into.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        input.setText("new master password");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted after the positive button: rekeying the database and requesting the
        // sync.
        ShadowLooper.idleMainLooper();
        // The database file named "databases" opens with the new password.
        assertTrue(AccountDb.canOpenDatabase("new master password", context.getDatabasePath("databases").getPath()));
        // Still stored under PIN 1234; only the password changed.
        assertEquals("new master password", EncryptionHelper.decrypt(context, "1234"));
        // The sync request for the account carries PASSWORD_CHANGED as true in its extras.
        assertTrue(ShadowContentResolver.getStatus(GenericAccountService.getAccount("com.fenvovo.authenticatorplus.sync"),
                "com.fenvovo.authenticatorplus.sync").syncExtras.getBoolean("PASSWORD_CHANGED"));
    }

    @Test
    public void fingerprintNeedsAnEnrolledFinger() {
        // The permission and detected hardware get the row past its first checks; a secure
        // keyguard and an enrolled finger are added after the first click.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager sensor = Shadow.extract(settings.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        PreferenceScreen security = open("security");
        click(security, "finger_print");
        // No lock screen yet: the dialog that opens the security settings, the setting stays off.
        assertFalse(Preferences.isFingerprintEnabled());
        assertTrue(ShadowAlertDialog.getLatestDialog() instanceof MaterialDialog);
        // With a secure lock screen and one enrolled fingerprint, the second click enables the
        // setting.
        shadowOf(settings.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        sensor.setDefaultFingerprints(1);
        click(security, "finger_print");
        assertTrue(Preferences.isFingerprintEnabled());
        // The click added a fragment tagged "myFragment"; idling runs that fragment transaction.
        ShadowLooper.idleMainLooper();
        assertNotNull(settings.getFragmentManager().findFragmentByTag("myFragment"));
        // The finger on the sensor: the PIN is stored encrypted for the fingerprint unlock.
        sensor.authenticationSucceeds();
        // 300 ms of looper time lets the work scheduled after authentication finish before the
        // ciphertext is read.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertNotNull(Preferences.getFingerprintCiphertext());
    }

    @Test
    public void darkThemeRecreatesTheOpenScreens() {
        // A second activity is set up and then paused, so it is in the background when the theme
        // changes.
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
        AboutActivity light = about.get();
        about.pause();
        click(open("personalize"), "dark_theme");
        assertTrue(Preferences.isDarkTheme());
        // On resume the AboutActivity sees the changed theme and recreates itself, so the
        // controller then holds a new instance.
        about.resume();
        ShadowLooper.idleMainLooper();
        assertNotSame(light, about.get());
    }

    /** The main screen behind the settings shows the codes as they are set when it comes back. */
    @Test
    public void personalizeAndOthersStoreTheirValues() throws Exception {
        // Writes the PIN preferences the main screen reads, before it is built.
        Preferences.initPinSettings(context); // as StartupActivity does
        AppTestState.noLogoServer(context);
        // RFC 4226's secret at step 1 (corrected time 45 s) gives 287082.
        new TimeCorrection(context).setCorrectionMillis(45000L - System.currentTimeMillis());
        ActivityController<AuthenticatorActivity> main = Robolectric.buildActivity(AuthenticatorActivity.class).setup();
        // The default display groups the six digits three and three.
        assertEquals(List.of("287 082"), rows(main.get(), R.id.account_code));
        // Entries 0, 1 and 2 of pin_format give no grouping, 3+3 and 2+2+2.
        String[] grouped = {"287082", "287 082", "28 70 82"};
        for (int i = 0; i < grouped.length; i++) {
            // The main screen is paused while the format changes and resumed after, so it re-reads
            // the format on resume.
            main.pause();
            choose("personalize", "pin_format", i);
            main.resume();
            assertEquals(List.of(grouped[i]), rows(main.get(), R.id.account_code));
        }
        // Tapping the row copies the code without spaces, even though it is shown as 2+2+2 after
        // the loop.
        main.get().list.performItemClick(main.get().list.getChildAt(0), 0, 0);
        assertEquals("287082", ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        // The privacy checkbox flips from its default of true to false.
        click(open("others"), "settings_privacy_key");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("settings_privacy_key", true));

        main.pause();
        // Entry 3 of time_correction stores 30000 ms and replaces the 45 s offset set above.
        choose("others", "time_correction", 3);
        assertEquals(30000L, (long) new TimeCorrection(context).getCorrectionMillis());
        // A 30000 ms correction shifts the clock by exactly one step, so real and corrected step
        // edges line up. Waiting out the last second of a step (for example 29500 ms into it)
        // keeps the expected and the shown code in the same step.
        while (System.currentTimeMillis() % 30000 > 29000) {
            Thread.sleep(100); // not at the end of a step
        }
        main.resume();
        ArrayList<AccountDb.AccountItem> items = new ArrayList<>();
        AccountStore.getAccountDb().getAllAccounts(items);
        // The expected code uses the same stored correction. Spaces are stripped because the shown
        // code is still grouped 2+2+2.
        assertEquals(new OtpGenerator(AccountStore.getAccountDb(), new TimeCorrection(context)).generateOtp(items.get(0).uid),
                rows(main.get(), R.id.account_code).get(0).replace(" ", ""));
        // Ends the main activity's life cycle so it does not outlive the test.
        main.pause().stop().destroy();
    }
}
