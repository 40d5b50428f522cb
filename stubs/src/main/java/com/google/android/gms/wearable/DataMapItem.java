// Stand-in for Google Play services (play-services-wearable, the Wear data layer): com.google.android.gms.wearable.DataMapItem.
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataMapItem {
    private final Uri uri;
    private final DataMap dataMap;

    private DataMapItem(DataItem item) {
        uri = item.getUri();
        // Assets are decoded from the item's bytes here, while Play services takes them from
        // DataItem.getAssets.
        dataMap = DataMap.fromByteArray(item.getData());
    }

    public static DataMapItem fromDataItem(DataItem dataItem) {
        return new DataMapItem(dataItem);
    }

    public Uri getUri() {
        return uri;
    }

    public DataMap getDataMap() {
        return dataMap;
    }
}
