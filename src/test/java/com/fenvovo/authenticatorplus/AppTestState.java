package com.fenvovo.authenticatorplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.fenvovo.authenticatorplus.activity.AccountStore;
import com.fenvovo.authenticatorplus.crypto.EncryptionHelper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
        // Screens of earlier tests that were never paused are still on the process-wide bus.
        java.lang.reflect.Field handlers = com.squareup.otto.Bus.class.getDeclaredField("handlersByType");
        handlers.setAccessible(true);
        ((java.util.Map<?, ?>) handlers.get(EventBusHolder.getBus())).clear();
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
        } while (AppUtils.isNotEmpty(EncryptionHelper.decrypt(context, wrongPin)));
        EncryptionHelper.setCredentials(null, null);
        Preferences.setDbCreated(context, true);
        new AccountDb(context, password).close();
        Preferences.setFirstRun(context, false);
        Preferences.setRooted(context, RootDetector.isDeviceRooted());
    }

    /**
     * Unlocked with PIN "1234" and master password "master password" in memory, the database
     * marked as to be created; AccountStore's cached database (a static field) is dropped, so the
     * next AccountStore.getAccountDb() opens this test's fresh data directory.
     */
    static void unlock(Context context) throws Exception {
        Preferences.setDbCreated(context, true);
        set(null, AccountStore.class, "accountDb", null);
        EncryptionHelper.setCredentials("1234", "master password");
    }

    /** The account database opened the way the app does, after {@link #unlock}. */
    static AccountDb openDatabase(Context context) throws Exception {
        unlock(context);
        return AccountStore.getAccountDb();
    }

    /** No logo server in tests: every logo load fails at once. */
    static void noLogoServer(Context context) {
        noLogoServer(context, new ArrayList<String>());
    }

    /** As {@link #noLogoServer(Context)}, and the URLs Glide was asked for are added to asked. */
    static void noLogoServer(Context context, List<String> asked) {
        Glide.get(context).register(GlideUrl.class, InputStream.class, new ModelLoaderFactory<GlideUrl, InputStream>() {
            @Override
            public ModelLoader<GlideUrl, InputStream> build(Context c, GenericLoaderFactory factories) {
                return (url, width, height) -> {
                    asked.add(url.toStringUrl());
                    return null;
                };
            }

            @Override
            public void teardown() {
            }
        });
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

    /** The intent the launcher sends: MAIN/LAUNCHER, resolved to the one activity that answers it. */
    static Intent launcher() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(1, found.size());
        return launch.setComponent(new ComponentName(app, found.get(0).activityInfo.name))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Builds the intent's activity as Android would, then each activity it starts, until one stays;
     * returns that one. One that finishes in onCreate goes no further; the last activity started
     * covers the one before it. Fails when the screens keep starting one another.
     */
    static Activity showStarted(Intent intent) throws Exception {
        Activity shown = null;
        Intent next = intent;
        for (int hop = 0; next != null; hop++) {
            assertTrue("no screen stays", hop < 10);
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("Started: " + type.getName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).create();
            if (!controller.get().isFinishing()) {
                controller.start().postCreate(null).resume().visible();
                shown = controller.get();
            }
            ShadowLooper.idleMainLooper();
            next = null;
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                next = started;
            }
        }
        return shown;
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
