// Stand-in for Google Play services (play-services-drive, the Google Drive Android API): com.google.android.gms.drive.query.SortOrder.
// In the stand-in a SortOrder is also a Comparator over Metadata (missing values last).
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.metadata.SortableMetadataField;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class SortOrder implements Comparator<Metadata> {
    private final List<SortableMetadataField<?>> fields;
    private final List<Boolean> descending;

    SortOrder(List<SortableMetadataField<?>> fields, List<Boolean> descending) {
        this.fields = fields;
        this.descending = descending;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public int compare(Metadata a, Metadata b) {
        for (int i = 0; i < fields.size(); i++) {
            Comparable va = (Comparable) a.get(fields.get(i));
            Comparable vb = (Comparable) b.get(fields.get(i));
            int c;
            if (va == null || vb == null) {
                c = va == vb ? 0 : (va == null ? 1 : -1);
            } else {
                c = descending.get(i) ? vb.compareTo(va) : va.compareTo(vb);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        return "SortOrder" + fields + descending;
    }

    /**
     * Only descending order can be added here; the Drive API's builder also has addSortAscending.
     */
    public static class Builder {
        private final List<SortableMetadataField<?>> fields = new ArrayList<>();
        private final List<Boolean> descending = new ArrayList<>();

        public Builder addSortDescending(SortableMetadataField<?> field) {
            fields.add(field);
            descending.add(true);
            return this;
        }

        public SortOrder build() {
            return new SortOrder(new ArrayList<>(fields), new ArrayList<>(descending));
        }
    }
}
