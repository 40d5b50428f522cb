/*
 * Drives the first-run wizard under Robolectric and checks what it stores and which activities it
 * starts. Each test starts from a reset AppTestState and a freshly built WelcomeWizardActvity. The
 * helpers work on whichever pager page is visible: page() finds it, enter() types into its field
 * and next() is the shared Next button. finish() taps Finish, answers the storage permission
 * request and returns the StartupActivity intent. mainScreenFrom() then runs StartupActivity with
 * that intent to see what it forwards to the main screen.
 */
package com.fenvovo.authenticatorplus;

import static com.fenvovo.authenticatorplus.AppTestState.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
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

/**
 * The first-run wizard (on a rooted device, so it asks for a PIN too) stores the
 * credentials and hands over to StartupActivity, which opens the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {

    private static final String PASSWORD = "correct horse battery";

    private Context context;
    private ActivityController<WelcomeWizardActvity> controller;
    private WelcomeWizardActvity wizard;

    @Before
    public void setUp() throws Exception {
        // The reset and the root flag come before setup(), so the activity built there never sees
        // values left by an earlier test.
        AppTestState.reset();
        AppTestState.deviceRooted(true);
        context = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(WelcomeWizardActvity.class).setup();
        wizard = controller.get();
    }

    /** The view of the page on screen. */
    private View page() {
        for (Fragment fragment : wizard.getFragmentManager().getFragments()) {
            // Pages are taken to be the fragments with arguments; the user-visible hint picks the
            // current one, because the pager adapter's setPrimaryItem sets it true on the primary
            // page and false on the one it replaces.
            if (fragment.getArguments() != null && fragment.getUserVisibleHint()) {
                return fragment.getView();
            }
        }
        // Fails the test rather than returning null when no page is visible.
        throw new AssertionError("no page shown");
    }

    private String title() {
        return ((TextView) page().findViewById(android.R.id.title)).getText().toString();
    }

    private void enter(String text) {
        // The password field is used if it is shown, otherwise the PIN field of the same page.
        EditText password = page().findViewById(R.id.wizard_text_field);
        ((password.isShown()) ? password : (EditText) page().findViewById(R.id.wizard_text_field_pin)).setText(text);
    }

    private Button next() {
        return wizard.findViewById(R.id.next_button);
    }

    /**
     * Each entry goes to the page then on screen before Next moves on, so (PASSWORD, PASSWORD)
     * fills a value and then its confirmation on the following step.
     */
    private void enterAndGoOn(String... entries) {
        for (String entry : entries) {
            enter(entry);
            tap(next());
        }
    }

    /** Finish on the review page; the user allows the storage permission it asks for. */
    private Intent finish() throws Exception {
        assertEquals("Finish", next().getText().toString());
        tap(next());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(wizard).getLastRequestedPermission().requestedPermissions[0]);
        // The start recorded for the permission request is drained here so awaitStartedActivity
        // below does not return it instead of the wizard's own start.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // the permission dialog
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result callback is called directly with request code 1 and a granted result,
        // standing for the user's answer to the dialog.
        wizard.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent startup = AppTestState.awaitStartedActivity();
        assertEquals(StartupActivity.class.getName(), startup.getComponent().getClassName());
        assertTrue(wizard.isFinishing());
        controller.pause().stop().destroy(); // as Android does with a finished activity
        return startup;
    }

    /** StartupActivity, started by the wizard, opens the main screen; returns what it started. */
    private static Intent mainScreenFrom(Intent startup) throws Exception {
        // setup() runs StartupActivity through create, start and resume with the wizard's intent,
        // so its extras reach that activity.
        Robolectric.buildActivity(StartupActivity.class, startup).setup();
        Intent main = AppTestState.awaitStartedActivity();
        assertEquals(AuthenticatorActivity.class.getName(), main.getComponent().getClassName());
        return main;
    }

    @Test
    public void newUserSetsUpAndStartupOpensTheMainScreen() throws Exception {
        tap(wizard.findViewById(R.id.welcome_fragment_new_user));
        assertEquals("Setup Master password", title());
        enterAndGoOn(PASSWORD, PASSWORD);
        assertEquals("PIN Setup", title());
        enterAndGoOn("1234", "1234");
        assertEquals("Backup & Sync", title());
        tap(page().findViewById(R.id.welcome_fragment_sync_manual));
        Intent startup = finish();
        assertFalse(startup.hasExtra("NEED_TO_IMPORT"));
        assertFalse(Preferences.isFirstRun(context));
        // Decrypting with the PIN must give back the master password, which shows the password was
        // stored encrypted under "1234".
        assertEquals(PASSWORD, EncryptionHelper.decrypt(context, "1234"));

        assertFalse(mainScreenFrom(startup).hasExtra("NEED_TO_IMPORT"));
    }

    @Test
    public void oldUserImportingFromDriveIsAskedToImport() throws Exception {
        tap(wizard.findViewById(R.id.welcome_fragment_old_user));
        assertEquals("Master Password", title());
        // An old user enters the master password once, without confirmation, then the PIN and its
        // confirmation.
        enterAndGoOn(PASSWORD, "1234", "1234");
        Button drive = page().findViewById(R.id.welcome_fragment_sync_gdrive);
        assertEquals("Import from Google Drive", drive.getText().toString());
        tap(drive);
        // Choosing Drive does not change the button at once, so the test waits until Next reads
        // Finish before calling finish().
        AppTestState.await(() -> "Finish".contentEquals(next().getText()));
        Intent startup = finish();
        assertTrue(startup.getBooleanExtra("NEED_TO_IMPORT", false));

        assertTrue(mainScreenFrom(startup).getBooleanExtra("NEED_TO_IMPORT", false));
    }

    @Test
    public void nextWaitsForTenPasswordCharactersAndFourPinDigits() {
        tap(wizard.findViewById(R.id.welcome_fragment_new_user));
        // Nine characters keep Next disabled and ten enable it; later three PIN digits keep it
        // disabled and four enable it.
        enter("123456789");
        assertFalse(next().isEnabled());
        enter("1234567890");
        assertTrue(next().isEnabled());
        // The ten-character value is entered and then confirmed, which leads to the PIN page.
        enterAndGoOn("1234567890", "1234567890");
        enter("123");
        assertFalse(next().isEnabled());
        enter("1234");
        assertTrue(next().isEnabled());
    }

    @Test
    public void aConfirmationThatDiffersIsRefused() {
        tap(wizard.findViewById(R.id.welcome_fragment_new_user));
        enterAndGoOn(PASSWORD, PASSWORD + "!");
        // The title is still the password setup one, so the differing confirmation kept the wizard
        // on that step.
        assertEquals("Setup Master password", title());
        assertTrue(AppTestState.shownTexts(wizard.getWindow().getDecorView()).contains("Password missmatch"));
    }
}
