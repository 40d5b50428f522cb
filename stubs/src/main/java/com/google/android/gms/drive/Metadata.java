// Stand-in for Google Play services (play-services-drive, the Google Drive Android API): com.google.android.gms.drive.Metadata.
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.CustomPropertyKey;
import com.google.android.gms.drive.metadata.MetadataField;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

/**
 * Holds a fixed set of fields given at construction; the Drive API's Metadata has many more
 * getters, such as isStarred and getCreatedDate, that this stub lacks.
 */
public class Metadata {
    final DriveId driveId;
    final String title;
    final String mimeType;
    final boolean trashed;
    final boolean starred;
    final Date createdDate;
    final Date modifiedDate;
    final Date lastViewedByMeDate;
    final Map<CustomPropertyKey, String> customProperties;

    Metadata(DriveId driveId, String title, String mimeType, boolean trashed, boolean starred, Date createdDate,
             Date modifiedDate, Date lastViewedByMeDate, Map<CustomPropertyKey, String> customProperties) {
        this.driveId = driveId;
        this.title = title;
        this.mimeType = mimeType;
        this.trashed = trashed;
        this.starred = starred;
        this.createdDate = createdDate;
        this.modifiedDate = modifiedDate;
        this.lastViewedByMeDate = lastViewedByMeDate;
        this.customProperties = Collections.unmodifiableMap(customProperties);
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public String getTitle() {
        return title;
    }

    public boolean isFolder() {
        return DriveFolder.MIME_TYPE.equals(mimeType);
    }

    /**
     * Always true in this stub, unlike the Drive API, where isEditable reports whether the user
     * may edit the file.
     */
    public boolean isEditable() {
        return true;
    }

    public boolean isTrashed() {
        return trashed;
    }

    public Date getLastViewedByMeDate() {
        return lastViewedByMeDate;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public Map<CustomPropertyKey, String> getCustomProperties() {
        return customProperties;
    }

    /** Value of a searchable or sortable field (the fields of SearchableField and SortableField). */
    @SuppressWarnings("unchecked")
    public <T> T get(MetadataField<T> field) {
        switch (field.getName()) {
            case "title":
                return (T) title;
            case "mimeType":
                return (T) mimeType;
            case "trashed":
                return (T) Boolean.valueOf(trashed);
            case "starred":
                return (T) Boolean.valueOf(starred);
            case "createdDate":
                return (T) createdDate;
            case "modified":
                return (T) modifiedDate;
            case "lastViewedByMe":
                return (T) lastViewedByMeDate;
            default:
                throw new IllegalArgumentException("Unknown field " + field.getName());
        }
    }

    @Override
    public String toString() {
        return "Metadata{" + driveId + ", title=" + title + ", mimeType=" + mimeType + ", trashed=" + trashed
                + ", modified=" + modifiedDate + ", lastViewedByMe=" + lastViewedByMeDate + ", custom=" + customProperties + "}";
    }
}
