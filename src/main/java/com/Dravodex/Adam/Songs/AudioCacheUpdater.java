/*
 * Marks a finished download as kept and DOWNLOADED in a named cache file and writes it back. It
 * works on the registered map when there is one and otherwise on the file itself. The request
 * carries the filename, key and path. SAVED forwards all of the request's extras, while ERROR
 * carries only the key.
 */
package com.Dravodex.Adam.Songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one and broadcasts SAVED
 * with the request's extras, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must go foreground at once
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.Dravodex.Adam.Songs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Dravodex.Adam.Songs.extra.KEY");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // A missing or unreadable file starts an empty map, so the write below leaves a file
        // holding only this item.
        if (map == null) {
            try {
                map = AudioCacheMap.read(this, filename);
            } catch (IOException e) {
                map = new AudioCacheMap(null);
            }
        }
        // Path and keep flag are set before the status, because setStatus notifies the status
        // listener and the item should be complete by then.
        map.setPath(key, intent.getStringExtra("com.Dravodex.Adam.Songs.extra.PATH"));
        map.setKeepFlag(key, true);
        map.setStatus(key, CacheItem.Status.DOWNLOADED);
        Intent broadcast;
        try {
            // The file is written whether the map came from the registry or from disk.
            map.write(this, filename);
            broadcast = new Intent("com.Dravodex.Adam.Songs.AudioCacheUpdater.broadcast.SAVED").putExtras(intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast = new Intent("com.Dravodex.Adam.Songs.AudioCacheUpdater.broadcast.ERROR").putExtra("com.Dravodex.Adam.Songs.extra.KEY", key);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
