package com.fenvovo.authenticatorplus;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Copies of the encrypted account database in the app's directory on external storage, for upload
 * and backup.
 */
public class DatabaseExporter {

    public static String getExternalAppDirectory() {
        return AuthenticatorApplication.getAppContext().getExternalFilesDir(null).getPath();
    }

    /** Copies the database file; returns the path of the copy. */
    public static String exportDatabase() throws IOException {
        Context context = AuthenticatorApplication.getAppContext();
        File copy = new File(getExternalAppDirectory(), "authplus.db");
        FileUtils.copyFile(context.getDatabasePath("databases"), copy);
        return copy.getPath();
    }

    /** The copy that a sync uploads. */
    public static String exportSyncedDatabase() throws IOException {
        return exportDatabase();
    }
}
