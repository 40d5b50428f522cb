/*
 * Drives the About screen in Robolectric through one scenario. It checks the version and credit
 * texts, taps each link and share control and reads back the intents the activity started in
 * order, then taps the two cards alternately until the hidden reaction appears. Shared test state
 * is reset and the database flagged as created, with credentials set, before the activity is
 * built.
 */
package com.fenvovo.authenticatorplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.widget.TextView;

import com.fenvovo.authenticatorplus.crypto.EncryptionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The About screen (AboutActivity.launch, settings key "About"). */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsTheTextsOpensTheLinksAndSpinsOnTheSeventhTap() throws Exception {
        AppTestState.reset();
        Context context = RuntimeEnvironment.getApplication();
        Preferences.setDbCreated(context, true);
        EncryptionHelper.setCredentials("1234", "master password");
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(about);

        // The version text must match this literal exactly, so it changes with each release.
        assertEquals("3.8.2", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        assertEquals(Html.fromHtml(context.getString(R.string.developed_by)).toString(),
                ((TextView) about.findViewById(R.id.developed_by)).getText().toString());
        // No browser with custom tabs here: the page opens in the plain browser.
        AppTestState.tap(about.findViewById(R.id.about_website));
        // Each tap queues one started intent and getNextStartedActivity pops them in order, so
        // every assertion has to follow its own tap.
        assertEquals(context.getString(R.string.about_www), shadow.getNextStartedActivity().getDataString());
        AppTestState.tap(about.findViewById(R.id.google_plus));
        assertEquals(context.getString(R.string.about_googleplus), shadow.getNextStartedActivity().getDataString());
        AppTestState.tap(about.findViewById(R.id.tweet));
        // The tweet control wraps its intent in a chooser, so only the action is compared.
        assertEquals(Intent.ACTION_CHOOSER, shadow.getNextStartedActivity().getAction());

        AppTestState.tap(about.findViewById(R.id.share));
        ShadowActivity.IntentForResult invite = shadow.getNextStartedActivityForResult();
        // The share tap starts an activity for result with request code 31340; feeding back
        // RESULT_OK with an empty intent runs the result path.
        assertEquals(31340, invite.requestCode);
        shadow.receiveResult(invite.intent, Activity.RESULT_OK, new Intent());

        // Six taps alternate card1, card2, card1 and so on, and must not yet show a toast; the
        // seventh, on card1, does.
        for (int i = 0; i < 6; i++) {
            AppTestState.tap(about.findViewById(i % 2 == 0 ? R.id.card1 : R.id.card2));
        }
        assertNull(ShadowToast.getLatestToast());
        AppTestState.tap(about.findViewById(R.id.card1));
        assertEquals("Yeah!!!", ShadowToast.getTextOfLatestToast());
    }
}
