/*
 * Tests PinLock's PIN entry, failure handling and PIN setup under Robolectric, with credentials
 * stored in setUp before each test. Digits reach the screen two ways: type taps the on-screen
 * digit buttons, press sends key events to the PIN field as a keyboard would. An unlock is
 * recognised by the started AuthenticatorActivity intent, the finishing flag and the decrypted
 * text in EncryptionHelper. Refusals show up as field errors, the failed_attempts label, alert
 * dialogs and keys turning disabled, and lockouts are ended by moving the main looper's clock
 * forward 30 s.
 */
package com.fenvovo.authenticatorplus;

import static com.fenvovo.authenticatorplus.AppTestState.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvovo.authenticatorplus.crypto.EncryptionHelper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** PinLock unlocks with the PIN, refuses wrong ones, locks out, sets up a PIN. */
@RunWith(RobolectricTestRunner.class)
public class PinLockTest {

    /**
     * Indexed by digit value, so DIGITS[c - '0'] is the button for character c.
     */
    private static final int[] DIGITS = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four,
            R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine};

    private Context context;

    @Before
    public void setUp() throws Exception {
        AppTestState.reset();
        context = RuntimeEnvironment.getApplication();
        AppTestState.storeCredentials(context, "correct horse battery", "1234", "9999");
    }

    private static PinLock open(Intent intent) {
        return Robolectric.buildActivity(PinLock.class, intent).setup().get();
    }

    private static void type(Activity pinLock, String pin) {
        for (char digit : pin.toCharArray()) {
            tap(pinLock.findViewById(DIGITS[digit - '0']));
        }
    }

    /** Keys typed on a keyboard into the PIN field: digits, '<' for delete, '\n' for Enter. */
    private static void press(View field, String keys) {
        for (char key : keys.toCharArray()) {
            // Digit key codes are consecutive, so '7' gives KEYCODE_0 + 7, which is KEYCODE_7.
            int code = key == '<' ? KeyEvent.KEYCODE_DEL : key == '\n' ? KeyEvent.KEYCODE_ENTER : KeyEvent.KEYCODE_0 + key - '0';
            // Each key is sent as a down and an up event, the pair a keyboard produces.
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void wrongPinIsRefusedAndTheRightOneOpensTheMainScreen() throws Exception {
        // The category extra and the otpauth data are passed in only to check that PinLock hands
        // them on to the main screen.
        PinLock pinLock = open(PinLock.createIntent(context).putExtra("category", "Work")
                .setData(Uri.parse("otpauth://totp/alice?secret=GEZDGNBVGY3TQOJQ")));
        EditText field = pinLock.findViewById(R.id.digits);
        type(pinLock, "999");
        // Three digits keep Enter disabled; the fourth enables it.
        assertFalse(pinLock.findViewById(R.id.enter).isEnabled());
        type(pinLock, "9");
        tap(pinLock.findViewById(R.id.enter));
        // The check ends after the tap returns, so the test waits for the error to appear.
        AppTestState.await(() -> field.getError() != null);
        assertEquals("Incorrect PIN", field.getError().toString());
        assertEquals("Incorrect PIN", text(pinLock, R.id.failed_attempts));

        // A long press on delete clears the whole entry, so the next digits do not follow the
        // wrong "9999".
        pinLock.findViewById(R.id.deleteButton).performLongClick();
        type(pinLock, "1234");
        tap(pinLock.findViewById(R.id.enter));
        Intent main = AppTestState.awaitStartedActivity();
        assertEquals(AuthenticatorActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("Work", main.getStringExtra("category"));
        assertEquals("otpauth", main.getData().getScheme());
        assertTrue(pinLock.isFinishing());
        assertEquals("correct horse battery", EncryptionHelper.plainText);
    }

    @Test
    public void everyFifthFailureLocksOutFor30SecondsAndTheFifteenthWipes() throws Exception {
        // In four-digit mode the digits fill separate fields starting at digit1 and the fourth one
        // submits without Enter.
        Preferences.setFourDigitPin(context, true);
        PinLock pinLock = open(PinLock.createIntent(context));
        EditText first = pinLock.findViewById(R.id.digit1);
        for (int failure = 1; failure <= 15; failure++) {
            type(pinLock, "9999"); // the fourth digit submits
            // The first field empties after each refusal, marking the end of that check.
            AppTestState.await(() -> first.length() == 0);
            // Failures 5 and 10 lock out; the 15th is left to the wipe check after the loop.
            if (failure % 5 == 0 && failure < 15) {
                assertFalse(pinLock.findViewById(R.id.one).isEnabled());
                assertTrue(text(pinLock, R.id.failed_attempts).startsWith("Too many failed attempts. Try again in"));
                assertEquals("You have entered a wrong PIN " + failure + " times.\n\nTry again in 30 seconds.",
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
                // After 30 s on the looper's clock the keys are enabled again.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
                assertTrue(pinLock.findViewById(R.id.one).isEnabled());
            } else if (failure == 11) {
                // At failure 11 the warning counts what is left before the wipe: 15 − 11 = 4.
                assertEquals("You have made 11 failed attempts to unlock. After 4 more, the app data on this device will be erased.",
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            }
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The fifteenth failure clears the app's user data.
        assertTrue(shadowOf(activityManager).isApplicationUserDataCleared());
    }

    @Test
    public void aLockoutAlsoStopsTheKeyboardUntilItEnds() throws Exception {
        PinLock pinLock = open(PinLock.createIntent(context));
        EditText field = pinLock.findViewById(R.id.digits);
        View progress = pinLock.findViewById(R.id.pin_lock_progress);
        for (int failure = 1; failure <= 5; failure++) {
            press(field, "9999\n");
            // The progress view going back to GONE marks the end of each check.
            AppTestState.await(() -> progress.getVisibility() == View.GONE);
        }
        assertFalse(pinLock.findViewById(R.id.enter).isEnabled());
        press(field, "<".repeat(20) + "1234\n");
        // The text is unchanged from the five wrong PINs, so neither the deletes nor the new
        // digits reached the field during the lockout.
        assertEquals("9999".repeat(5), field.getText().toString());
        // The progress view stays hidden, so the Enter was not taken as a submission either.
        assertEquals(View.GONE, progress.getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Twenty deletes clear the twenty characters left over, then "1234" and Enter unlock.
        press(field, "<".repeat(20) + "1234\n");
        assertEquals(AuthenticatorActivity.class.getName(),
                AppTestState.awaitStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pinSetupAsksTwiceAndReturnsThePickedPin() throws Exception {
        PinLock setup = open(PinLock.createIntent(context).putExtra("PIN_SETUP", true));
        assertEquals("Set up a PIN", text(setup, R.id.pin_title));
        type(setup, "4321");
        tap(setup.findViewById(R.id.enter));
        assertEquals("Enter the PIN again", text(setup, R.id.pin_title));
        type(setup, "4322");
        tap(setup.findViewById(R.id.enter));
        // On a mismatch the error is shown and setup asks for the PIN twice again.
        assertEquals("The PINs do not match", ((EditText) setup.findViewById(R.id.digits)).getError().toString());
        type(setup, "4321");
        tap(setup.findViewById(R.id.enter));
        type(setup, "4321");
        tap(setup.findViewById(R.id.enter));
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        assertEquals("4321", shadowOf(setup).getResultIntent().getStringExtra("PICKED_PIN"));
        // Picking a four-digit PIN also turns on four-digit mode.
        assertTrue(Preferences.isFourDigitPin(context));

        PinLock current = open(PinLock.createIntent(context).putExtra("GET_CURRENT_PIN", true));
        assertEquals("Enter your current PIN", text(current, R.id.pin_title));
        // With four-digit mode now on, the fourth digit returns the entered PIN without Enter.
        type(current, "4321");
        assertEquals("4321", shadowOf(current).getResultIntent().getStringExtra("PICKED_PIN"));
        assertTrue(current.isFinishing());
    }
}
