/*
 * Opens the check-code activity under Robolectric for a stored account and reads its views. setUp
 * stores two accounts before each test, and open passes the label as the "user" extra. A readable
 * HOTP account must show its code, counter and label. An account whose secret cannot be decoded
 * must show the decoding message instead and hide the code area.
 */
package com.fenvovo.authenticatorplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.fenvovo.authenticatorplus.ui.DateTimeUtils;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The check code (HOTP at counter 0) of the account named by the "user" extra. */
@RunWith(RobolectricTestRunner.class)
public class CheckCodeActivityTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AccountDb db = AppTestState.openDatabase(context);
        // The HOTP account is stored with counter 5. The counter view must show that 5, while the
        // expected code stays fixed at the value asserted in showsTheCheckCode.
        db.addAccountFull("alice", "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", null, AccountDb.AccountType.HOTP, 5, null,
                DateTimeUtils.currentTimestamp(), null, "alice", "All Accounts");
        // Its secret holds characters outside the Base32 alphabet, so the activity cannot derive a
        // code for this label.
        db.addAccountFull("broken", "not base32!", null, AccountDb.AccountType.TOTP, 0, null,
                DateTimeUtils.currentTimestamp(), null, "broken", "All Accounts");
    }

    private CheckCodeActivity open(String label) {
        Intent intent = new Intent(context, CheckCodeActivity.class).putExtra("user", label);
        // setup() takes the activity through create, start and resume, so its views are filled in
        // before a test reads them.
        return Robolectric.buildActivity(CheckCodeActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheCheckCode() {
        CheckCodeActivity activity = open("alice");
        assertEquals("755224", ((TextView) activity.findViewById(R.id.code_value)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.code_area).getVisibility());
        assertEquals("5", ((TextView) activity.findViewById(R.id.counter_value)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.check_code)).getText().toString().contains("alice"));
    }

    @Test
    public void showsWhyThereIsNoCode() {
        CheckCodeActivity activity = open("broken");
        assertEquals(context.getString(R.string.decoding_exception),
                ((TextView) activity.findViewById(R.id.check_code)).getText().toString());
        // GONE, not just INVISIBLE: the code area takes no space when there is nothing to show.
        assertEquals(View.GONE, activity.findViewById(R.id.code_area).getVisibility());
    }
}
