/*
 * Opens WearActivity under Robolectric and checks what the account screen shows. It covers codes
 * with a reachable phone, hidden codes without one, and a "/settings" message turning show-always
 * on for the open screen. It also covers the error text and its tap, which starts a
 * ConfirmationActivity and writes a message into the phone's inbox folder. Each test waits with
 * waitFor because the screen loads and updates asynchronously.
 */
package com.fenvovo.authenticatorplus;

import static com.fenvovo.authenticatorplus.WearTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.wearable.activity.ConfirmationActivity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataMapRequest;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

/** The watch's account-code screen. */
@RunWith(RobolectricTestRunner.class)
public class WearActivityTest {

    @Before
    public void setUp() {
        // Clears shared state left by an earlier test, such as pushed accounts, settings and inbox
        // files.
        reset();
    }

    @After
    public void tearDown() {
        closeAll();
    }

    @Test
    public void showsTheCodesOfThePushedAccountsWhilePhoneIsReachable() throws Exception {
        phoneReachable();
        pushAccounts(account("a1", "Alpha", RFC_SECRET), account("b2", "Beta", OTHER_SECRET));
        final WearActivity activity = open(null).get();
        // The wait needs a non-empty code, because a card's code starts as "" until the first step
        // is reported.
        waitFor(() -> shownCard(activity) != null && text(shownCard(activity), R.id.card_code).length() > 0);

        View card = shownCard(activity);
        assertEquals("Alpha", text(card, R.id.card_issuer));
        assertEquals(RFC_CODE, text(card, R.id.card_code));
        assertEquals(View.VISIBLE, card.findViewById(R.id.card_ring).getVisibility());
        // The loading spinner must be gone once the cards are up.
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void hidesTheCodesWithoutPhoneAndShowAlways() throws Exception {
        pushAccounts(account("a1", "Alpha", RFC_SECRET));
        final WearActivity activity = open(null).get();
        waitFor(() -> shownCard(activity) != null && text(shownCard(activity), R.id.card_code).length() > 0);

        // Without a reachable phone and with show-always unset, the code reads XXXXXX and the ring
        // is made INVISIBLE.
        assertEquals("XXXXXX", text(shownCard(activity), R.id.card_code));
        assertEquals(View.INVISIBLE, shownCard(activity).findViewById(R.id.card_ring).getVisibility());
    }

    @Test
    public void showAlwaysFromThePhoneShowsTheCodesOnTheOpenScreen() throws Exception {
        pushAccounts(account("a1", "Alpha", RFC_SECRET));
        final WearActivity activity = open(null).get();
        waitFor(() -> shownCard(activity) != null && text(shownCard(activity), R.id.card_code).length() > 0);
        assertEquals("XXXXXX", text(shownCard(activity), R.id.card_code));

        // The phone's "/settings" message, as the data layer hands it to the open screen.
        PutDataMapRequest settings = PutDataMapRequest.create("/settings");
        settings.getDataMap().putBoolean("SETTINGS_SHOW_ALWAYS_KEY", true);
        final byte[] data = settings.asPutDataRequest().getData();
        activity.onMessageReceived(new MessageEvent() {
            @Override
            public String getPath() {
                return "/settings";
            }

            @Override
            public byte[] getData() {
                return data;
            }
        });
        // The update reaches the card asynchronously, so the test waits for the real code rather
        // than asserting at once.
        waitFor(() -> RFC_CODE.equals(text(shownCard(activity), R.id.card_code)));
        assertEquals(View.VISIBLE, shownCard(activity).findViewById(R.id.card_ring).getVisibility());
    }

    @Test
    public void withoutSyncedAccountsTheErrorTextOpensTheAppOnThePhone() throws Exception {
        phoneReachable();
        ActivityController<WearActivity> controller = open(null);
        final WearActivity activity = controller.get();
        final TextView error = activity.findViewById(R.id.error_message);
        waitFor(() -> error.isShown());
        assertEquals(activity.getString(R.string.open_mobile_sync), error.getText().toString());

        error.performClick();
        // peekNextStartedActivity does not consume the intent, so getNextStartedActivity below
        // still finds it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent confirmation = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfirmationActivity.class.getName(), confirmation.getComponent().getClassName());
        assertEquals(ConfirmationActivity.OPEN_ON_PHONE_ANIMATION, confirmation.getIntExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, 0));
        assertEquals("Succeeded!", confirmation.getStringExtra(ConfirmationActivity.EXTRA_MESSAGE));
        File[] toPhone = new File(DIR, "inbox/phone").listFiles();
        assertEquals(1, toPhone.length);
        // The file is read as ISO-8859-1, which maps every byte to a char, so binary framing
        // cannot break the search for the path.
        assertTrue(new String(Files.readAllBytes(toPhone[0].toPath()), "ISO-8859-1").contains("/open_mobile_app"));

        // Back from the confirmation, a second tap reaches the phone again.
        controller.pause().resume();
        error.performClick();
        // After pause and resume, a second tap must write a second message, making two files in
        // the phone's inbox.
        waitFor(() -> new File(DIR, "inbox/phone").listFiles().length == 2);
    }

    @Test
    public void anEmptyListSaysSoAndWithoutPhoneTheTapFails() throws Exception {
        // Pushing no accounts differs from never syncing: the error text reads
        // open_mobile_no_accounts instead of open_mobile_sync.
        pushAccounts();
        final WearActivity activity = open(null).get();
        final TextView error = activity.findViewById(R.id.error_message);
        waitFor(() -> error.isShown());
        assertEquals(activity.getString(R.string.open_mobile_no_accounts), error.getText().toString());

        error.performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent confirmation = shadowOf(activity).getNextStartedActivity();
        // With no phoneReachable(), the tap must end in the failure animation and the
        // not-connected message.
        assertEquals(ConfirmationActivity.FAILURE_ANIMATION, confirmation.getIntExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, 0));
        assertEquals("Mobile not connected.", confirmation.getStringExtra(ConfirmationActivity.EXTRA_MESSAGE));
    }
}
