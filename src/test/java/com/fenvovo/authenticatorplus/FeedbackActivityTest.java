/*
 * Drives FeedbackActivity under Robolectric and checks what enables its send button and what a
 * sent report carries. Each test starts from a reset app state holding one TOTP account whose
 * issuer is "Example", so the service spinner has an account to offer. open runs the activity
 * through its full setup, view and select read and change the form, and send taps the button,
 * waits for the screen to finish, then returns the extras of the sync request made for the sync
 * account. send is static and takes the activity as a parameter, so it does not rely on the
 * feedback field.
 */
package com.fenvovo.authenticatorplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.fenvovo.authenticatorplus.sync.GenericAccountService;
import com.fenvovo.authenticatorplus.ui.DateTimeUtils;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The feedback form, licensed (opened with no extras) and unlicensed (from the upgrade screen). */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    /**
     * The Robolectric application, used to open the database, build intents and read strings and
     * preferences.
     */
    private Context context;
    /**
     * Set at the start of each test; view and select read it, so they must not be called before
     * open has filled it.
     */
    private FeedbackActivity feedback;

    @Before
    public void setUp() throws Exception {
        AppTestState.reset();
        context = RuntimeEnvironment.getApplication();
        // The issuer "Example" is what the logo test later finds at position 1 of the service
        // spinner.
        AppTestState.openDatabase(context).addAccountFull("alice@example.org", "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", null,
                AccountDb.AccountType.TOTP, 0, null, DateTimeUtils.currentTimestamp(), "Example", "alice", "All Accounts");
        AppTestState.noLogoServer(context);
    }

    /**
     * setup() runs create, start, resume and makes the activity visible, so views exist and their
     * listeners are attached before a test touches them.
     */
    static FeedbackActivity open(Intent intent) {
        return Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
    }

    /**
     * The generic return lets callers assign straight to Spinner or EditText; a view of another
     * kind fails with ClassCastException at that assignment.
     */
    private <T extends View> T view(int id) {
        return feedback.findViewById(id);
    }

    private void select(int spinner, int position) {
        ((Spinner) view(spinner)).setSelection(position);
        // setSelection delivers its item-selected callback through the main looper; idling runs it
        // so visibility and the button state are updated before the next assertion.
        ShadowLooper.idleMainLooper();
    }

    /** Sends the form and waits for the screen to close; returns the report as the sync request carries it. */
    static Bundle send(FeedbackActivity feedback) throws Exception {
        AppTestState.tap(feedback.findViewById(R.id.feedback_button));
        // The tap only starts the submission, so the helper waits until the activity has called
        // finish before reading the results.
        AppTestState.await(feedback::isFinishing);
        assertEquals(feedback.getString(R.string.feedback_thanks), ShadowToast.getTextOfLatestToast());
        // ShadowContentResolver keeps the last sync request per account and authority; syncExtras
        // is the Bundle that request carried.
        Bundle request = ShadowContentResolver.getStatus(GenericAccountService.getAccount("com.fenvovo.authenticatorplus.sync"),
                "com.fenvovo.authenticatorplus.sync").syncExtras;
        // The FEEDBACK_SUBMIT flag tells this request apart from other sync requests on the same
        // account.
        assertTrue(request.getBoolean("FEEDBACK_SUBMIT"));
        return request;
    }

    @Test
    public void logoRequestForOneOfTheAccountsIsRecorded() throws Exception {
        feedback = open(new Intent(context, FeedbackActivity.class));
        assertEquals(View.VISIBLE, view(R.id.feedback_bug_type).getVisibility());
        // Category position 1 is the logo request: choosing it hides the bug-type spinner and
        // shows the service spinner instead.
        select(R.id.feedback_category, 1);
        assertEquals(View.GONE, view(R.id.feedback_bug_type).getVisibility());
        Spinner service = view(R.id.feedback_service);
        assertEquals(View.VISIBLE, service.getVisibility());
        // Spinner items are pairs whose first element is the service name shown.
        assertEquals("Example", ((Pair<?, ?>) service.getItemAtPosition(1)).first);

        EditText email = view(R.id.feedback_email);
        email.requestFocus();
        email.setText("alice@");
        // Moving focus away from the email field is what makes the form check the half-typed
        // address and set its error.
        view(R.id.feedback_message).requestFocus();
        assertEquals(context.getString(R.string.feedback_no_email_warning), email.getError().toString());
        email.setText("alice@example.org");
        // A valid address alone does not enable sending; a service must be chosen as well.
        assertFalse(view(R.id.feedback_button).isEnabled());
        select(R.id.feedback_service, 1);
        assertTrue(view(R.id.feedback_button).isEnabled());

        Bundle request = send(feedback);
        // The chosen service is written at the head of the message text.
        assertTrue(request.getString("FEEDBACK_MESSAGE").startsWith("Service : Example"));
        SharedPreferences prefs = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
        // Besides the sync request, the email and report type are saved under keys ending in 1 in
        // the "myAppPrefs" file.
        assertEquals("alice@example.org", prefs.getString("PENDING_FEEDBACK_EMAIL1", null));
        assertEquals("Request a service logo", prefs.getString("PENDING_FEEDBACK_TYPE1", null));
    }

    @Test
    public void problemReportNeedsAKindAndTenCharacters() {
        feedback = open(new Intent(context, FeedbackActivity.class));
        ((EditText) view(R.id.feedback_email)).setText("alice@example.org");
        ((EditText) view(R.id.feedback_message)).setText("It fails.");
        // "It fails." has 9 characters, one short of the ten required, so picking a kind at
        // position 3 still leaves the button off; "It fails often." passes.
        select(R.id.feedback_bug_type, 3);
        assertFalse(view(R.id.feedback_button).isEnabled());
        ((EditText) view(R.id.feedback_message)).setText("It fails often.");
        assertTrue(view(R.id.feedback_button).isEnabled());
        // Position 0 of the bug-type spinner counts as no kind chosen, so the button turns off
        // again.
        select(R.id.feedback_bug_type, 0);
        assertFalse(view(R.id.feedback_button).isEnabled());
        ((EditText) view(R.id.feedback_email)).setText("alice");
        select(R.id.feedback_bug_type, 3);
        assertFalse(view(R.id.feedback_button).isEnabled());
    }
}
