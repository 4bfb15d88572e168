/*
 * Ties getAudioTrack's answer to the tapped item, so onGetAudioItem receives both; errors only set
 * the screen's trackErrorMessage field.
 */
package com.Dravodex.Adam.Songs;

/**
 *
 * AudioItemTrackCallback class - callback for the track lookup of an audio item
 *
 */
final class AudioItemTrackCallback implements AudioItemListener {
    final Audio514814 outer;
    final AudioItem item;
    
    /**
     * @param audio outer
     * @param audioItem audio item
     */
    AudioItemTrackCallback(Audio514814 audio, AudioItem audioItem) {
        // Keeps the screen and the tapped item for the later answer.
        outer = audio;
        item = audioItem;
    }
    
    
    /* (non-Javadoc)
     * @see com.Dravodex.Adam.Songs.AudioItemListener#onAudioTrack(com.Dravodex.Adam.Songs.AudioTrack)
     */
    @Override
    public final void onAudioTrack(AudioTrack trk) {
        // Forwards the track together with the item this callback was created for.
        outer.onGetAudioItem(item, trk); // pass to normal callback
    }
    
    
    /* (non-Javadoc)
     * @see com.Dravodex.Adam.Songs.AudioItemListener#onAudioError(java.lang.String, int)
     */
    @Override
    public final void onAudioError(String msg, int err) {
        // Only these error codes keep the message
        switch (err) {
            // Only codes -3 and -1 keep the message in trackErrorMessage. Other codes are dropped,
            // and no error reaches onGetAudioItem.
            case -3:
            // -3 is the no-network code from getAudioTrack, so that message is in place before the
            // null track arrives.
            case -1:
                outer.trackErrorMessage = msg;
                break;
            default:
                break;
        }
    }
    
}
