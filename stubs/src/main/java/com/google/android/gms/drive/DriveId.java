// Stand-in for Google Play services (play-services-drive, the Google Drive Android API): com.google.android.gms.drive.DriveId.
// Here the id is the resource's path inside the local Drive folder (see LocalDrive).
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

public class DriveId implements Parcelable {
    private static final String PREFIX = "DriveId:";
    private static final String ROOT = "root";

    final String path;

    DriveId(String path) {
        this.path = path;
    }

    /**
     * After the prefix, Play services puts an encoded resource id; here it is the local path, with
     * "root" meaning the empty root path.
     */
    public static DriveId decodeFromString(String s) {
        if (s == null || !s.startsWith(PREFIX) || s.length() == PREFIX.length()) {
            throw new IllegalArgumentException("Invalid DriveId: " + s);
        }
        String p = s.substring(PREFIX.length());
        return new DriveId(ROOT.equals(p) ? "" : p);
    }

    public final String encodeToString() {
        return PREFIX + toInvariantString();
    }

    public final String toInvariantString() {
        return path.isEmpty() ? ROOT : path;
    }

    /**
     * There is no type check here, whereas Play services throws for an id that names a folder.
     */
    public DriveFile asDriveFile() {
        return LocalDrive.file(this);
    }

    public DriveFolder asDriveFolder() {
        return LocalDrive.folder(this);
    }

    public DriveResource asDriveResource() {
        return LocalDrive.resource(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DriveId && ((DriveId) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return encodeToString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
    }

    public static final Parcelable.Creator<DriveId> CREATOR = new Parcelable.Creator<DriveId>() {
        @Override
        public DriveId createFromParcel(Parcel source) {
            return new DriveId(source.readString());
        }

        @Override
        public DriveId[] newArray(int size) {
            return new DriveId[size];
        }
    };
}
