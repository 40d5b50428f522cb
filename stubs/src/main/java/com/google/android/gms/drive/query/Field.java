// Stand-in for Google Play services (play-services-drive, the Google Drive Android API): the field objects behind SearchableField and SortableField (not public API).
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.metadata.SearchableMetadataField;
import com.google.android.gms.drive.metadata.SortableMetadataField;

final class Field<T> implements SearchableMetadataField<T>, SortableMetadataField<T> {
    private final String name;

    Field(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
