/*
 * Holds the status listener type that AudioCacheMap calls, outside its lock, on every setStatus.
 */
package com.Dravodex.Adam.Songs;

/**
 * Implemented by the service that owns the audio cache.
 */
interface CacheController {
    /**
     * Told of each status change of a cached item.
     */
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
