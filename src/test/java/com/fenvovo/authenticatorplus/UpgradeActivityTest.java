/*
 * Builds UpgradeActivity, taps its buttons and reads the intents it starts. tap() builds a fresh
 * activity for each call and requires the tapped button to finish it. The second test reaches the
 * screen through the launcher path with an unofficial installer set. It then follows the contact
 * button into FeedbackActivity and reads back the pending feedback stored in "myAppPrefs".
 */
package com.fenvovo.authenticatorplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Spinner;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screen a pirated install gets (StartupActivity's installer gate): store links and the contact form. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        AppTestState.reset();
        context = RuntimeEnvironment.getApplication(); // a fresh install: nothing unlocked
    }

    private Intent tap(int id) {
        // A new activity per tap, so one button's finish does not affect the next button.
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        AppTestState.tap(upgrade.findViewById(id));
        assertTrue(upgrade.isFinishing());
        return shadowOf(upgrade).getNextStartedActivity();
    }

    @Test
    public void buyingOpensTheStorePage() {
        // Each store button opens a store link whose data holds the app's package name.
        assertEquals("market://details?id=com.fenvovo.authenticatorplus", tap(R.id.upgrade_buy_play).getDataString());
        assertEquals("amzn://apps/android/?p=com.fenvovo.authenticatorplus", tap(R.id.upgrade_buy_amazon).getDataString());
    }

    @Test
    public void aFreshInstallFromThatStoreKeepsTheUpgradeScreenAndItsContactForm() throws Exception {
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), "cm.aptoide.pt");
        // Unlike the startup gate test, this screen is the one that stays shown at the end of the
        // launcher path.
        Activity upgrade = AppTestState.showStarted(AppTestState.launcher());
        assertEquals(UpgradeActivity.class, upgrade.getClass());
        // It is not finishing, so it stays on screen.
        assertFalse(upgrade.isFinishing());

        AppTestState.tap(upgrade.findViewById(R.id.upgrade_contact));
        Activity shown = AppTestState.showStarted(shadowOf(upgrade).getNextStartedActivity());
        assertEquals(FeedbackActivity.class, shown.getClass());
        FeedbackActivity feedback = (FeedbackActivity) shown;
        Spinner category = feedback.findViewById(R.id.feedback_category);
        // The category is fixed to "Unlicensed App" and the spinner is disabled, so it cannot be
        // changed.
        assertEquals("Unlicensed App", category.getSelectedItem());
        assertFalse(category.isEnabled());
        ((EditText) feedback.findViewById(R.id.feedback_email)).setText("bob@example.org");
        ((EditText) feedback.findViewById(R.id.feedback_message)).setText("Where do I buy it?");
        // Sends through FeedbackActivityTest's helper, which stores the message as pending.
        FeedbackActivityTest.send(feedback);
        SharedPreferences prefs = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
        assertEquals("Unlicensed App", prefs.getString("PENDING_FEEDBACK_TYPE1", null));
        // The stored message ends with the typed text, a blank line and the installer package.
        assertTrue(prefs.getString("PENDING_FEEDBACK_MESSAGE1", null).endsWith("Where do I buy it?\n\nInstaller : cm.aptoide.pt"));
    }
}
