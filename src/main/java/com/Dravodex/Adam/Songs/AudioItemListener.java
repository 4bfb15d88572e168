/*
 * Callback for getAudioTrack, which calls onAudioError before passing a null to onAudioTrack.
 */
package com.Dravodex.Adam.Songs;

/**
 * Answers a track lookup of an audio item.
 */
interface AudioItemListener {
    /**
     * @param trk the track to play, or null when there is none
     */
    void onAudioTrack(AudioTrack trk);

    void onAudioError(String msg, int err);
}
