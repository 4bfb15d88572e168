/*
 * Runs downloads one at a time on the IntentService worker. It reports DOWNLOADING and PROGRESS,
 * then one of DOWNLOADED, CANCELLED or ERROR, by local broadcast. A file that already exists
 * counts as done unless OVERWRITE is set. The request may also give an Accept header and a list of
 * MIME types to refuse. Destroying the service stops the running copy loop, deletes the partial
 * file and reports CANCELLED.
 */
package com.Dravodex.Adam.Songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP(S) into TO_PATH. Each broadcast carries the start intent's extras.
 */
public class FileDownloader extends IntentService {
    /**
     * Each event name is appended to this prefix.
     */
    private static final String BROADCAST_PREFIX = "com.Dravodex.Adam.Songs.FileDownloader.broadcast.";

    /** Set when the service is destroyed, which cancels the download running */
    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // Set before super, so the copy loop on the worker sees it at its next check.
        destroyed = true;
        super.onDestroy();
    }

    private void send(String event, Intent request, Intent extras) {
        // Request extras go in first and event extras second, so an event key with the same name
        // wins.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + event)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request).putExtras(extras));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // An existing file skips the network but still reports DOWNLOADED, so listeners handle it
        // as a finished download.
        if (!intent.getBooleanExtra("com.Dravodex.Adam.Songs.extra.OVERWRITE", false) && file.exists()) {
            send("DOWNLOADED", intent, new Intent());
            return;
        }
        send("DOWNLOADING", intent, new Intent());
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.Dravodex.Adam.Songs.extra.ACCEPT_HEADER"));
            // Any answer other than 200 becomes an error, with the code and message as its text.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.Dravodex.Adam.Songs.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off before comparing: "text/html; charset=utf-8" is checked as
            // text/html.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // An unknown length (-1) becomes 0, so a TOTAL_BYTES of 0 means the size is unknown.
            long total = Math.max(connection.getContentLength(), 0);
            long progress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // destroyed is checked before each read, so a cancel takes effect between chunks,
                // not during a blocked read.
                for (int count; !destroyed && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // One PROGRESS broadcast per chunk of up to 8192 bytes, carrying the running
                    // byte count.
                    send("PROGRESS", intent, new Intent().putExtra("com.Dravodex.Adam.Songs.extra.PROGRESS_BYTES", progress)
                            .putExtra("com.Dravodex.Adam.Songs.extra.TOTAL_BYTES", total));
                }
            }
            // The partial file is deleted so that a later request without OVERWRITE does not take
            // it as complete.
            if (destroyed) {
                file.delete();
                send("CANCELLED", intent, new Intent());
            } else {
                send("DOWNLOADED", intent, new Intent());
            }
        } catch (IOException e) {
            // Any failure also deletes the target file, including one that existed before when
            // OVERWRITE was set.
            file.delete();
            send("ERROR", intent, new Intent().putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
