// Stand-in for Google Play services (play-services-wearable, the Wear data layer): com.google.android.gms.wearable.Wearable.
// The data layer is carried between the phone app and the watch app through a shared local folder
// (see LocalDataLayer).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public class Wearable {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Wearable.API");
    public static final DataApi DataApi = LocalDataLayer.INSTANCE;
    public static final MessageApi MessageApi = LocalDataLayer.INSTANCE;
    public static final NodeApi NodeApi = LocalDataLayer.INSTANCE;
    public static final CapabilityApi CapabilityApi = LocalDataLayer.INSTANCE;
}
