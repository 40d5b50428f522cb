// Stand-in for Google Play services (play-services-drive, the Google Drive Android API): com.google.android.gms.drive.DriveApi.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Releasable;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public interface DriveApi {
    PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient apiClient);

    DriveFolder getRootFolder(GoogleApiClient apiClient);

    DriveFolder getFolder(GoogleApiClient apiClient, DriveId id);

    DriveFile getFile(GoogleApiClient apiClient, DriveId id);

    PendingResult<Status> requestSync(GoogleApiClient apiClient);

    OpenFileActivityBuilder newOpenFileActivityBuilder();

    interface DriveContentsResult extends Result {
        DriveContents getDriveContents();
    }

    interface MetadataBufferResult extends Releasable, Result {
        MetadataBuffer getMetadataBuffer();
    }
}
