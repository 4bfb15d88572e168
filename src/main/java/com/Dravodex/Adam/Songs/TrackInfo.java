/*
 * Three album strings, each starting empty rather than null.
 */
package com.Dravodex.Adam.Songs;

/**
 * The album info of a track.
 */
final class TrackInfo {
    String albumName = "";
    String albumArtFile = "";
    String albumArtUrl = "";
}
