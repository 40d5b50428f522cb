package com.fenvovo.authenticatorplus;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import com.fenvovo.authenticatorplus.wizardpager.WelcomeWizardActvity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

        Activity shown = AppTestState.showStarted(AppTestState.launcher());
        System.out.println("Shows: " + shown.getClass().getName());
        for (String text : AppTestState.shownTexts(shown.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        assertEquals(WelcomeWizardActvity.class, shown.getClass());
    }
}
