/*
 * Result of a track lookup: when local is true, the source is a cached file path whose album info
 * can be read directly.
 */
package com.Dravodex.Adam.Songs;

/**
 * What a track plays from.
 */
final class AudioTrack {
    /** The local file's path or the remote URI */
    final String source;
    final boolean local;

    AudioTrack(String source, boolean local) {
        this.source = source;
        this.local = local;
    }
}
