// Stand-in for Google Play services (play-services-basement): com.google.android.gms.common.data.FreezableUtils.
package com.google.android.gms.common.data;

import java.util.ArrayList;

public final class FreezableUtils {
    private FreezableUtils() {
    }

    public static <T, E extends Freezable<T>> ArrayList<T> freezeIterable(Iterable<E> iterable) {
        ArrayList<T> list = new ArrayList<>();
        for (E e : iterable) {
            list.add(e.freeze());
        }
        return list;
    }
}
