package com.Dravodex.Adam.Songs;

/**
 * Passed to FileDeleter when a cache file already merged into the current one is removed.
 */
final class MergedCacheDeleteCallback implements FileDeleter.DeleteCallback {
    private final String path;
    private final AudioCacheService service;

    MergedCacheDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onComplete(boolean deleted) {
        // The result of deleting a merged cache file is ignored
    }
}
