// Stand-in for Google Play services (play-services-wearable, the Wear data layer): com.google.android.gms.wearable.PutDataRequest.
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataRequest {
    public static final String WEAR_URI_SCHEME = "wear";

    private final Uri uri;
    private byte[] data;

    private PutDataRequest(Uri uri) {
        this.uri = uri;
    }

    /**
     * Accepts any path; Play services throws unless it begins with one slash.
     */
    public static PutDataRequest create(String path) {
        return new PutDataRequest(new Uri.Builder().scheme(WEAR_URI_SCHEME).path(path).build());
    }

    public Uri getUri() {
        return uri;
    }

    public byte[] getData() {
        return data;
    }

    public PutDataRequest setData(byte[] data) {
        this.data = data;
        return this;
    }
}
