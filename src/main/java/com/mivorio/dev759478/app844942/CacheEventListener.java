/*
 * A marker interface with no methods of its own; the nested ItemListener is the callback for a
 * change of one key's cache state.
 */
package com.mivorio.dev759478.app844942;

/**
 * Marks a receiver of cache events; AudioCacheService is one. ItemListener hears each change of
 * a cache entry.
 */
public interface CacheEventListener {

    interface ItemListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
