// Stand-in for Google Play services (play-services-drive, the Google Drive Android API): com.google.android.gms.drive.MetadataChangeSet.
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.CustomPropertyKey;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MetadataChangeSet {
    final String title;
    final String mimeType;
    final Date lastViewedByMeDate;
    final Boolean starred;
    final Map<CustomPropertyKey, String> customProperties;

    MetadataChangeSet(Builder b) {
        title = b.title;
        mimeType = b.mimeType;
        lastViewedByMeDate = b.lastViewedByMeDate;
        starred = b.starred;
        customProperties = new LinkedHashMap<>(b.customProperties);
    }

    public static class Builder {
        private String title;
        private String mimeType;
        private Date lastViewedByMeDate;
        private Boolean starred;
        private final Map<CustomPropertyKey, String> customProperties = new LinkedHashMap<>();

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setLastViewedByMeDate(Date date) {
            this.lastViewedByMeDate = date;
            return this;
        }

        public Builder setStarred(boolean starred) {
            this.starred = starred;
            return this;
        }

        /**
         * Stores any key and value without the size check of the Drive API, which throws
         * IllegalArgumentException when a key and value together are too long.
         */
        public Builder setCustomProperty(CustomPropertyKey key, String value) {
            customProperties.put(key, value);
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(this);
        }
    }
}
