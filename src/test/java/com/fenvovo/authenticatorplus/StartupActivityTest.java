/*
 * Starts StartupActivity with a chosen intent once AppTestState has arranged stored credentials,
 * the root state, the installer or the last close time. AppTestState.awaitStartedActivity then
 * shows where it went. start() repeats the relaunch LockManager does on a process's first start
 * and drives only the second instance through its life cycle. The tests cover unlocking in the
 * background versus PinLock, the credential re-entry form after the root state changed, the
 * installer gate that sends to UpgradeActivity, and which launch data reaches the main screen.
 */
package com.fenvovo.authenticatorplus;

import static com.fenvovo.authenticatorplus.AppTestState.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvovo.authenticatorplus.crypto.EncryptionHelper;
import com.fenvovo.authenticatorplus.wizardpager.WelcomeWizardActvity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * StartupActivity on later starts (background unlock or PinLock), the
 * credential re-entry form, the pirated-install gate and the launch extras handed on. (Job 1's
 * first start is StartApp's and WizardTest's.)
 */
@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

    /**
     * The master password stored for each test; the re-entry form accepts it and rejects any
     * other.
     */
    private static final String PASSWORD = "correct horse battery";

    private Context context;

    @Before
    public void setUp() throws Exception {
        // A clean state per test; theLockTimeoutDecidesBetweenBackgroundUnlockAndPinLock resets
        // again midway for its second case.
        AppTestState.reset();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Starts StartupActivity as Android does: on the first start of a process LockManager finishes
     * it in onCreate and starts it again, and only that second one goes on.
     */
    private static StartupActivity start(Intent intent) {
        // Only create() at first, so isFinishing shows whether LockManager ended this instance and
        // started another.
        ActivityController<StartupActivity> startup = Robolectric.buildActivity(StartupActivity.class, intent).create();
        if (startup.get().isFinishing()) {
            // The relaunch intent, checked to name StartupActivity again.
            Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(StartupActivity.class.getName(), again.getComponent().getClassName());
            startup = Robolectric.buildActivity(StartupActivity.class, again).create();
        }
        // Runs the rest of the life cycle, so the form views are shown and can be tapped.
        return startup.start().postCreate(null).resume().visible().get();
    }

    private Intent launcher() {
        // The intent a home-screen launcher sends.
        return new Intent(context, StartupActivity.class).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private static String startedClass(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void aStoredPinUnlocksInTheBackground() throws Exception {
        // With a generated PIN stored, no PIN has to be typed: the startup decrypts the password
        // itself and goes on to the main screen.
        AppTestState.storeCredentials(context, PASSWORD, "stored-pin", "9999");
        Preferences.setGeneratedPin(context, "stored-pin");
        start(launcher());
        assertEquals(AuthenticatorActivity.class.getName(), startedClass(AppTestState.awaitStartedActivity()));
        // plainText holds the decrypted master password once unlocked.
        assertEquals(PASSWORD, EncryptionHelper.plainText);
    }

    @Test
    public void theLockTimeoutDecidesBetweenBackgroundUnlockAndPinLock() throws Exception {
        AppTestState.deviceRooted(false);
        AppTestState.storeCredentials(context, PASSWORD, "1234", "9999");
        Preferences.setCachedPin(context, "1234");

        // One minute since the last close: the cached PIN still unlocks in the background.
        Preferences.setLastCloseTime(context, System.currentTimeMillis() - 60_000);
        start(launcher());
        assertEquals(AuthenticatorActivity.class.getName(), startedClass(AppTestState.awaitStartedActivity()));

        AppTestState.reset();
        AppTestState.deviceRooted(false);
        // Ten minutes since the last close: too long, so PinLock is shown instead.
        Preferences.setLastCloseTime(context, System.currentTimeMillis() - 10 * 60_000);
        // A search intent, to check that its action and query are carried over to PinLock.
        start(new Intent(context, StartupActivity.class).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "bank"));
        Intent pinLock = AppTestState.awaitStartedActivity();
        assertEquals(PinLock.class.getName(), startedClass(pinLock));
        assertEquals(Intent.ACTION_SEARCH, pinLock.getAction());
        assertEquals("bank", pinLock.getStringExtra(SearchManager.QUERY));
        // Nothing is decrypted while PinLock waits for the PIN.
        assertNull(EncryptionHelper.plainText);
    }

    @Test
    public void theReenterFormAsksAgainAfterTheRootStateChanged() throws Exception {
        AppTestState.deviceRooted(false); // set up on a device that was not rooted
        AppTestState.storeCredentials(context, PASSWORD, "stored-pin", "9999");
        Preferences.setGeneratedPin(context, "stored-pin");
        AppTestState.deviceRooted(true); // and is rooted now

        // The stored root state no longer matches the device's, so the start shows the re-entry
        // form with a PIN field.
        StartupActivity startup = start(launcher());
        EditText password = startup.findViewById(R.id.stub_missing_cred_password);
        EditText pin = startup.findViewById(R.id.stub_missing_cred_pin);
        View validate = startup.findViewById(R.id.stub_missing_cred_validate);
        assertTrue(pin.isShown());
        tap(startup.findViewById(R.id.stub_missing_cred_why));
        // The "why" dialog's view is a TextView that explains the rooted state.
        TextView why = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertTrue(why.getText().toString().contains("This device now appears to be rooted."));
        password.setText("123456789");
        pin.setText("1234");
        // With these two values the validate button stays disabled.
        assertFalse(validate.isEnabled());
        password.setText("wrong password");
        tap(validate);
        TextView status = startup.findViewById(R.id.stub_missing_cred_title);
        // The password check finishes asynchronously, so the test waits for the title to read
        // "Invalid password".
        AppTestState.await(() -> "Invalid password".contentEquals(status.getText()));

        password.setText(PASSWORD);
        tap(validate);
        assertEquals(AuthenticatorActivity.class.getName(), startedClass(AppTestState.awaitStartedActivity()));
        // After a valid entry the rooted state is recorded, and the password is stored under the
        // PIN typed into the form.
        assertTrue(Preferences.isRooted(context));
        assertEquals(PASSWORD, EncryptionHelper.decrypt(context, "1234"));
    }

    @Test
    public void anInstallFromTheUnofficialStoreGoesToTheUpgradeScreen() throws Exception {
        // Sets an installer package that the startup gate treats as unofficial.
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), "cm.aptoide.pt");
        StartupActivity startup = start(launcher());
        assertEquals(UpgradeActivity.class.getName(), startedClass(AppTestState.awaitStartedActivity()));
        // The startup finishes itself and starts nothing after the upgrade screen.
        assertTrue(startup.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The welcome wizard has the same gate: create alone already redirects it and finishes it.
        WelcomeWizardActvity wizard = Robolectric.buildActivity(WelcomeWizardActvity.class).create().get();
        assertEquals(UpgradeActivity.class.getName(), startedClass(AppTestState.awaitStartedActivity()));
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void launchExtrasAreHandedToTheMainScreen() throws Exception {
        AppTestState.storeCredentials(context, PASSWORD, "1234", "9999");
        // Already unlocked, so every start below goes straight to the main screen with what it
        // carries.
        EncryptionHelper.setCredentials("1234", PASSWORD); // unlocked

        // The category query is URI-decoded: "+" becomes a space and "%25" becomes "%".
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("authplus://main?category=My+Bank+100%25")));
        assertEquals("My Bank 100%", AppTestState.awaitStartedActivity().getStringExtra("category"));

        // The search action's query is passed on under the action's own name as the extra key.
        // GCM_MESSAGE is passed through unchanged.
        start(new Intent("com.google.android.gms.actions.SEARCH_ACTION").putExtra(SearchManager.QUERY, "bank")
                .putExtra("GCM_MESSAGE", "synced"));
        Intent main = AppTestState.awaitStartedActivity();
        assertEquals("bank", main.getStringExtra("com.google.android.gms.actions.SEARCH_ACTION"));
        assertEquals("synced", main.getStringExtra("GCM_MESSAGE"));

        // SHOW_PIN's organization extra arrives under the same search extra key.
        start(new Intent("com.fenvovo.authenticatorplus.now.SHOW_PIN").putExtra("organization", "Example"));
        assertEquals("Example", AppTestState.awaitStartedActivity().getStringExtra("com.google.android.gms.actions.SEARCH_ACTION"));

        Uri otpauth = Uri.parse("otpauth://totp/alice?secret=GEZDGNBVGY3TQOJQ");
        // An otpauth URI is passed on as the intent's data.
        start(new Intent(Intent.ACTION_VIEW, otpauth));
        assertEquals(otpauth, AppTestState.awaitStartedActivity().getData());
    }
}
