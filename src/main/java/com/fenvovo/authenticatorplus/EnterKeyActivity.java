/*
 * Takes a label, a Base32 secret and a code type from the form. On save it checks them, adds the
 * account to the current category and returns to the main screen. The decoded key only validates
 * the secret: what is stored is the trimmed text as typed, with any spaces, hyphens or lowercase
 * letters it holds.
 */
package com.fenvovo.authenticatorplus;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.fenvovo.authenticatorplus.activity.ThemedActivity;

/**
 * Manual entry of an account: a label, a Base32 secret, and time-based or counter-based codes.
 */
public class EnterKeyActivity extends ThemedActivity {

    private EditText labelField;
    private EditText secretField;
    private RadioButton counterBased;

    @Override
    protected int getLayoutResId() {
        return R.layout.enter_key;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        labelField = (EditText) findViewById(R.id.enter_key_label);
        secretField = (EditText) findViewById(R.id.enter_key_secret);
        counterBased = (RadioButton) findViewById(R.id.enter_key_counter_based);
        findViewById(R.id.enter_key_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /** Saves the account and returns to the main screen; an empty label or a key that does not decode saves nothing. */
    void save() {
        String label = labelField.getText().toString().trim();
        String secret = secretField.getText().toString().trim();
        if (label.isEmpty()) {
            labelField.setError(getString(R.string.enter_key_label_empty));
            return;
        }
        byte[] key;
        try {
            key = Base32.decode(secret);
        } catch (Base32.DecodingException e) {
            key = null;
        }
        // A key that decodes to zero bytes is refused like a failed decode, e.g. an empty field,
        // "==", or a lone "A" that holds too few bits for a byte.
        if (key == null || key.length == 0) {
            secretField.setError(getString(R.string.enter_key_invalid_secret));
            return;
        }
        Pair<String, String> parsed = AccountDb.parseIssuerFromLabel(label);
        // The checked radio button picks HOTP, otherwise TOTP. The issuer is the first part of the
        // parsed label when it parses, else null, and the label is passed both second and last.
        AuthenticatorActivity.addAccountToCurrentCategory(this, label, secret, null,
                counterBased.isChecked() ? AccountDb.AccountType.HOTP : AccountDb.AccountType.TOTP,
                AccountDb.DEFAULT_COUNTER, parsed == null ? null : parsed.first, label);
        Intent i = new Intent(this, AuthenticatorActivity.class);
        // CLEAR_TOP returns to an AuthenticatorActivity already in the task and drops the screens
        // above it, instead of stacking a new one on top of this form.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }
}
