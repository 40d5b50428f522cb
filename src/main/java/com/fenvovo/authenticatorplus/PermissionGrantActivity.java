/*
 * Clears this app's notifications, then sends the user on to the authenticator screen. If storage
 * permission is missing it asks for it first and continues once the request is answered, granted
 * or not. If the permission is already held it continues at once.
 */
package com.fenvovo.authenticatorplus;

import android.app.NotificationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.fenvovo.authenticatorplus.ui.PermissionUtils;

public class PermissionGrantActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.fenvovo.authenticatorplus.PermissionGrantActivity");
        super.onCreate(savedInstanceState);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancelAll();
        if (!PermissionUtils.hasStoragePermission()) {
            PermissionUtils.requestStoragePermission(this);
        } else {
            // Finishing first keeps this screen out of the back stack, so Back from the
            // authenticator does not return here.
            finish();
            startActivity(AuthenticatorActivity.createIntent());
        }
    }

    /**
     * Runs whatever the outcome, denial included, because the request code and the result arrays
     * are never read.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        finish();
        startActivity(AuthenticatorActivity.createIntent());
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.fenvovo.authenticatorplus.PermissionGrantActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.fenvovo.authenticatorplus.PermissionGrantActivity");
        super.onStart();
    }


}
