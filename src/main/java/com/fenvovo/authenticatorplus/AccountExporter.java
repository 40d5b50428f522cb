/*
 * Turns a list of account summaries into two export formats: an HTML page and a newline-separated
 * list of otpauth URLs. buildHtmlPage fills string-resource row templates with unencoded URLs from
 * buildOtpUrl, and collects script fragments that are written after all rows. buildOtpUrlList uses
 * percent-encoded URLs from buildEncodedOtpUrl instead. SECURID entries are dropped from both
 * outputs, and BNET entries get their own row template or URL form. loadTemplate separately reads
 * a raw HTML template resource into bytes.
 */
package com.fenvovo.authenticatorplus;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import com.squareup.phrase.Phrase;
import timber.log.Timber;

public class AccountExporter {

    /**
     * Indexed by row parity: an even list index picks element 0 and an odd one picks 1, so rows
     * alternate between the two templates.
     */
    private final int[] rowTemplateIds = new int[]{R.string.html_row_even, R.string.html_row_odd};
    /**
     * Same parity indexing as rowTemplateIds, but passed as a style name into the BNET row
     * template.
     */
    private final String[] rowStyleNames = new String[]{"tablestyleeven", "tablestyleodd"};
    List<AccountDb.AccountSummary> entries;

    public AccountExporter(List<AccountDb.AccountSummary> entries) {
        this.entries = entries;
    }

    /**
     * Reads the raw template resource into a byte array and returns null if an IOException occurs.
     * The stream is closed in finally, and any error from close is ignored.
     */
    public byte[] loadTemplate(Context context) {
        byte[] bytes = null;
        InputStream stream = context.getResources().openRawResource(R.raw.template);
        try {

            // The array is sized from available() and then filled by a single read call.
            bytes = new byte[stream.available()];
            stream.read(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            bytes = null;
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
            }
        }
        return bytes;
    }

    /**
     * Walks the entries in list order, appending one HTML row per kept account and, for non-BNET
     * accounts, one script fragment to a separate builder. With entries [TOTP, SECURID, BNET],
     * rows are written for indices 0 and 2, and both use the even style, because parity comes from
     * the list index rather than from the number of rows written.
     */
    public String buildHtmlPage(Context context) {
        StringBuilder htmlBuilder = new StringBuilder();
        StringBuilder scriptBuilder = new StringBuilder();
        for (int i = 0; i < this.entries.size(); i++) {
            AccountDb.AccountSummary account = this.entries.get(i);
            if (account.type != AccountDb.AccountType.SECURID) {
                int idIndex = i % 2 == 0 ? 0 : 1;
                if (account.type != AccountDb.AccountType.BNET) {
                    String name = account.email;
                    if (AppUtils.isNotEmpty(account.issuer)) {
                        name = account.issuer + " - " + account.email;
                    }
                    String otpUrl = buildOtpUrl(account);

                    // The same list index i goes into both the row and its script fragment, so the
                    // two carry matching row_index values.
                    htmlBuilder.append(
                            Phrase.from(context, this.rowTemplateIds[idIndex]).put("title", name)
                                    .put("otpurl", otpUrl).put("row_index", i).format());
                    scriptBuilder.append(
                            Phrase.from(context, R.string.html_script_row).put("otpurl", otpUrl).put("row_index", i)
                                    .format());
                } else {
                    String name = account.email;
                    // An empty originalName becomes "" rather than being passed to the template.
                    String serial = AppUtils.isNotEmpty(account.originalName) ? account.originalName : "";
                    htmlBuilder.append(Phrase.from(context, R.string.html_battlenet).put("style", this.rowStyleNames[idIndex])
                            .put("name", name).put("serial", serial).put("secret", account.secret).format());
                }
            }
        }
        // Order matters: all rows come first, then the script start, the gathered fragments, the
        // script end and finally the document end.
        htmlBuilder.append(context.getResources().getString(R.string.html_script_start)).append(scriptBuilder)
                .append(context.getResources().getString(R.string.html_script_end)).append(context.getResources().getString(R.string.html_doc_end));
        return htmlBuilder.toString();
    }


    /**
     * Appends one encoded URL and a "\n" per non-SECURID entry, so a non-empty result ends with a
     * newline. An empty list, or one holding only SECURID entries, yields "".
     */
    public String buildOtpUrlList() {
        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < this.entries.size(); i++) {
            AccountDb.AccountSummary account = this.entries.get(i);
            if (account.type != AccountDb.AccountType.SECURID) {
                stringBuilder.append(buildEncodedOtpUrl(account));
                stringBuilder.append("\n");
            }
        }

        if (PinFormats.isDebug) {
            Timber.d("Output \n\n %s", stringBuilder.toString());
        }
        return stringBuilder.toString();
    }

    private String buildOtpUrl(AccountDb.AccountSummary account) {
        String url;
        if (AppUtils.isNotEmpty(account.issuer)) {
            if (account.type == AccountDb.AccountType.TOTP) {
                url = String.format(Locale.US, "otpauth://totp/%1$s:%2$s?secret=%3$s&issuer=%1$s", account.issuer, account.email, account.secret);
            } else {
                url = String.format(Locale.US, "otpauth://hotp/%1$s:%2$s?secret=%3$s&issuer=%1$s&counter=%4$s",
                        account.issuer, account.email, account.secret, Integer.valueOf(account.counter));
            }
        } else if (account.type == AccountDb.AccountType.TOTP) {
            url = String.format(Locale.US, "otpauth://totp/%1$s?secret=%2$s", account.email, account.secret);
        } else {
            url = String.format(Locale.US, "otpauth://hotp/%1$s?secret=%2$s&counter=%3$s", account.email, account.secret, Integer.valueOf(account.counter));
        }
        return url;
    }

    /**
     * Follows the same branches as buildOtpUrl, but encodes the issuer and email and adds
     * digits=6. BNET accounts instead get an 8-digit TOTP URL with a Base32 secret and a serial.
     */
    private String buildEncodedOtpUrl(AccountDb.AccountSummary account) {
        String url;
        // If UTF-8 encoding throws, the raw email is kept as the fallback.
        String encodedEmail = account.email;
        // Percent-encoded (a space as %20), as the label and the issuer parameter are read back.
        String encodedIssuer = Uri.encode(account.issuer);
        try {
            // URLEncoder applies form encoding, which turns a space into "+"; this differs from
            // Uri.encode, which is used for the issuer.
            encodedEmail = URLEncoder.encode(account.email, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (account.type != AccountDb.AccountType.BNET) {
            if (AppUtils.isNotEmpty(account.issuer)) {
                if (account.type == AccountDb.AccountType.TOTP) {
                    url = String.format(Locale.US, "otpauth://totp/%1$s:%2$s?secret=%3$s&issuer=%1$s&digits=6", encodedIssuer, encodedEmail, account.secret);
                } else {
                    url = String.format(Locale.US, "otpauth://hotp/%1$s:%2$s?secret=%3$s&issuer=%1$s&counter=%4$s&digits=6",
                            encodedIssuer, encodedEmail, account.secret, Integer.valueOf(account.counter));
                }
            } else if (account.type == AccountDb.AccountType.TOTP) {
                url = String.format(Locale.US, "otpauth://totp/%1$s?secret=%2$s&digits=6", encodedEmail, account.secret);
            } else {
                url = String.format(Locale.US, "otpauth://hotp/%1$s?secret=%2$s&counter=%3$s&digits=6", encodedEmail, account.secret, Integer.valueOf(account.counter));
            }
        } else {
            // BNET secrets are stored as hex. For example, 40 hex characters become 20 bytes,
            // which become 32 Base32 characters.
            String secret32 = Base32.encode(TimeSync.hexToBytes(account.secret));
            // Dashes are stripped from the serial, and a missing originalName gives an empty
            // serial parameter.
            String serial = AppUtils.isNotEmpty(account.originalName) ? account.originalName.replace("-", "") : "";
            url = String.format(Locale.US, "otpauth://totp/%1$s:%2$s?secret=%3$s&issuer=%1$s&digits=8&serial=%4$s", "BattleNet", encodedEmail, secret32, serial);
        }
        return url;
    }

}
