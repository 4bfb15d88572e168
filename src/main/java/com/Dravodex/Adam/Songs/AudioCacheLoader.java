/*
 * Loads a cache file on the IntentService's worker thread, makes the map reachable through
 * AudioCacheService.registerCache, and reports the outcome by local broadcast. Every broadcast
 * carries the filename. It also echoes the request's merge-and-delete flag, defaulting to false,
 * so the receiver knows what the loaded map was wanted for.
 */
package com.Dravodex.Adam.Songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new map, registers it under the file's name and broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action;
        try {
            // The map is registered only after the whole file has been read, so a failed read
            // registers nothing.
            AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
            action = "com.Dravodex.Adam.Songs.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            // A missing file is its own outcome, separate from other read errors such as an
            // unknown status name, which read turns into an IOException.
            action = "com.Dravodex.Adam.Songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.Dravodex.Adam.Songs.AudioCacheLoader.broadcast.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheService.EXTRA_FILENAME, filename)
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)));
    }
}
