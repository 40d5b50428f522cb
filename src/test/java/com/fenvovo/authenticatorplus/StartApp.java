package com.fenvovo.authenticatorplus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.fenvovo.authenticatorplus.wizardpager.WelcomeWizardActvity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the phone app as Android does: the Application named in the manifest (created by
 * Robolectric), then the activity that answers the MAIN/LAUNCHER intent, then each activity it
 * starts, until one stays. Prints that activity and the texts it shows. On a fresh install that is
 * the welcome wizard. Run: bash build-tools/start.sh
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void startsTheAppAsTheLauncherDoes() throws Exception {
        android.security.keystore.stub.AndroidKeyStoreStandIn.install();
        AppTestState.reset(); // run in the whole suite, earlier tests leave the app's statics set
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(1, found.size());
        launch.setComponent(new ComponentName(app, found.get(0).activityInfo.name))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Each started activity is built as Android would: one that finishes in onCreate goes no
        // further; the last activity started covers the one before it.
        Activity shown = null;
        Intent next = launch;
        for (int hop = 0; next != null && hop < 10; hop++) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("Started: " + type.getName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).create();
            if (!controller.get().isFinishing()) {
                controller.start().postCreate(null).resume().visible();
                shown = controller.get();
            }
            ShadowLooper.idleMainLooper();
            next = null;
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                next = started;
            }
        }

        System.out.println("Shows: " + shown.getClass().getName());
        for (String text : AppTestState.shownTexts(shown.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        assertEquals(WelcomeWizardActvity.class, shown.getClass());
    }
}
