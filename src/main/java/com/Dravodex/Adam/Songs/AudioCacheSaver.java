/*
 * Persists a cache map that AudioCacheService holds under a filename, running as a foreground
 * IntentService so the write can finish while the app is in the background. The map is looked up
 * by name, not passed in, so it must be registered before the request runs. An unregistered name
 * and a failed write both broadcast ERROR. createNotification is shared with AudioCacheUpdater, so
 * both show the same notification id and text.
 */
package com.Dravodex.Adam.Songs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes a registered cache map to its file and broadcasts SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a foreground cache service, on AudioCacheService's channel.
     */
    static Notification createNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must go foreground at once
        startForeground(R.id.audio_cache_notification, createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the default and is replaced only after a successful write.
        String action = "com.Dravodex.Adam.Songs.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                map.write(this, filename);
                action = "com.Dravodex.Adam.Songs.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheService.EXTRA_FILENAME, filename));
    }
}
