package com.fenvovo.authenticatorplus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fenvovo.authenticatorplus.activity.AccountStore;
import com.fenvovo.authenticatorplus.crypto.EncryptionHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test support for start and unlock: the state the app keeps in static fields is put back as a new
 * process has it (Robolectric keeps statics from one test to the next), and background work is
 * waited for.
 */
final class AppTestState {

    private AppTestState() {
    }

    /** A new process: no credentials in memory, no open database, no activity counted. */
    static void reset() throws Exception {
        android.security.keystore.stub.AndroidKeyStoreStandIn.install();
        EncryptionHelper.setCredentials(null, null);
        LockManager.ignoreStartActivity = false;
        set(LockManager.INSTANCE, LockManager.class, "mActivityCount", 0);
        set(LockManager.INSTANCE, LockManager.class, "mSkip", false);
        set(null, AccountStore.class, "accountDb", null);
        set(null, RootDetector.class, "cachedRootResult", null);
    }

    /** The root state RootDetector reports (this host has su, so it reports rooted by itself). */
    static void deviceRooted(boolean rooted) throws Exception {
        set(null, RootDetector.class, "cachedRootResult", rooted);
    }

    /**
     * What the wizard's Finish leaves: the master password encrypted with the PIN, the database
     * created with it, first run over and the root state recorded. The salt is drawn again while
     * wrongPin happens to decrypt it (AES padding accepts about one wrong key in 256), so wrong PINs
     * are refused every time. Nothing stays in memory.
     */
    static void storeCredentials(Context context, String password, String pin, String wrongPin) throws Exception {
        do {
            EncryptionHelper.encryptAndStore(context, password, pin);
        } while (AppUtils.isNotEmpty(EncryptionHelper.encrypt(context, wrongPin)));
        EncryptionHelper.setCredentials(null, null);
        Preferences.setDbCreated(context, true);
        new AccountDb(context, password).close();
        Preferences.setFirstRun(context, false);
        Preferences.setRooted(context, RootDetector.isDeviceRooted());
    }

    /** Runs the main looper until the condition holds; background tasks run meanwhile. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The next activity the app started, waiting for it if it is started from background work. */
    static Intent awaitStartedActivity() throws InterruptedException {
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A tap as a user makes it: only on a shown, enabled view. */
    static void tap(View view) {
        assertTrue("not shown: " + view, view.isShown());
        assertTrue("not enabled: " + view, view.isEnabled());
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The texts of the shown TextViews in layout order, Buttons in brackets. */
    static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown()) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add((view instanceof Button ? "[" + ((TextView) view).getText() + "]"
                    : ((TextView) view).getText().toString()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static void set(Object target, Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
