/*
 * Started service that plays one track through a single reused MediaPlayer and, when it completes,
 * moves on to the next track of the playlist it was last given. On each start command it takes the
 * source from the main screen's saved preferences. At each play it resolves the file against the
 * registered CACHE_FILE map. The playlist arrives through static setters, so it can be set before
 * any instance exists; while it is null, playback stops after the current track.
 */
package com.Dravodex.Adam.Songs;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the track that the main screen saved, then the tracks after it in the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {
    /** The playlist handed over by the playlist manager */
    private static volatile Playlist playlist;
    MediaPlayer player;
    /** The source of the track playing */
    private String source;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command reads the saved source again, so starting the service for a new
        // track replaces what was playing.
        play(getSharedPreferences(Audio514814.PREFS_NAME, MODE_PRIVATE).getString(Audio514814.KEY_TRACK_SOURCE, ""));
        // If the process is killed, the service is not recreated.
        return START_NOT_STICKY;
    }

    /**
     * Plays a source from the cache's file when that exists, else from the source itself.
     */
    private void play(String trackSource) {
        source = trackSource;
        // An unregistered map gives an empty path, so the source is played directly.
        AudioCacheMap map = AudioCacheService.getCacheMap(Audio514814.CACHE_FILE);
        String path = map != null ? map.getPath(trackSource) : "";
        if (player == null) {
            player = new MediaPlayer();
            // prepareAsync returns at once; playback begins when the prepared listener calls
            // start.
            player.setOnPreparedListener(MediaPlayer::start);
            player.setOnCompletionListener(this);
        }
        // reset returns the reused player to the idle state, where a new data source can be set.
        player.reset();
        try {
            player.setDataSource(path.length() > 0 && new File(path).exists() ? path : trackSource);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist current = playlist;
        if (current != null) {
            // The loop stops one short of the end, so the last track has no successor. Example:
            // with tracks A, B, C, finishing B plays C, and finishing C plays nothing. A source
            // listed twice continues after its first position.
            for (int i = 0; i + 1 < current.tracks.size(); i++) {
                if (current.tracks.get(i).source.equals(source)) {
                    play(current.tracks.get(i + 1).source);
                    return;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
