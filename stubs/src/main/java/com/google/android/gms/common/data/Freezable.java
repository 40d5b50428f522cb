// Stand-in for Google Play services (play-services-basement): com.google.android.gms.common.data.Freezable.
package com.google.android.gms.common.data;

public interface Freezable<T> {
    T freeze();
}
