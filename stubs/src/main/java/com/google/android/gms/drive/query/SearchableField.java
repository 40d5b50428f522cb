// Stand-in for Google Play services (play-services-drive, the Google Drive Android API): com.google.android.gms.drive.query.SearchableField.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.metadata.SearchableMetadataField;

public class SearchableField {
    public static final SearchableMetadataField<String> TITLE = new Field<>("title");
    public static final SearchableMetadataField<String> MIME_TYPE = new Field<>("mimeType");
    public static final SearchableMetadataField<Boolean> TRASHED = new Field<>("trashed");
}
