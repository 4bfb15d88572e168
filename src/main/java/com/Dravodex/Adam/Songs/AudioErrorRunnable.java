package com.Dravodex.Adam.Songs;

import android.widget.Toast;

/**
 *
 * AudioErrorRunnable class - reports that the track info could not be fetched
 *
 */
final class AudioErrorRunnable implements Runnable {
    final Audio514814 outer;
    
    /**
     * @param audio outer
     */
    AudioErrorRunnable(Audio514814 audio) {
        outer = audio;
    }
    
    
    @Override
    public final void run() {
        // This only dismisses dialog 3 and shows a toast with outer as the context; no track state
        // changes.
        outer.removeDialog(3);
        
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
    
}
