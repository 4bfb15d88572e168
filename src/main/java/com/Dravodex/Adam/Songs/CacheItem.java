/*
 * Mutable cache entry whose defaults (empty path, READY, zero progress, not kept) also stand for a
 * key the cache lacks.
 */
package com.Dravodex.Adam.Songs;

/**
 * One file of the audio cache.
 */
final class CacheItem {
    enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    Status status = Status.READY;
    int progress;
    boolean keepFlag;

    /**
     * @return an item for a key that the cache does not hold
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
