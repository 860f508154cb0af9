package com.hp.ods.taxo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Access-ordered map holding at most maxSize entries; the least recently used entry is dropped
 * first. The methods PMNodeCache calls are synchronized because that cache is shared.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private final int maxSize;

    public LRUCache(final int maxSize) {
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(final Map.Entry<K, V> eldest) {
        return size() > maxSize;
    }

    @Override
    public synchronized V get(final Object key) {
        return super.get(key);
    }

    @Override
    public synchronized V put(final K key, final V value) {
        return super.put(key, value);
    }

    @Override
    public synchronized void clear() {
        super.clear();
    }
}
