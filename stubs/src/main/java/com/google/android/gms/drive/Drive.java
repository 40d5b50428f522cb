// Stand-in for Google Play services (play-services-drive, the Google Drive Android API): com.google.android.gms.drive.Drive.
// The stand-in Drive lives in a local folder (see LocalDrive).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Drive.API");
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");
    public static final DriveApi DriveApi = LocalDrive.INSTANCE;

    private Drive() {
    }
}
