// Stand-in for the Google Drive file picker of play-services-drive (the activity behind
// OpenFileActivityBuilder's IntentSender; not public API). It returns the file LocalDrive chose, as
// the real picker returns the picked file: RESULT_OK with extra EXTRA_RESPONSE_DRIVE_ID, or
// RESULT_CANCELED when no file matched. Needs an <activity> entry in the app manifest.
package com.google.android.gms.drive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class OpenFileActivity extends Activity {
    static final String EXTRA_TITLE = "com.google.android.gms.drive.TITLE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DriveId picked = getIntent().getParcelableExtra(OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID);
        if (picked != null) {
            setResult(RESULT_OK, new Intent().putExtra(OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID, picked));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
