// Stand-in for Google Play services (play-services-drive, the Google Drive Android API): com.google.android.gms.drive.metadata.SearchableMetadataField.
package com.google.android.gms.drive.metadata;

public interface SearchableMetadataField<T> extends MetadataField<T> {
}
