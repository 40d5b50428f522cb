/*
 * Shows a check code for one account so its key can be verified. onCreate takes the account label
 * from the "user" extra and shows the HOTP counter only for HOTP accounts. It then computes a code
 * from the stored secret and shows either the code with an HTML-escaped message, or an error
 * string when decoding or the MAC fails. computeCode decodes the Base32 secret, keys an HMAC-SHA1
 * Mac with it and has HotpCalculator generate the code for counter 0. The result depends only on
 * the secret, never on the account's counter or the time.
 */
package com.fenvovo.authenticatorplus;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.fenvovo.authenticatorplus.activity.AccountStore;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CheckCodeActivity extends Activity {
    private TextView checkCodeText;
    private TextView codeValueText;
    private TextView counterText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.fenvovo.authenticatorplus.CheckCodeActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_code);
        codeValueText = (TextView) findViewById(R.id.code_value);
        checkCodeText = (TextView) findViewById(R.id.check_code);
        counterText = (TextView) findViewById(R.id.counter_value);
        // This label keys every account lookup below: type, counter and secret.
        String accountName = getIntent().getExtras().getString("user");
        AccountDb accountDb = AccountStore.getAccountDb();
        if (accountDb.getTypeForLabel(accountName) == AccountDb.AccountType.HOTP) {
            counterText.setText(accountDb.getCounterForLabel(accountName).toString());
            findViewById(R.id.counter_area).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.counter_area).setVisibility(View.GONE);
        }
        String message = null;
        String secretKey = accountDb.getSecretForLabel(accountName);
        String value = null;
        try {
            value = computeCode(secretKey);
        } catch (GeneralSecurityException e) {
            message = getString(R.string.general_security_exception);
        } catch (Base32.DecodingException e) {
            message = getString(R.string.decoding_exception);
        }
        // Only one outcome is shown: on error just the message, and code_area is made visible only
        // on success.
        if (message != null) {
            checkCodeText.setText(message);
        } else {
            Spanned span;
            codeValueText.setText(value);
            // The account name is HTML-encoded before it goes into the markup, so characters such
            // as < in the label appear literally instead of being parsed.
            span = Html.fromHtml(String.format(
                    getString(R.string.check_code), TextUtils.htmlEncode(accountName)));
            checkCodeText.setText(span);
            checkCodeText.setVisibility(View.VISIBLE);
            findViewById(R.id.code_area).setVisibility(View.VISIBLE);

        }
    }

    static String computeCode(String secret) throws Base32.DecodingException, InvalidKeyException, NoSuchAlgorithmException {
        byte[] key = Base32.decode(secret);
        Mac mac = Mac.getInstance("HMACSHA1");
        mac.init(new SecretKeySpec(key, ""));
        HotpCalculator calculator = new HotpCalculator(mac);
        // Counter 0 is fixed, so repeated visits show the same code for an unchanged secret.
        return calculator.generate(0L);

    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.fenvovo.authenticatorplus.CheckCodeActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.fenvovo.authenticatorplus.CheckCodeActivity");
        super.onStart();
    }
}
