package com.Dravodex.Adam.Songs;

/**
 *
 * AudioItemRunnable class - shows an audio item without track info
 *
 */
final class AudioItemRunnable implements Runnable {
    final Audio514814 outer;
    final AudioItem item;
    
    /**
     * @param audio outer
     * @param audioItem audio item
     */
    AudioItemRunnable(Audio514814 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }
    
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.updateInfoController();
        // Unlike AudioItemInfoCallback, the service starts before the track fields below are set
        // and saved.
        outer.startAudioService();
        outer.trackSource = item.source;
        // No track info is available here, so the album fields are cleared.
        outer.albumName = "";
        outer.albumArtFile = "";
        outer.albumArtUrl = "";
        outer.trackExtra = "";
        outer.trackTitle = item.title;
        outer.save();
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
    
}
