/*
 * Offers two ways out of the mismatch: overwrite the cloud copy, or open the cloud connection
 * screen. Overwriting copies the local encrypted database, asks SyncHelper for a password-change
 * sync with the last sync time and the current password, and then closes the screen.
 */
package com.fenvovo.authenticatorplus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.fenvovo.authenticatorplus.activity.AccountStore;
import com.fenvovo.authenticatorplus.activity.BaseActivity2;
import com.fenvovo.authenticatorplus.crypto.EncryptionHelper;
import com.fenvovo.authenticatorplus.sync.SyncHelper;

import java.io.IOException;

/**
 * Opened from the sync's password-mismatch notification: the cloud copy does not open with this
 * device's key. Offers to replace the cloud copy with this device's data (a password-change sync),
 * or the cloud sync settings.
 */
public class PasswordMismatchActivity extends BaseActivity2 {

    @Override
    protected int getLayoutResId() {
        return R.layout.password_mismatch_layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.password_mismatch_overwrite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overwriteCloudCopy();
            }
        });
        findViewById(R.id.password_mismatch_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen finishes after handing over, so going back from the cloud screen does
                // not land here again.
                startActivity(new Intent(PasswordMismatchActivity.this, CloudConnectActivity.class));
                finish();
            }
        });
    }

    private void overwriteCloudCopy() {
        try {
            // The arguments are evaluated before the call, so the database is copied before any
            // request is made. If the copy throws, no sync is requested and the screen stays open
            // for another try.
            SyncHelper.requestPasswordChangeSync(AccountStore.getInstance().getLastSyncTimestamp(),
                    DatabaseExporter.exportSyncedDatabase(), EncryptionHelper.password);
            Toast.makeText(this, R.string.password_mismatch_overwrite_started, Toast.LENGTH_LONG).show();
            finish();
        } catch (IOException e) {
            Toast.makeText(this, R.string.backup_failure, Toast.LENGTH_LONG).show();
        }
    }
}
