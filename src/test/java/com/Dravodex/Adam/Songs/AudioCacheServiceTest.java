/*
 * Robolectric tests of AudioCacheService against a local HTTP server, with AsyncTask work run at
 * once on the calling thread. Every cache broadcast and the download progress action are recorded
 * in one list that command and the tests clear before each step, and sent picks values out of it
 * by action suffix. Each test starts with the current cache file set to current, so saves and
 * recorded downloads land there unless a test switches files.
 */
package com.Dravodex.Adam.Songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * 20000 zero bytes served as every song, so downloaded files and the final progress can be
     * compared to its length.
     */
    private static final byte[] SONG = new byte[20000];
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioCacheService service;
    private HttpServer server;
    private Notification progress;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which uri reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Paths starting with /missing get a 404 with no body; any other path gets the song
            // bytes, typed as HTML for .html and as MPEG audio otherwise.
            byte[] body = path.startsWith("/missing") ? new byte[0] : SONG;
            // A length of -1 tells HttpServer that no body follows.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // AsyncTask work runs at once on the thread that starts it instead of on a background
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Reset comes before binding so the new service and the broadcast manager start from
        // cleared statics.
        AppStart.reset();
        service = AppStart.bindCacheService();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATUS_CHANGE", "SAVED", "ERROR", "LOADED", "DOWNLOADING", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE"}) {
            filter.addAction("com.Dravodex.Adam.Songs.AudioCache.broadcast." + name);
        }
        filter.addAction("com.Dravodex.Adam.Songs.FileDownloader.broadcast.PROGRESS");
        // Adding the default category lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                // Registered after the service's receiver, so this sees the notification it updated
                if (intent.getAction().endsWith(".PROGRESS")) {
                    progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                }
            }
        }, filter);
        service.setCurrentFile("current", false);
        // Runs whatever setting the file started, so each test begins after that work.
        AppStart.runStartedServices();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The broadcasts of one kind since the last call, as their extras' values of one key */
    private List<String> sent(String name, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("." + name)) {
                values.add(intent.getStringExtra(extra));
            }
        }
        return values;
    }

    private String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void command(String action, String extra, String value) throws Exception {
        // Clearing first leaves only this command's broadcasts for sent to read.
        broadcasts.clear();
        service.onStartCommand(new Intent("com.Dravodex.Adam.Songs.AudioCache.action." + action).putExtra(extra, value), 0, 1);
        AppStart.runStartedServices();
    }

    private static File file(String name) throws Exception {
        // AudioCacheMap.directory is static; parent directories are made so the empty file can be
        // created.
        File file = new File(AudioCacheMap.directory, name);
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        return file;
    }

    @Test
    public void currentFileLoadsItsSavedMapWithWhatItHeldMeanwhile() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setPath("k", "/k.mp3");
        // The saved map goes to the file named other, not the current one.
        saved.write(app, "other");
        broadcasts.clear();
        service.setCurrentFile("other", false);
        // Set while the load is still waiting to run, and expected to survive it alongside the
        // loaded k.
        service.setKeepFlag("m", true);
        AppStart.runStartedServices();
        assertEquals("other", sent("LOADED", AudioCacheService.EXTRA_FILENAME).get(0));
        assertEquals("/k.mp3", service.getPath("k"));
        assertTrue(service.getItem("m").keepFlag);

        broadcasts.clear();
        // No file named none was written, so its load reports an error and leaves the map empty.
        service.setCurrentFile("none", false);
        AppStart.runStartedServices();
        assertEquals(1, sent("ERROR", AudioCacheService.EXTRA_FILE).size());
        assertEquals("", service.getPath("k"));

        // A load of a file that is not the current one is dropped, and that file can be loaded again
        command("LOAD_CACHE", AudioCacheService.EXTRA_FILENAME, "other");
        // This second request is not run; the loader it starts shows the dropped load did not
        // block another.
        service.onStartCommand(new Intent("com.Dravodex.Adam.Songs.AudioCache.action.LOAD_CACHE")
                .putExtra(AudioCacheService.EXTRA_FILENAME, "other"), 0, 1);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void saveAndLoadCache() throws Exception {
        service.setStatus("k", CacheItem.Status.QUEUED);
        command("SAVE_CACHE", AudioCacheService.EXTRA_FILENAME, "current");
        assertEquals("current", sent("SAVED", AudioCacheService.EXTRA_FILENAME).get(0));
        // Reading the file straight back shows the QUEUED status was written.
        assertEquals(CacheItem.Status.QUEUED, AudioCacheMap.read(app, "current").getItem("k").status);

        // Nothing changed since that save, so a save only if changed sends no SAVED broadcast.
        assertTrue(savedIfChanged().isEmpty());

        // A change made while a save runs is still unsaved when that save ends
        service.onStartCommand(new Intent("com.Dravodex.Adam.Songs.AudioCache.action.SAVE_CACHE")
                .putExtra(AudioCacheService.EXTRA_FILENAME, "current"), 0, 1);
        Thread.sleep(2);
        service.setStatus("k", CacheItem.Status.DOWNLOADING);
        AppStart.runStartedServices();
        // The change made before that save finished leaves the cache changed, so the next
        // conditional save writes current.
        assertEquals(List.of("current"), savedIfChanged());

        command("LOAD_CACHE", AudioCacheService.EXTRA_FILENAME, "current");
        assertEquals("current", sent("LOADED", AudioCacheService.EXTRA_FILENAME).get(0));
    }

    private List<String> savedIfChanged() throws Exception {
        broadcasts.clear();
        // No filename is given, and the SAVED broadcasts name current, the current file.
        service.onStartCommand(new Intent("com.Dravodex.Adam.Songs.AudioCache.action.SAVE_CACHE")
                .putExtra("com.Dravodex.Adam.Songs.extra.ONLY_IF_CHANGED", true), 0, 1);
        AppStart.runStartedServices();
        return sent("SAVED", AudioCacheService.EXTRA_FILENAME);
    }

    @Test
    public void downloadFetchesTheFileAndAutoplays() throws Exception {
        String song = uri("/songs/one.mp3");
        // The first download completes here, so the later request for the same URI finds it
        // already cached.
        command("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, song);
        broadcasts.clear();
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // A file already in the cache must not keep the service in the foreground after later downloads
        service.onStartCommand(new Intent("com.Dravodex.Adam.Songs.AudioCache.action.DOWNLOAD")
                .putExtra(AudioCacheService.EXTRA_FROM_URI, song), 0, 1);
        String two = uri("/songs/two.mp3");
        // The second song asks for autoplay with a PendingIntent that the service is expected to
        // send.
        service.onStartCommand(new Intent("com.Dravodex.Adam.Songs.AudioCache.action.DOWNLOAD").putExtra(AudioCacheService.EXTRA_FROM_URI, two)
                .putExtra("com.Dravodex.Adam.Songs.extra.AUTOPLAY", true).putExtra("com.Dravodex.Adam.Songs.extra.AUTOPLAY_INTENT", autoplay), 0, 1);
        AppStart.runStartedServices();
        assertEquals(song, sent("ALREADY_IN_CACHE", AudioCacheService.EXTRA_FROM_URI).get(0));
        // The status broadcasts since the clear are exactly these four, in this order.
        assertEquals(List.of("READY", "QUEUED", "DOWNLOADING", "DOWNLOADED"), sent("STATUS_CHANGE", AudioCacheService.EXTRA_STATUS));
        assertEquals(two, sent("DOWNLOADING", AudioCacheService.EXTRA_FROM_URI).get(0));
        String path = sent("DOWNLOADED", AudioCacheService.EXTRA_TO_PATH).get(0);
        assertEquals(service.getPath(two), path);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.getItem(two).keepFlag);
        // The progress notification seen last reports all 20000 bytes.
        assertEquals(SONG.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // Foreground ends once the downloads are done, despite the repeat request for the cached
        // song.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("current", sent("SAVED", AudioCacheService.EXTRA_FILENAME).get(0));
    }

    @Test
    public void downloadErrors() throws Exception {
        for (String path : new String[] {"/missing.mp3", "/page.html"}) {
            command("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, uri(path));
            // A 404 and an HTML content type each give one error broadcast, an ERROR status and no
            // file at the item's path.
            assertEquals(1, sent("ERROR", AudioCacheService.EXTRA_FILE).size());
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri(path)).status);
            assertFalse(new File(service.getPath(uri(path))).exists());
        }
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Offline, queueDownload refuses and starts no service.
        assertFalse(service.queueDownload(uri("/offline.mp3")));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String song = uri("/songs/one.mp3");
        broadcasts.clear();
        service.queueDownload(song);
        // The current file changes before the queued download runs.
        service.setCurrentFile("next", false);
        AppStart.runStartedServices();
        assertEquals(song, sent("DOWNLOADED", AudioCacheService.EXTRA_FROM_URI).get(0));
        // The finished download is recorded in the map saved to current, the file it was queued
        // under.
        AudioCacheMap recorded = AudioCacheMap.read(app, "current");
        assertEquals(CacheItem.Status.DOWNLOADED, recorded.getItem(song).status);
        assertTrue(new File(recorded.getPath(song)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        // Deleting a local file needs no network
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        File song = file("song.mp3");
        // The key k need not be a URL; it only maps to the local file.
        service.cache.setPath("k", song.getPath());
        service.setKeepFlag("k", true);
        command("DELETE", AudioCacheService.EXTRA_FROM_URI, "k");
        assertEquals(song.getPath(), sent("DELETED", AudioCacheService.EXTRA_TO_PATH).get(0));
        assertFalse(song.exists());
        // Deleting clears the keep flag and sets the item back to READY.
        assertFalse(service.getItem("k").keepFlag);
        assertEquals(CacheItem.Status.READY, service.getItem("k").status);

        service.setStatus("k", CacheItem.Status.ERROR);
        command("DELETE", AudioCacheService.EXTRA_FROM_URI, "k");
        // With the file already gone no DELETED broadcast is sent, and the ERROR status still
        // returns to READY.
        assertTrue(sent("DELETED", AudioCacheService.EXTRA_TO_PATH).isEmpty());
        assertEquals(CacheItem.Status.READY, service.getItem("k").status);
    }

    @Test
    public void mergeAndDeleteLoadsAnotherFileIntoTheCurrentMap() throws Exception {
        File replaced = file("old.mp3");
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("y", "/y.mp3");
        // x has an old path in the other file and a new one in the current map, to show which
        // wins.
        other.setPath("x", replaced.getPath());
        other.write(app, "other");
        service.cache.setPath("x", file("new.mp3").getPath());
        broadcasts.clear();
        // AudioCacheLoader is run directly as a started service with the merge-and-delete flag.
        AppStart.run(new Intent(app, AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_FILENAME, "other")
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true));
        assertEquals("other", sent("LOADED", AudioCacheService.EXTRA_FILENAME).get(0));
        assertEquals("/y.mp3", service.getPath("y"));
        // The current map's path for x wins, and the other file's old.mp3 is deleted.
        assertEquals(file("new.mp3").getPath(), service.getPath("x"));
        assertEquals(replaced.getPath(), sent("DELETED", AudioCacheService.EXTRA_TO_PATH).get(0));
        // The merged file itself is removed and afterwards counts as not found.
        assertFalse(app.getFileStreamPath("other").exists());
        assertTrue(AudioCacheService.wasNotFound(app, "other"));
    }
}
