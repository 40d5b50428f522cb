// Stand-in for Google Play services (play-services-drive, the Google Drive Android API): com.google.android.gms.drive.MetadataBuffer.
package com.google.android.gms.drive;

import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

public final class MetadataBuffer extends AbstractDataBuffer<Metadata> {
    MetadataBuffer(List<Metadata> items) {
        super(items);
    }
}
