/*
 * Checks both export forms against four accounts added in setUp: a TOTP account with an issuer, an
 * HOTP account with counter 7, a BNET account with a hex secret and a serial, and a SECURID
 * account. buildOtpUrlList yields one otpauth line per exported account. The page tested is the
 * template bytes from loadTemplate followed by the rows and script from buildHtmlPage.
 */
package com.fenvovo.authenticatorplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenvovo.authenticatorplus.ui.DateTimeUtils;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The HTML export page and the otpauth URL list. */
@RunWith(RobolectricTestRunner.class)
public class AccountExporterTest {

    private Context context;
    private AccountExporter exporter;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Preferences.setDbCreated(context, true);
        AccountDb db = new AccountDb(context, "pw");
        String ts = DateTimeUtils.currentTimestamp();
        db.addAccountFull("Google:alice@example.com", "JBFHX9CSUMMI2IFV", null, AccountDb.AccountType.TOTP, 0, null, ts,
                "Google", "Google:alice@example.com", "All Accounts");
        db.addAccountFull("bob", "GEZDGNBVGY3TQOJQ", null, AccountDb.AccountType.HOTP, 7, null, ts, null, "bob", "All Accounts");
        db.addAccountFull("gamer", "3132333435363738393031323334353637383930", null, AccountDb.AccountType.BNET, 0, null, ts,
                "Battle.net", "EU-1234-5678-9012", "All Accounts");
        db.addAccountFull("token", "x", null, AccountDb.AccountType.SECURID, 0, null, ts, null, "token", "All Accounts");
        // getAccountSummaries(false) feeds the exporter a snapshot taken after all four inserts.
        exporter = new AccountExporter(db.getAccountSummaries(false));
    }

    @Test
    public void listsOtpauthUrls() {
        String[] lines = exporter.buildOtpUrlList().split("\n");
        // Three lines for four accounts: the SECURID account is left out of the list.
        assertEquals(3, lines.length);
        // In the list the @ is percent-encoded and a digits parameter is added; the HTML links
        // below keep the @ and carry no digits.
        assertEquals("otpauth://totp/Google:alice%40example.com?secret=JBFHX9CSUMMI2IFV&issuer=Google&digits=6", lines[0]);
        assertEquals("otpauth://hotp/bob?secret=GEZDGNBVGY3TQOJQ&counter=7&digits=6", lines[1]);
        // The BNET entry becomes a TOTP URL labelled BattleNet:gamer with 8 digits and its serial
        // with the dashes dropped; its secret appears in the form spelled here.
        assertEquals("otpauth://totp/BattleNet:gamer?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ&issuer=BattleNet&digits=8"
                + "&serial=EU123456789012", lines[2]);
    }

    @Test
    public void buildsTheHtmlPage() {
        String page = new String(exporter.loadTemplate(context), StandardCharsets.UTF_8) + exporter.buildHtmlPage(context);
        assertTrue(page.startsWith("<!DOCTYPE html>"));
        // Rows alternate the even and odd classes, and each QR cell id, qr0 then qr1, pairs with a
        // qr() call of the same URL in the script.
        assertTrue(page.contains("<tr class=\"tablestyleeven\"><td><a href=\"otpauth://totp/Google:alice@example.com?secret=JBFHX9CSUMMI2IFV&issuer=Google\">Google - alice@example.com</a></td><td class=\"qr\" id=\"qr0\"></td></tr>"));
        assertTrue(page.contains("<tr class=\"tablestyleodd\"><td><a href=\"otpauth://hotp/bob?secret=GEZDGNBVGY3TQOJQ&counter=7\">bob</a></td><td class=\"qr\" id=\"qr1\"></td></tr>"));
        assertTrue(page.contains("qr(\"qr0\", \"otpauth://totp/Google:alice@example.com?secret=JBFHX9CSUMMI2IFV&issuer=Google\");"));
        assertTrue(page.contains("qr(\"qr1\", \"otpauth://hotp/bob?secret=GEZDGNBVGY3TQOJQ&counter=7\");"));
        // The BNET row shows its serial as plain text rather than a link.
        assertTrue(page.contains("<tr class=\"tablestyleeven\"><td>gamer</td><td>Battle.net serial: EU-1234-5678-9012"));
        // The script with the qr() calls must come after the table's end, and the page must close
        // the body and html.
        assertTrue(page.indexOf("<script>\nqr(") > page.indexOf("</table>"));
        assertTrue(page.endsWith("</body>\n</html>\n"));
    }
}
