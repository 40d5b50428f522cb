/*
 * Checks the OTP generator that DefaultOtpListener builds for each account type, reading accounts
 * from an AccountDb opened with the password "pw". setUp marks the database as created before
 * opening it and sets a TimeCorrection so the corrected clock reads 45 s after the epoch. add
 * stores an account and returns the uid of the last account getAllAccounts lists, taken to be the
 * one just added. Each test passes that uid to generateOtp and compares the code, or expects
 * OtpException for bad input.
 */
package com.fenvovo.authenticatorplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.fenvovo.authenticatorplus.ui.DateTimeUtils;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Codes through DefaultOtpListener / OtpGenerator. The secret is RFC 4226's
 * "12345678901234567890" (Base32 for TOTP/HOTP, hex for Battle.net); clocks are moved to 45 s
 * after the epoch, i.e. step 1 of 30 s, so the expected codes are the RFCs' values.
 */
@RunWith(RobolectricTestRunner.class)
public class OtpCodesTest {

    private static final String BASE32_SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
    private static final String HEX_SECRET = "3132333435363738393031323334353637383930";

    private Context context;
    private AccountDb db;
    private OtpProvider provider;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The database is flagged as created before the AccountDb is constructed.
        Preferences.setDbCreated(context, true);
        db = new AccountDb(context, "pw");
        TimeCorrection correction = new TimeCorrection(context);
        // The corrected time is now + (45000 − now) = 45000 ms, whatever the real clock says.
        correction.setCorrectionMillis(45000L - System.currentTimeMillis());
        provider = new DefaultOtpListener().createOtpGenerator(db, correction);
    }

    private String add(String name, String secret, AccountDb.AccountType type) {
        // HOTP accounts start from DEFAULT_COUNTER; the other types pass it too but do not advance
        // it.
        db.addAccount(name, secret, null, type, AccountDb.DEFAULT_COUNTER, DateTimeUtils.currentTimestamp(), null, null);
        ArrayList<AccountDb.AccountItem> items = new ArrayList<>();
        db.getAllAccounts(items);
        return items.get(items.size() - 1).uid;
    }

    @Test
    public void totpUsesTheCorrectedClock() throws Exception {
        String uid = add("totp", BASE32_SECRET, AccountDb.AccountType.TOTP);
        // TOTP at step 1 gives the code listed for counter 1 in the HOTP vectors.
        assertEquals("287082", provider.generateOtp(uid));
    }

    @Test
    public void hotpAdvancesTheCounterFirst() throws Exception {
        String uid = add("hotp", BASE32_SECRET, AccountDb.AccountType.HOTP);
        // The first code is counter 1's, so the stored counter is advanced before a code is made;
        // after two calls it is 2.
        assertEquals("287082", provider.generateOtp(uid));
        assertEquals("359152", provider.generateOtp(uid));
        assertEquals(Integer.valueOf(2), db.getCounterByUid(uid));
    }

    @Test
    public void battleNetGivesEightDigitsWithTheStoredOffset() throws Exception {
        // Battle.net time comes from its own offset in Preferences, not from the TimeCorrection,
        // so it is set to the same 45 s; at step 1 it gives eight digits.
        Preferences.setBattlenetTimeOffset(AuthenticatorApplication.getAppContext(), 45000L - System.currentTimeMillis());
        String uid = add("bnet", HEX_SECRET, AccountDb.AccountType.BNET);
        assertEquals("94287082", provider.generateOtp(uid));
    }

    @Test
    public void securIdGivesNothingAndBadInputThrows() throws Exception {
        // A SECURID account yields an empty string rather than an exception.
        assertEquals("", provider.generateOtp(add("securid", "x", AccountDb.AccountType.SECURID)));
        try {
            // A null uid is reported as OtpException.
            provider.generateOtp(null);
            fail();
        } catch (OtpException expected) {
        }
        try {
            // The invalid secret is accepted when stored; the failure comes only when a code is
            // generated.
            provider.generateOtp(add("broken", "not base32!", AccountDb.AccountType.TOTP));
            fail();
        } catch (OtpException expected) {
        }
    }
}
