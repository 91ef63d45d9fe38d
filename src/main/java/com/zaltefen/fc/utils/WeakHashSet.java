package com.zaltefen.fc.utils;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.WeakHashMap;

/**
 * A set that holds its elements weakly: an element that is no longer referenced elsewhere drops
 * out of the set once it has been garbage collected. Elements are kept as the keys of a
 * WeakHashMap, so they are compared with equals and hashCode.
 */
public class WeakHashSet extends AbstractSet
{
    private final WeakHashMap map = new WeakHashMap();

    public Iterator iterator() {
        return this.map.keySet().iterator();
    }

    public int size() {
        return this.map.size();
    }

    public boolean add(final Object o) {
        return this.map.put(o, Boolean.TRUE) == null;
    }

    public boolean contains(final Object o) {
        return this.map.containsKey(o);
    }

    public boolean remove(final Object o) {
        return this.map.remove(o) != null;
    }

    public void clear() {
        this.map.clear();
    }
}
