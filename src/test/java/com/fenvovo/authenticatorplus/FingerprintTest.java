/*
 * Tests PinLock's fingerprint path using Robolectric's fingerprint shadow. setUp stores
 * credentials whose decrypted text each unlock is checked against, grants the fingerprint
 * permission, makes the keyguard secure, registers one finger and turns on the "finger_print"
 * preference. Each test first runs setUpFingerWithPin, where a successful touch followed by the
 * correct PIN stores that PIN for the finger, then reopens the lock through open and checks either
 * a fingerprint unlock or the fallback to the PIN after a failed touch and a lockout error. An
 * unlock is recognised by AuthenticatorActivity being started, PinLock finishing and
 * EncryptionHelper holding the decrypted text.
 */
package com.fenvovo.authenticatorplus;

import static com.fenvovo.authenticatorplus.AppTestState.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DialogFragment;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.fenvovo.authenticatorplus.crypto.EncryptionHelper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

/** PinLock unlocks by fingerprint; a failed finger or a sensor error leaves the PIN usable. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {

    /**
     * Indexed by digit value, so DIGITS[c - '0'] maps a PIN character to its key button; a
     * character outside '0'..'9' falls outside the array.
     */
    private static final int[] DIGITS = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four,
            R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine};

    private Context context;
    /**
     * Kept between calls of open so the previous screen can be torn down before the next one is
     * built.
     */
    private ActivityController<PinLock> lockScreen;
    /**
     * The shadow behind the system FingerprintManager; tests make touches succeed or fail through
     * it.
     */
    private ShadowFingerprintManager sensor;

    @Before
    public void setUp() throws Exception {
        AppTestState.reset();
        context = RuntimeEnvironment.getApplication();
        AppTestState.storeCredentials(context, "correct horse battery", "1234", "9999");
        // A device with a screen lock and one enrolled finger; fingerprint unlock is on in the settings.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        sensor = Shadow.extract(context.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("finger_print", true).commit();
    }

    /** Locks again: the PinLock that finished is destroyed, nothing stays in memory. */
    private PinLock open() {
        if (lockScreen != null) {
            lockScreen.pause().stop().destroy();
        }
        // Clearing the credentials held by EncryptionHelper means the new screen cannot rely on
        // what the previous unlock left there.
        EncryptionHelper.setCredentials(null, null);
        lockScreen = Robolectric.buildActivity(PinLock.class, PinLock.createIntent(context)).setup();
        return lockScreen.get();
    }

    private static DialogFragment dialog(PinLock pinLock) {
        // The fingerprint dialog is looked up by the tag "myFragment"; the lookup returns null
        // once the dialog has been dismissed, which the lockout test checks.
        return (DialogFragment) pinLock.getFragmentManager().findFragmentByTag("myFragment");
    }

    private static String dialogText(PinLock pinLock, int id) {
        // Needs the dialog shown with its view created; otherwise getView() or the lookup gives
        // null and this throws.
        return ((TextView) dialog(pinLock).getView().findViewById(id)).getText().toString();
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward, running every delayed task that falls due inside
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void typePin(PinLock pinLock, String pin) {
        for (char digit : pin.toCharArray()) {
            tap(pinLock.findViewById(DIGITS[digit - '0']));
        }
        // Enter is tapped after the digits, so this helper is for screens where the PIN is
        // submitted explicitly.
        tap(pinLock.findViewById(R.id.enter));
    }

    private static void assertMainScreenOpened(PinLock pinLock) throws InterruptedException {
        // awaitStartedActivity waits for the next activity the screen starts; its class must be
        // the main screen.
        assertEquals(AuthenticatorActivity.class.getName(),
                AppTestState.awaitStartedActivity().getComponent().getClassName());
        assertTrue(pinLock.isFinishing());
        assertEquals("correct horse battery", EncryptionHelper.plainText);
    }

    /**
     * Nothing is stored for the finger yet (the branch of a key invalidated by a new enrolment): the
     * dialog asks to set it up, and after the finger the next good PIN is stored for it.
     */
    private void setUpFingerWithPin() throws Exception {
        PinLock pinLock = open();
        assertEquals(context.getString(R.string.fingerprint_new_enrolled_description),
                dialogText(pinLock, R.id.fingerprint_description));
        // The touch only unlocks the step that asks for a PIN; idling 200 ms lets the screen's
        // delayed work after success run before the digits are typed.
        sensor.authenticationSucceeds();
        idle(200);
        typePin(pinLock, "1234");
        assertMainScreenOpened(pinLock);
        // The enrolment flag is cleared once the PIN has been stored for the finger.
        assertFalse(Preferences.isFingerprintEnrollProgress());
    }

    @Test
    public void aGoodPinSetsTheFingerUpAndTheFingerThenUnlocks() throws Exception {
        setUpFingerWithPin();

        PinLock pinLock = open();
        // The plain description, not the set-up one, shows that something is now stored for the
        // finger.
        assertEquals(context.getString(R.string.fingerprint_description),
                dialogText(pinLock, R.id.fingerprint_description));
        sensor.authenticationSucceeds();
        idle(200);
        assertMainScreenOpened(pinLock);
    }

    @Test
    public void anUnrecognisedFingerOrASensorErrorLeavesThePinUsableAndTheFingerSetUp() throws Exception {
        setUpFingerWithPin();
        // Kept to prove later that the failed attempt did not replace what is stored.
        String storedForFinger = Preferences.getFingerprintCiphertext();

        PinLock pinLock = open();
        // A failed touch only shows a retry message; the dialog stays open.
        sensor.authenticationFails();
        assertEquals("Fingerprint not recognised. Try again.", dialogText(pinLock, R.id.fingerprint_status));
        // The sensor gives up (too many attempts): the error shows, then the dialog closes.
        FingerprintManager.AuthenticationCallback callback =
                ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        callback.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts");
        assertEquals("Too many attempts", dialogText(pinLock, R.id.fingerprint_status));
        // 1600 ms covers the delay between showing the error and closing the dialog.
        idle(1600);
        assertNull(dialog(pinLock));

        // The PIN keypad still works behind the closed dialog.
        typePin(pinLock, "1234");
        assertMainScreenOpened(pinLock);
        // The key and the PIN stored for the finger are kept: no new setup was started.
        assertFalse(Preferences.isFingerprintEnrollProgress());
        assertEquals(storedForFinger, Preferences.getFingerprintCiphertext());
    }
}
