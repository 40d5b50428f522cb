// Stand-in for Google Play services (play-services-basement): com.google.android.gms.common.data.AbstractDataBuffer,
// here a plain list (the base of MetadataBuffer, DataItemBuffer, DataEventBuffer).
package com.google.android.gms.common.data;

import com.google.android.gms.common.api.Releasable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractDataBuffer<T> implements Iterable<T>, Releasable {
    private final List<T> items;

    protected AbstractDataBuffer(List<T> items) {
        this.items = items == null ? new ArrayList<T>() : items;
    }

    public int getCount() {
        return items.size();
    }

    public T get(int position) {
        return items.get(position);
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }

    @Override
    public void release() {
    }
}
