// Stand-in for Google Play services (play-services-wearable, the Wear data layer): com.google.android.gms.wearable.Node.
package com.google.android.gms.wearable;

public interface Node {
    String getId();
}
