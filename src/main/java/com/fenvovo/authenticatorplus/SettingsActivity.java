/*
 * Builds the settings from xml/settings, loads the dark-theme and time-correction values from
 * their stores, and listens for changes to five keys. Clicks on action keys start the matching
 * screens or dialogs. Value changes are written by onPreferenceChange, and the new PIN from the
 * PIN screen comes back through onActivityResult, which stores the master password again under it.
 */
package com.fenvovo.authenticatorplus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.fenvovo.authenticatorplus.activity.AccountStore;
import com.fenvovo.authenticatorplus.activity.PreferenceBaseActivity;
import com.fenvovo.authenticatorplus.crypto.EncryptionHelper;
import com.fenvovo.authenticatorplus.finger.FingerprintAuthHelper;
import com.fenvovo.authenticatorplus.finger.FingerprintException;
import com.fenvovo.authenticatorplus.sync.SyncHelper;
import com.fenvovo.authenticatorplus.ui.PreferenceIconSetter;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

/**
 * The settings screen (xml/settings): each key opens the existing screen or calls the existing
 * setter for it.
 */
public class SettingsActivity extends PreferenceBaseActivity implements Preference.OnPreferenceChangeListener {

    /**
     * Tags the PIN screen's request so that onActivityResult acts only on that result.
     */
    private static final int REQUEST_PIN_SETUP = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        PreferenceIconSetter.INSTANCE.setPreferenceIcons(getPreferenceManager());
        ((CheckBoxPreference) findPreference("dark_theme")).setChecked(Preferences.isDarkTheme());
        ((ListPreference) findPreference("time_correction")).setValue(String.valueOf(new TimeCorrection(this).getCorrectionMillis()));
        // Only these keys reach onPreferenceChange. Each must exist in xml/settings, or
        // findPreference returns null and the loop throws.
        for (String key : new String[]{"dark_theme", "pin_format", getString(R.string.settings_security_pin_timeout_key),
                "finger_print", "time_correction"}) {
            findPreference(key).setOnPreferenceChangeListener(this);
        }
    }

    /**
     * Returning true consumes the click; any key not listed falls through to super.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // personalize, security and others open their nested screens through super.
        switch (preference.getKey()) {
            case "cloud":
                startActivity(new Intent(this, CloudConnectActivity.class));
                return true;
            case "wear":
                startActivity(new Intent(this, WearSettingsActivity.class));
                return true;
            case "manage_categories":
                startActivity(new Intent(this, CategoryListActivity.class));
                return true;
            case "settings_backup_restore":
                export();
                return true;
            case "change_pin":
                // The PIN_SETUP extra asks the PIN screen for a new PIN, which comes back in the
                // PICKED_PIN extra.
                startActivityForResult(PinLock.createIntent(this).putExtra("PIN_SETUP", true), REQUEST_PIN_SETUP);
                return true;
            case "change_password":
                askNewPassword();
                return true;
            case "FAQ_key":
                FaqOpener.openSupportPage(this);
                return true;
            case "About":
                AboutActivity.launch(this);
                return true;
            case "rate_us":
                AnalyticsTracker.logRateApp(this, "settings");
                StoreLinks.openStorePageWithReferrer(this, -1, getPackageName(), StoreLinks.getInstallerStore(this), "settings");
                return true;
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (preference.getKey()) {
            case "dark_theme":
                Preferences.setDarkTheme((Boolean) newValue);
                return true;
            case "pin_format":
                Preferences.setPinFormat(Integer.parseInt((String) newValue));
                return true;
            case "finger_print":
                // Turning the setting off is always accepted. Turning it on holds only if
                // enrollFingerprint succeeds with EncryptionHelper.password, so otherwise the box
                // stays unchecked.
                return !((Boolean) newValue) || enrollFingerprint(EncryptionHelper.password);
            case "time_correction":
                new TimeCorrection(this).setCorrectionMillis(Long.parseLong((String) newValue));
                return true;
            // The PIN timeout is the only registered key without its own case. Any value other
            // than "always" must parse as a long, or parseLong throws.
            default:
                // The PIN timeout: "always" locks on every start, as Preferences.initPinSettings reads it.
                LockManager.INSTANCE.setLockTimeout("always".equals(newValue) ? 0L : Long.parseLong((String) newValue));
                return true;
        }
    }

    /**
     * Encrypts the PIN under a fingerprint key; false (the setting stays off) without a sensor, or
     * with the dialog that opens the security settings when no lock screen or fingerprint is set.
     */
    private boolean enrollFingerprint(String pin) {
        FingerprintAuthHelper helper = new FingerprintAuthHelper(this);
        // With no sensor it refuses quietly, before the lock-screen check that would open a
        // dialog.
        if (!helper.isFingerprintAvailable()) {
            return false;
        }
        if (!helper.canUseFingerprint()) {
            helper.showSecuritySettingsDialog();
            return false;
        }
        try {
            helper.encryptText(pin);
            return true;
        } catch (FingerprintException e) {
            Timber.e(e, "fingerprint setup");
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled PIN screen, or any other request code, changes nothing.
        if (requestCode == REQUEST_PIN_SETUP && resultCode == RESULT_OK) {
            String pin = data.getStringExtra("PICKED_PIN");
            // The master password is stored again under the new PIN, which from now on is typed.
            EncryptionHelper.encryptAndStore(this, EncryptionHelper.plainText, pin);
            Preferences.setGeneratedPin(this, "");
            // The PIN is cached only when RootDetector does not report the device as rooted.
            if (!RootDetector.isDeviceRooted()) {
                Preferences.setCachedPin(this, pin);
            }
            // With fingerprint unlock on, the new PIN is enrolled under the fingerprint key again.
            // The result is ignored, so the setting stays on even if enrollment fails.
            if (Preferences.isFingerprintEnabled()) {
                enrollFingerprint(pin);
            }
            AnalyticsTracker.logSettingChanged("PIN_LOCK");
        }
    }

    private void askNewPassword() {
        final EditText input = new EditText(this);
        // The password variation masks the typed characters.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setHint(R.string.settings_new_password_hint);
        new AlertDialog.Builder(this).setTitle(R.string.settings_change_password_title).setView(input)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The wizard's rule for a master password: at least 10 characters.
                        if (input.length() >= 10) {
                            // A shorter entry just closes the dialog, with no change and no
                            // message.
                            changePassword(input.getText().toString());
                        }
                    }
                }).show();
    }

    /**
     * Order matters here. The database password is changed first, then the new password is stored
     * encrypted under the current PIN, and only then is the file copied for the sync, so the
     * uploaded copy already carries the change. A failed copy shows backup_failure, but the local
     * change has already been made by then.
     */
    private void changePassword(String newPassword) {
        AccountDb db = AccountStore.getInstance();
        db.changePassword(newPassword);
        EncryptionHelper.encryptAndStore(this, newPassword, EncryptionHelper.password);
        try {
            SyncHelper.requestPasswordChangeSync(db.getLastSyncTimestamp(), DatabaseExporter.exportSyncedDatabase(),
                    EncryptionHelper.password);
            Toast.makeText(this, R.string.settings_password_changed, Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(this, R.string.backup_failure, Toast.LENGTH_LONG).show();
        }
    }

    /** The accounts as the web page of the main screen's export, in the app's external directory. */
    private void export() {
        File file;
        try {
            // On success the file's path is shown to the user; an IOException ends with the
            // backup-failure toast instead.
            file = AuthenticatorActivity.writeExport(this, true);
        } catch (IOException e) {
            Toast.makeText(this, R.string.backup_failure, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.settings_export_done, file.getPath()), Toast.LENGTH_LONG).show();
    }
}
