// Stand-in for Google Play services (play-services-drive, the Google Drive Android API): com.google.android.gms.drive.DriveStatusCodes.
package com.google.android.gms.drive;

public final class DriveStatusCodes {
    public static final int DRIVE_RESOURCE_NOT_AVAILABLE = 1502;

    private DriveStatusCodes() {
    }

    /**
     * Only 0, 8 and 1502 are named here; Play services names many more.
     */
    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case 0:
                return "SUCCESS";
            case 8:
                return "INTERNAL_ERROR";
            case DRIVE_RESOURCE_NOT_AVAILABLE:
                return "DRIVE_RESOURCE_NOT_AVAILABLE";
            default:
                return "unknown status code: " + statusCode;
        }
    }
}
