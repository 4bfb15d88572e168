/*
 * One playlist entry whose source serves as both the cache key and the playback target, and whose
 * title fills the main list.
 */
package com.Dravodex.Adam.Songs;

/**
 * One track of a playlist.
 */
final class AudioItem {
    /** The audio's URI */
    final String source;
    final String title;
    final String description;
    /** The track type */
    final String type;

    AudioItem(String source, String title, String description, String type) {
        this.source = source;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
