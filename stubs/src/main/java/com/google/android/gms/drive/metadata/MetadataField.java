// Stand-in for Google Play services (play-services-drive, the Google Drive Android API): com.google.android.gms.drive.metadata.MetadataField.
package com.google.android.gms.drive.metadata;

public interface MetadataField<T> {
    String getName();
}
