// Stand-in for Google Play services (play-services-drive, the Google Drive Android API): com.google.android.gms.drive.DriveResource.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface DriveResource {
    DriveId getDriveId();

    PendingResult<MetadataResult> getMetadata(GoogleApiClient apiClient);

    PendingResult<MetadataResult> updateMetadata(GoogleApiClient apiClient, MetadataChangeSet changeSet);

    PendingResult<DriveApi.MetadataBufferResult> listParents(GoogleApiClient apiClient);

    interface MetadataResult extends Result {
        Metadata getMetadata();
    }
}
