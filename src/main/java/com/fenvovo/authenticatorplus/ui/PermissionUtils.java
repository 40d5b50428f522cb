/*
 * Wraps support-library runtime permission checks and requests. Checks use the application
 * context; requests need an activity, whose permission-result callback receives the request code.
 */
package com.fenvovo.authenticatorplus.ui;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.fenvovo.authenticatorplus.AuthenticatorApplication;

public class PermissionUtils {
    public static boolean hasPermission(String permission) {
        return android.support.v4.app.ActivityCompat.checkSelfPermission(AuthenticatorApplication.getAppContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity, String permission) {
        // Uses request code 1 when the caller gives none.
        requestPermission(activity, permission, 1);
    }

    public static void requestPermission(Activity activity, String permission, int permissionRequestCode) {
        android.support.v4.app.ActivityCompat.requestPermissions(activity, new String[]{permission}, permissionRequestCode);
    }


    /**
     * Storage permission here means write access to external storage.
     */
    public static boolean hasStoragePermission() {
        return hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void requestStoragePermission(Activity activity) {
        requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
