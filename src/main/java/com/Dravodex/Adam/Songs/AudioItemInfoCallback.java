/*
 * Applies a track's album info to the main screen: it copies the item and album fields onto the
 * activity, saves them, then starts playback and shows the info dialog.
 */
package com.Dravodex.Adam.Songs;

/**
 *
 * AudioItemInfoCallback class - callback receiving the track info of an audio item
 *
 */
final class AudioItemInfoCallback implements AudioInfoCallback {
    final Audio514814 outer;
    final AudioItem item;
    
    /**
     * @param audio outer
     * @param audioItem audio item
     */
    AudioItemInfoCallback(Audio514814 audio, AudioItem audioItem) {
        // The item is bound at creation, so the answer applies to the track that was tapped,
        // whatever is tapped later.
        outer = audio;
        item = audioItem;
    }
    
    
    /* (non-Javadoc)
     * @see com.Dravodex.Adam.Songs.AudioInfoCallback#onTrackInfo(com.Dravodex.Adam.Songs.TrackInfo)
     */
    @Override
    public final void onTrackInfo(TrackInfo trkInfo) {
        // Dialog 3 is dismissed first, before any track state changes.
        outer.removeDialog(3);
        // The old info dialog is dropped before the fields change, so showDialog(2) below builds a
        // new one from them.
        outer.updateInfoController();
        outer.trackSource = item.source;
        // Null info clears the album fields instead of keeping the previous track's values.
        if (trkInfo != null) {
            outer.albumName = trkInfo.albumName;
            outer.albumArtFile = trkInfo.albumArtFile;
            outer.albumArtUrl = trkInfo.albumArtUrl;
        } else {
            outer.albumName = "";
            outer.albumArtFile = "";
            outer.albumArtUrl = "";
        }
        // trackExtra is always cleared, whatever the info.
        outer.trackExtra = "";
        outer.trackTitle = item.title;
        // All fields are set and saved before trackInfoReady is raised, the service is started and
        // dialog 2 is shown.
        outer.save();
        outer.trackInfoReady = true;
        // AudioService reads the source from the saved preferences, which is why save runs first.
        outer.startAudioService();
        outer.showDialog(2);
    }
    
}
