// Stand-in for Google Play services (play-services-drive, the Google Drive Android API): com.google.android.gms.drive.metadata.SortableMetadataField.
package com.google.android.gms.drive.metadata;

public interface SortableMetadataField<T> extends MetadataField<T> {
}
