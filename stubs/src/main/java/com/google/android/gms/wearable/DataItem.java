// Stand-in for Google Play services (play-services-wearable, the Wear data layer): com.google.android.gms.wearable.DataItem.
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.data.Freezable;

public interface DataItem extends Freezable<DataItem> {
    Uri getUri();

    byte[] getData();
}
