/*
 * Callback through which AudioCacheMap reports each state change of an entry, keyed by the entry's
 * remote URI.
 */
package com.renrorel.nissasabyan;

import com.renrorel.nissasabyan.CacheItem.CacheItemState;

/**
 * Told of every status change of a cache entry.
 */
public interface AudioCacheListener {
    void onStatusChanged(String fromUri, CacheItemState status);
}
