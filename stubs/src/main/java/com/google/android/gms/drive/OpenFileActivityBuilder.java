// Stand-in for Google Play services (play-services-drive, the Google Drive Android API): com.google.android.gms.drive.OpenFileActivityBuilder.
// The "picker" chooses the newest file of the local Drive that matches the selection filter and
// returns it through OpenFileActivity's result (extra EXTRA_RESPONSE_DRIVE_ID), as the real picker does.
package com.google.android.gms.drive;

import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.query.Filter;

public class OpenFileActivityBuilder {
    public static final String EXTRA_RESPONSE_DRIVE_ID = "response_drive_id";

    String title;
    Filter selectionFilter;

    OpenFileActivityBuilder() {
    }

    public OpenFileActivityBuilder setActivityTitle(String title) {
        this.title = title;
        return this;
    }

    public OpenFileActivityBuilder setSelectionFilter(Filter filter) {
        this.selectionFilter = filter;
        return this;
    }

    public IntentSender build(GoogleApiClient apiClient) {
        return LocalDrive.openFileIntentSender(apiClient, this);
    }
}
