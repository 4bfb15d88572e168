package com.Dravodex.Adam.Songs;

/**
 * Receives the track info of an audio item.
 */
interface AudioInfoCallback {
    /**
     * @param trkInfo the track info, or null when there is none
     */
    void onTrackInfo(TrackInfo trkInfo);
}
