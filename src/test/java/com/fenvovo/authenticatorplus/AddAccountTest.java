/*
 * Covers adding accounts in three groups: the chooser screen's buttons, manual key entry, and
 * Battlenet enrolment against a local BattlenetEnrollmentServer. setUp unlocks the app state for
 * the application context, starts the server and points enrolment at it through the
 * battlenet.base.url system property; tearDown stops the server and clears the property. Saved
 * accounts are read back through AccountStore's database and started screens through the activity
 * shadow. Enrolment finishes off the main thread, so enrol polls and idles the main looper until a
 * serial appears or the screen closes.
 */
package com.fenvovo.authenticatorplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.blizzard.stub.BattlenetEnrollmentServer;
import com.fenvovo.authenticatorplus.activity.AccountStore;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The add-account chooser, manual entry and Battle.net enrolment (against the loopback stand-in). */
@RunWith(RobolectricTestRunner.class)
public class AddAccountTest {

    /**
     * A key the manual entry screen accepts; it is compared verbatim with the saved secret.
     */
    private static final String SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

    private Context context;
    /**
     * Started fresh for each test so lastSerial refers to that test's enrolment.
     */
    private BattlenetEnrollmentServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Runs before every test; the helpers below read accounts through
        // AccountStore.getAccountDb().
        AppTestState.unlock(context);
        server = BattlenetEnrollmentServer.start();
        // The property carries the started server's baseUrl to the enrolment code.
        System.setProperty("battlenet.base.url", server.baseUrl());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Clearing it keeps this server's address out of later tests in the same JVM.
        System.clearProperty("battlenet.base.url");
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Registers a resolver for ACTION_IMAGE_CAPTURE so the chooser sees a camera app; the
     * no-camera test skips this and gets the camera_not_available message.
     */
    private void installCameraApp() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "camera.app";
        info.activityInfo.name = "camera.app.Capture";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), info);
    }

    /**
     * Depth-first search of the view tree for a shown TextView with exactly this text, used for
     * messages that are neither toasts nor dialogs.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Asserts that exactly one account exists and returns its full details by uid.
     */
    private static AccountDb.AccountDetails onlyAccount() {
        ArrayList<AccountDb.AccountItem> items = new ArrayList<>();
        assertEquals(1, AccountStore.getAccountDb().getAllAccounts(items));
        return AccountStore.getAccountDb().getAccountDetails(items.get(0).uid);
    }

    // --- Job 1: the chooser ---

    private static void agreeToTheDisclaimer(AddOtherAccountActivity chooser) {
        // Ticking the checkbox opens a MaterialDialog; pressing its positive button is the
        // agreement that reveals the experimental group.
        chooser.findViewById(R.id.experimental_checkbox).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void chooserOpensManualEntryBattlenetAfterTheDisclaimerAndTheScanner() {
        installCameraApp();
        AddOtherAccountActivity chooser = Robolectric.buildActivity(AddOtherAccountActivity.class).setup().get();

        chooser.findViewById(R.id.manually_add_account).performClick();
        // Manual entry starts EnterKeyActivity with ACTION_VIEW.
        Intent manual = shadowOf(chooser).getNextStartedActivity();
        assertEquals(EnterKeyActivity.class.getName(), manual.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, manual.getAction());

        assertEquals(View.GONE, chooser.findViewById(R.id.experimental_group).getVisibility());
        agreeToTheDisclaimer(chooser);
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.experimental_group).getVisibility());
        chooser.findViewById(R.id.add_battlenet).performClick();
        assertEquals(AddBattlenetActivity.class.getName(),
                shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
        // Opening the Battlenet screen keeps the chooser alive, unlike the scanner below, which
        // finishes it.
        assertFalse(chooser.isFinishing());

        chooser.findViewById(R.id.scan_barcode).performClick();
        Intent scan = shadowOf(chooser).getNextStartedActivity();
        // filterEquals compares action, data, type, class and categories but not extras, so the
        // internal flag is checked separately.
        assertTrue(AuthenticatorActivity.createScanIntent(chooser, true).filterEquals(scan));
        assertTrue(scan.getBooleanExtra("internal", false));
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void chooserWithoutCameraOrNetworkStaysAndSaysWhy() {
        // A null active network makes the chooser treat itself as offline; no camera app is
        // registered in this test either.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        AddOtherAccountActivity chooser = Robolectric.buildActivity(AddOtherAccountActivity.class).setup().get();

        chooser.findViewById(R.id.external_scan).performClick();
        // Idling runs the queued main-thread work so the message is on screen before shows
        // searches the tree.
        ShadowLooper.idleMainLooper();
        assertTrue(shows(chooser.getWindow().getDecorView(), context.getString(R.string.camera_not_available)));

        agreeToTheDisclaimer(chooser);
        chooser.findViewById(R.id.add_battlenet).performClick();
        // Offline, the Battlenet button only shows a toast: nothing is started and the chooser
        // stays.
        assertEquals(context.getString(R.string.internet_not_available_battlenet), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(chooser).getNextStartedActivity());
        assertFalse(chooser.isFinishing());
    }

    @Test
    public void externalScanIsHiddenOnAmazonDevices() {
        // With this manufacturer the external scan button is hidden while the built-in scanner
        // stays visible.
        ShadowBuild.setManufacturer("Amazon");
        AddOtherAccountActivity chooser = Robolectric.buildActivity(AddOtherAccountActivity.class).setup().get();
        assertEquals(View.GONE, chooser.findViewById(R.id.external_scan).getVisibility());
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.scan_barcode).getVisibility());
    }

    // --- Job 2: manual entry ---

    private EnterKeyActivity enterKey(String label, String secret, boolean counterBased) {
        // Builds the screen with an explicit ACTION_VIEW intent, the shape the chooser sends,
        // fills both fields and clicks save.
        EnterKeyActivity activity = Robolectric.buildActivity(EnterKeyActivity.class,
                new Intent(Intent.ACTION_VIEW).setClass(context, EnterKeyActivity.class)).setup().get();
        ((EditText) activity.findViewById(R.id.enter_key_label)).setText(label);
        ((EditText) activity.findViewById(R.id.enter_key_secret)).setText(secret);
        // The counter-based toggle makes the account HOTP, as the first manual test asserts.
        if (counterBased) {
            activity.findViewById(R.id.enter_key_counter_based).performClick();
        }
        activity.findViewById(R.id.enter_key_save).performClick();
        return activity;
    }

    @Test
    public void manualEntrySavesTheAccountAndReturnsToTheMainScreen() {
        // The part of the label before the colon becomes the issuer and the rest the email.
        EnterKeyActivity activity = enterKey("Google:alice@example.com", SECRET, true);

        AccountDb.AccountDetails saved = onlyAccount();
        assertEquals(AccountDb.AccountType.HOTP, saved.type);
        assertEquals("Google", saved.issuer);
        assertEquals("alice@example.com", saved.email);
        assertEquals(SECRET, saved.secret);
        assertEquals(AuthenticatorActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void manualEntryRefusesAKeyThatIsNotBase32() {
        // The secret has spaces and an exclamation mark, so save sets an error on the field,
        // stores nothing and stays open.
        EnterKeyActivity activity = enterKey("bob", "not base32!", false);

        assertEquals(context.getString(R.string.enter_key_invalid_secret),
                ((EditText) activity.findViewById(R.id.enter_key_secret)).getError().toString());
        assertEquals(0, AccountStore.getAccountDb().getAllAccounts(new ArrayList<AccountDb.AccountItem>()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    // --- Job 3: Battle.net enrolment ---

    /** Starts the screen and waits until the enrolment task has delivered its result. */
    private AddBattlenetActivity enrol() throws InterruptedException {
        // Sets the activity up first; the overload below then waits on the already running screen.
        return enrol(Robolectric.buildActivity(AddBattlenetActivity.class).setup());
    }

    private AddBattlenetActivity enrol(ActivityController<AddBattlenetActivity> controller) throws InterruptedException {
        AddBattlenetActivity activity = controller.get();
        TextView serial = activity.findViewById(R.id.battlenet_serial);
        // Polls up to 400 times at 25 ms, about 10 s in all, stopping early once the serial text
        // is set or the activity finishes on failure.
        for (int i = 0; i < 400 && serial.getText().length() == 0 && !activity.isFinishing(); i++) {
            Thread.sleep(25);
            // Each pass idles the main looper so a result handed over from the worker thread gets
            // delivered.
            ShadowLooper.idleMainLooper();
        }
        return activity;
    }

    @Test
    public void battlenetEnrolsShowsTheCodeAndSavesTheAccount() throws Exception {
        AddBattlenetActivity activity = enrol();
        // The serial shown is the one the server issued last.
        assertEquals(server.lastSerial(), ((TextView) activity.findViewById(R.id.battlenet_serial)).getText().toString());
        // Advancing the looper 100 ms lets scheduled updates run before the code is read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        TextView code = activity.findViewById(R.id.battlenet_code);
        // The displayed code is exactly eight digits.
        assertTrue(code.getText().toString().matches("\\d{8}"));

        ((EditText) activity.findViewById(R.id.battlenet_username)).setText("player");
        activity.findViewById(R.id.battlenet_add).performClick();
        ShadowLooper.idleMainLooper(); // lets Butterknife's click debouncer (a static flag) take clicks again

        AccountDb.AccountDetails saved = onlyAccount();
        assertEquals(AccountDb.AccountType.BNET, saved.type);
        assertEquals("Battle.net\u00ae", saved.issuer);
        assertEquals("player", saved.email);
        // The serial goes into originalName, while email holds the entered user name.
        assertEquals(server.lastSerial(), saved.originalName);
        long offset = Preferences.getBattlenetTimeOffset(context);
        // Enrolment must have stored a time offset other than Long.MIN_VALUE.
        assertTrue(offset != Long.MIN_VALUE);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The displayed code equals TimeSync.generateCode on the saved secret and stored offset,
        // so the screen and the stored account agree.
        assertEquals(TimeSync.generateCode(saved.secret, offset), code.getText().toString());
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthenticatorActivity.class.getName(), main.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP brings back an existing main screen instead of stacking a new
        // one.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void battlenetCountdownRunsOnAfterAPauseAndResume() throws Exception {
        ActivityController<AddBattlenetActivity> controller = Robolectric.buildActivity(AddBattlenetActivity.class).setup();
        // The countdown icon's phase field is read by reflection to tell whether the animation
        // moved.
        View indicator = enrol(controller).findViewById(R.id.battlenet_countdown_icon);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        double before = ReflectionHelpers.getField(indicator, "phase");

        // Pausing and resuming must not leave the countdown frozen at its old phase.
        controller.pause().resume();
        Thread.sleep(150); // the ticker reads the real clock
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // A delta of 0.0 makes any change in phase count as movement.
        assertNotEquals(before, (double) ReflectionHelpers.getField(indicator, "phase"), 0.0);
    }

    @Test
    public void battlenetRefusesAnEmptyUserName() throws Exception {
        AddBattlenetActivity activity = enrol();
        // Clicks add with the user name field left empty.
        activity.findViewById(R.id.battlenet_add).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(context.getString(R.string.battlenet_username_empty),
                ((EditText) activity.findViewById(R.id.battlenet_username)).getError().toString());
        assertEquals(0, AccountStore.getAccountDb().getAllAccounts(new ArrayList<AccountDb.AccountItem>()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void battlenetClosesWhenOfflineOrWhenEnrolmentFails() throws Exception {
        // The current network is kept so the second half can restore it.
        android.net.NetworkInfo network = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        // With no network the screen shows the toast and finishes during setup, before any
        // request.
        Activity offline = Robolectric.buildActivity(AddBattlenetActivity.class).setup().get();
        assertEquals(context.getString(R.string.internet_not_available_battlenet), ShadowToast.getTextOfLatestToast());
        assertTrue(offline.isFinishing());

        shadowOf(connectivity()).setActiveNetworkInfo(network);
        // With the server stopped enrolment fails; the screen shows battlenet_notavailable and
        // finishes, which ends the enrol loop early.
        server.stop();
        AddBattlenetActivity failed = enrol();
        assertEquals(context.getString(R.string.battlenet_notavailable), ShadowToast.getTextOfLatestToast());
        assertTrue(failed.isFinishing());
    }
}
