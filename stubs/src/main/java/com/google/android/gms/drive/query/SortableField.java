// Stand-in for Google Play services (play-services-drive, the Google Drive Android API): com.google.android.gms.drive.query.SortableField.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.metadata.SortableMetadataField;

import java.util.Date;

public class SortableField {
    public static final SortableMetadataField<Date> MODIFIED_DATE = new Field<>("modified");
}
