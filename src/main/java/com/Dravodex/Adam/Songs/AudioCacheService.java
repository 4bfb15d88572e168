/*
 * Keeps an in-memory audio cache map for the current cache file and drives separate saver, loader,
 * downloader and updater services that act on it, learning their outcomes through local
 * broadcasts. Requests arrive as start intents in onStartCommand or as direct calls from bound
 * clients. Each request starts a worker service and records what is in flight in savingFile,
 * loadingFile, pendingDownloads and activeDownloads, and the matching inner receiver clears that
 * record when a result broadcast comes back. Status changes on the map stamp lastChangeTime, which
 * save requests compare with lastSaveTime to decide whether writing is needed. A static table from
 * cache filename to map lets the same map objects be reached by name outside this instance.
 */
package com.Dravodex.Adam.Songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance wrapped in a ServiceBinder, and started clients send action
 * intents. Its four inner receivers read and write the same fields as the service methods, so the
 * in-flight fields are shared state between requests and results.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Wall-clock millis of the last status change, load or merge. hasChanged compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Starts at 0 and is set only when a save succeeds, to that save's saveStartTime. So any
     * change after the service starts makes hasChanged true.
     */
    private long lastSaveTime;
    /** When the running save was started; a successful save counts as of this time. */
    private long saveStartTime;
    /**
     * Filename of the save in flight, or empty when none. startSave drops a second save of the
     * same name, and saver results for any other name are ignored.
     */
    private String savingFile;
    /**
     * Null means not registered. onCreate registers each receiver once and onDestroy unregisters
     * it and sets it back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Filename of the load in flight, or empty. startLoad skips a file already loading, and loader
     * results for other names are mostly ignored.
     */
    private String loadingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * A filename whose load waits for a save to end. Each saver outcome starts it and clears it,
     * and startLoad clears it when it starts that file directly.
     */
    private String queuedLoad = "";
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Static, so maps stay reachable by filename through getCacheMap apart from any one service
     * instance. The table is a ConcurrentHashMap and is created lazily on the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys of downloads started here or seen starting. The set is null when empty, because every
     * removal site resets it, and isPending treats null as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts downloads started by startDownload. Each terminal result that counts as ours lowers
     * it. At zero the state is saved if changed and the foreground notification is removed. The
     * value is clamped to 0 so surplus results never leave it negative.
     */
    private int activeDownloads;
    /**
     * Optional extra listener. When set, it gets each status change after the broadcast has gone
     * out.
     */
    private CacheController.CacheStatusListener clientListener;

    /**
     * Reports a map's own delete outcome. Success broadcasts DELETED with key and path, and
     * failure broadcasts an error with a formatted message. It is attached to each map this
     * service adopts.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                sendDeleted(key, path);
            } else {
                sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map for currentFile. It is created at construction so calls before onCreate already see
     * a map. onCreate replaces it only when it is null or the shared EMPTY map, and onDestroy
     * nulls it, which is why every accessor checks for null.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener);
    
    /**
     * Attached to whichever map is current. A change stamps lastChangeTime, so the next
     * save-if-changed writes the map, and then the key and status are broadcast.
     */
    private CacheController.CacheStatusListener statusListener = new CacheController.CacheStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            // The status travels as its enum name, a plain string extra. Receivers must turn it
            // back with Status.valueOf.
            broadcaster.sendBroadcast(new Intent().setAction(BROADCAST_STATUS_CHANGE).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_STATUS, status.name()).putExtra(EXTRA_FILE, key));

            if (clientListener != null) {
                clientListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Filename of the cache file behind cache, and empty until setCurrentFile runs. It is the
     * default target for SAVE_CACHE and LOAD_CACHE and tells downloads of this file apart from
     * downloads of others.
     */
    String currentFile = "";

    @Override
    public IBinder onBind(Intent intent) {
        // Wraps this instance in a new ServiceBinder on each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first: each receiver registration below and every broadcast in the handlers go
        // through broadcaster.
        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The id audio_cache must match the one
        // passed in getNotificationBuilder, or download notifications have no channel on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            // Low importance, hidden on the lock screen, and no badge, light or vibration, so
            // frequent progress updates stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }
        
        // Replaces a missing map or the shared EMPTY map, so status updates always have a private
        // map to write into.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(mapListener);
        }

        // Without this listener, status changes would neither stamp lastChangeTime nor be
        // broadcast.
        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // Listens for the downloader's five result actions. Each result carries the cache
            // filename it was started for.
            IntentFilter filter = new IntentFilter("com.Dravodex.Adam.Songs.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.Dravodex.Adam.Songs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Dravodex.Adam.Songs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Dravodex.Adam.Songs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Dravodex.Adam.Songs.FileDownloader.broadcast.ERROR");
            // Every broadcast this service listens for is sent with the default category. A filter
            // without it would not match those intents.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            broadcaster.registerReceiver(downloaderReceiver, filter);
        }

        // Saver results. Registering also resets savingFile so no save is thought to be in flight.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Dravodex.Adam.Songs.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.Dravodex.Adam.Songs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Dravodex.Adam.Songs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            broadcaster.registerReceiver(saverReceiver, filter);

            savingFile = "";
        }

        // Loader results, including FILE_NOT_FOUND. loadingFile starts out empty.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Dravodex.Adam.Songs.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.Dravodex.Adam.Songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Dravodex.Adam.Songs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Dravodex.Adam.Songs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            broadcaster.registerReceiver(loaderReceiver, filter);

            loadingFile = "";
        }

        // Updater results, for downloads recorded into a cache file other than the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Dravodex.Adam.Songs.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.Dravodex.Adam.Songs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Dravodex.Adam.Songs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            broadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START only brings the service up. The other actions are dispatched below, and an action
        // that matches no branch does nothing.
        String action = intent.getAction();

        if (!action.equals("com.Dravodex.Adam.Songs.AudioCache.action.START")) {
            if (action.equals("com.Dravodex.Adam.Songs.AudioCache.action.SAVE_CACHE")) {
                // Defaults to false, so a plain SAVE_CACHE writes even when nothing changed.
                boolean onlyIfChanged = intent.getBooleanExtra("com.Dravodex.Adam.Songs.extra.ONLY_IF_CHANGED", false);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // An absent or empty filename falls back to currentFile. If both are empty,
                // startSave ignores the request.
                if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                    filename = currentFile;
                }

                // Example: lastChangeTime 5000 and lastSaveTime 4000 make hasChanged true, so the
                // save runs. With both at 4000, an only-if-changed request does nothing.
                if (!onlyIfChanged || hasChanged()) {
                    saveCache(filename);
                }
            } else if (action.equals("com.Dravodex.Adam.Songs.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Same fallback as saving. startLoad then ignores an empty name or a file that is
                // already loading.
                if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                    filename = currentFile;
                }

                startLoad(filename);
            } else if (action.equals("com.Dravodex.Adam.Songs.AudioCache.action.SET_ITEM")) {
            } else if (action.equals("com.Dravodex.Adam.Songs.AudioCache.action.DOWNLOAD")) {
                // The source URI is also the cache key. DELETE reads its key from the same extra.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                boolean overwrite = intent.getBooleanExtra("com.Dravodex.Adam.Songs.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.Dravodex.Adam.Songs.extra.AUTOPLAY", false);
                // A PendingIntent handed on to the downloader, which returns it in its DOWNLOADED
                // result for autoplay.
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.Dravodex.Adam.Songs.extra.AUTOPLAY_INTENT");

                startDownload(fromUri, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.Dravodex.Adam.Songs.AudioCache.action.DELETE")) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);

                deleteCache(key);
            }
        }
        
        // Not sticky: after the system kills the service, it is recreated only when a new start
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers go first. The final save below runs in its own service, and its result cannot
        // reach this instance.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);

            saverReceiver = null;
            // Clearing savingFile here means saveIfChanged below cannot be skipped as a save
            // already running for currentFile.
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);

            updaterReceiver = null;
        }

        // Writes the map once more if any change came after the last successful save. It must run
        // before cache is nulled, because startSave needs the map.
        saveIfChanged();

        // The map may still be held in cacheMaps. Detaching its listeners stops it calling back
        // into this destroyed instance.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    /**
     * Maps a cache filename to its map in the shared table, and a null map removes the entry. Null
     * or empty names are ignored. Registering a name again replaces the old map.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or for an unknown name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        
        return null;
    }

    /**
     * Reads the flag set by markNotFound from the private AudioCacheService preferences, and gives
     * false when the flag was never set. It calls length on filename, so the name must not be
     * null.
     */
    static boolean wasNotFound(Context context, String filename) {
        boolean result = false;

        if (filename.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (pref != null) {
                // Key example: filename songs.cache reads the boolean notfound_songs.cache.
                result = pref.getBoolean("notfound_" + filename, false);
            }
        }

        return result;
    }

    /**
     * Stores the flag under notfound_ plus the filename, and ignores a null or empty name. apply
     * writes to disk in the background, but the in-memory preferences change at once, so
     * wasNotFound sees the flag straight away.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * True only when a change came after the start of the last successful save. Equal times count
     * as unchanged.
     */
    private boolean hasChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Saves to currentFile. startSave ignores this when currentFile is empty or already saving.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSave(currentFile, cache);
        }
    }

    /**
     * Saves the current map under the given name. startSave also registers the map under that
     * name.
     */
    final void saveCache(String filename) {
        startSave(filename, cache);
    }

    /**
     * Registers map under filename before the saver starts, so the map can be found by that name
     * while the save runs. savingFile and saveStartTime are set before the start. A request for
     * the file already being saved is dropped, not queued. ContextCompat starts a foreground
     * service from API 26, and such a service must call startForeground soon after starting.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent serviceIntent = new Intent(this, AudioCacheSaver.class);

            registerCache(filename, map);

            serviceIntent.putExtra(EXTRA_FILENAME, filename);

            savingFile = filename;
            saveStartTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    /**
     * Starts the loader unless a load of the same name is running, and marks the name in
     * loadingFile until a loader result clears it. It also clears queuedLoad when that names this
     * file, so a later save result does not load it again.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);

            serviceIntent.putExtra(EXTRA_FILENAME, filename);

            loadingFile = filename;

            startService(serviceIntent);

            if (filename.equals(queuedLoad)) {
                queuedLoad = "";
            }
        }
    }

    /**
     * setProgress, setStatus and the other pass-throughs below act on the current map. They do
     * nothing once onDestroy has nulled cache.
     */
    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Returns true whenever the key is in the cache, even if it has no stored path or the delete
     * later fails. The file is deleted asynchronously through FileDeleter, and the outcome is
     * broadcast later. If the file is already gone, the entry is reset at once and no DELETED
     * broadcast is sent.
     */
    public final boolean deleteCache(String key) {
        if ((cache != null) && (key != null) && (key.length() > 0) && (cache.isInCache(key))) {
            String path = cache.getPath(key);

            if ((path != null) && (path.length() > 0)) {
                File file = new File(path);

                if (file.exists()) {
                    // On success the keep flag is cleared and the item goes back to READY before
                    // DELETED is sent. Listeners handling the broadcast therefore already find the
                    // reset entry.
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean deleted) {
                            if (deleted) {
                                AudioCacheService.this.setKeepFlag(key, false);
                                AudioCacheService.this.setStatus(key, CacheItem.Status.READY);

                                AudioCacheService.this.sendDeleted(key, path);
                            } else {
                                AudioCacheService.this.sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }
                    ).execute(path);
                } else {
                    cache.setKeepFlag(key, false);
                    cache.setStatus(key, CacheItem.Status.READY);
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Built once and reused, so the foreground start and the progress updates change one
     * notification. Only-alert-once keeps repeated updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * The set is created lazily. Adding a key already present leaves it unchanged.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    /**
     * False for a null key or when no set exists.
     */
    final boolean isPending(String key) {
        return ((pendingDownloads != null) && (key != null) && (pendingDownloads.contains(key)));
    }

    /**
     * Returns true when the key is already pending, when its file is already cached, or when a
     * download starts. It returns false for an empty URI, a null cache or no connection. With
     * overwrite false and the cached file present, no download happens and ALREADY_IN_CACHE is
     * broadcast instead. The target path is created and stored in the map before the downloader
     * starts.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean handled = false;

        // A repeat request for a pending key returns true with no second download, so
        // activeDownloads is not counted twice.
        if (isPending(fromUri)) {
            return true;
        } else {
            if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
                boolean download = true;

                if (!overwrite) {
                    if (cache.isInCache(fromUri)) {
                        String path = cache.getPath(fromUri);
                        // The map may still list a key whose file was removed. Only an existing
                        // file skips the download.
                        File file = new File(path);

                        if (file.exists()) {
                            download = false;
                            handled = true;

                            cache.setStatus(fromUri, CacheItem.Status.READY);

                            broadcaster.sendBroadcast(new Intent().setAction(BROADCAST_ALREADY_IN_CACHE).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FROM_URI, fromUri).putExtra(EXTRA_TO_PATH, path));
                        }
                    }
                }

                if (download) {
                    // Without a connection nothing is queued, the item status is left as it was,
                    // and false is returned.
                    if (ConnectivityChecker.isAvailable()) {
                        cache.setStatus(fromUri, CacheItem.Status.QUEUED);

                        File directory = new File(cache.getDirectory());
                        // The cache directory is created if missing, before the path inside it is
                        // handed to the downloader.
                        directory.mkdirs();

                        String path = cache.createPath(fromUri);

                        cache.setPath(fromUri, path);

                        Intent downloadIntent = new Intent(this, FileDownloader.class);

                        downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        downloadIntent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
                        downloadIntent.putExtra("com.Dravodex.Adam.Songs.extra.ACCEPT_HEADER", "audio/*");
                        downloadIntent.putExtra("com.Dravodex.Adam.Songs.extra.AUTOPLAY", autoplay);
                        // Tags the download with the current cache file. Result handlers compare
                        // it with currentFile to decide whether this map owns the result.
                        downloadIntent.putExtra("com.Dravodex.Adam.Songs.extra.AUDIO_CACHE_FILENAME", currentFile);
                        downloadIntent.putExtra("com.Dravodex.Adam.Songs.extra.TIMESTAMP", System.currentTimeMillis());

                        if (autoplayIntent != null) {
                            downloadIntent.putExtra("com.Dravodex.Adam.Songs.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }

                        // The downloader always gets overwrite false. The caller's overwrite flag
                        // only decided above whether to download at all.
                        downloadIntent.putExtra("com.Dravodex.Adam.Songs.extra.OVERWRITE", false);

                        ArrayList<String> list = new ArrayList<>();

                        list.add("text/html");

                        // text/html is listed as an unacceptable type, alongside the audio accept
                        // header, and both go to the downloader.
                        downloadIntent.putStringArrayListExtra("com.Dravodex.Adam.Songs.extra.UNACCEPTABLE_MIME_TYPES", list);

                        startService(downloadIntent);

                        // Only a started download counts and holds the foreground notification.
                        activeDownloads ++;

                        // Every download reuses the same notification id, so concurrent downloads
                        // share one foreground notification. The text starts empty, and progress
                        // results fill it in.
                        startForeground(R.id.audio_download_notification, getNotificationBuilder().setContentText("").build());

                        // Marked pending only after the start, so a repeat request for the key
                        // returns early.
                        addPending(fromUri);
                        handled = true;
                    }
                }
            }
        }

        return (handled);
    }

    /**
     * No overwrite and no autoplay. It returns whatever startDownload returns.
     */
    public final boolean queueDownload(String fromUri) {
        return (startDownload(fromUri, false, false, null));
    }

    /**
     * Makes filename's map the current one. With no registered map, a new empty map is registered
     * and a load is started to fill it. A registered map gets this service's listeners and, when
     * mergeLocal is true, the old current map's entries are merged into it before it replaces
     * cache. currentFile changes in both cases.
     */
    final void setCurrentFile(String filename, boolean mergeLocal) {
        AudioCacheMap map = getCacheMap(filename);

        if (map == null) {
            // The fresh map is registered before its load starts, so it can be found by name while
            // the load runs.
            cache = new AudioCacheMap(mapListener);

            cache.statusListener = statusListener;

            registerCache(filename, cache);
            startLoad(filename);
        } else {
            map.deleteListener = mapListener;
            map.statusListener = statusListener;

            if (mergeLocal) {
                if (cache != null) {
                    // Skips merging a map into itself when the registered map is already the
                    // current one.
                    if (map != cache) {
                        map.mergeFrom(cache);
                    }
                }
            }

            cache = map;
        }

        currentFile = filename;
    }

    /**
     * After onDestroy this returns CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }

        return CacheItem.empty();
    }

    public final boolean isDownloaded(String key) {
        if (cache != null) {
            return cache.isDownloaded(key);
        }

        return false;
    }

    public final boolean isInCache(String key) {
        if (cache != null) {
            return cache.isInCache(key);
        }

        return false;
    }

    /**
     * Empty string, not null, when no map is present.
     */
    public final String getPath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }

        return "";
    }

    public final void setKeepFlag(String key, boolean keepFlag) {
        if (cache != null) {
            cache.setKeepFlag(key, keepFlag);
        }
    }

    /**
     * Actions this service broadcasts through the local broadcaster. Each is sent with the default
     * category.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.Dravodex.Adam.Songs.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_SAVED = "com.Dravodex.Adam.Songs.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.Dravodex.Adam.Songs.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.Dravodex.Adam.Songs.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_LOADED = "com.Dravodex.Adam.Songs.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_DOWNLOADING = "com.Dravodex.Adam.Songs.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.Dravodex.Adam.Songs.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.Dravodex.Adam.Songs.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.Dravodex.Adam.Songs.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Extra keys shared by commands and broadcasts. EXTRA_FROM_URI doubles as the cache key.
     */
    public static final String EXTRA_FILENAME = "com.Dravodex.Adam.Songs.extra.FILENAME";
    public static final String EXTRA_FILE = "com.Dravodex.Adam.Songs.extra.FILE";
    public static final String EXTRA_FROM_URI = "com.Dravodex.Adam.Songs.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.Dravodex.Adam.Songs.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.Dravodex.Adam.Songs.extra.ERROR_MESSAGE";
    public static final String EXTRA_STATUS = "com.Dravodex.Adam.Songs.extra.STATUS";
    public static final String EXTRA_MERGE_AND_DELETE = "com.Dravodex.Adam.Songs.extra.MERGE_AND_DELETE";

    /**
     * Set in onCreate. Every send helper below uses it.
     */
    LocalBroadcastManager broadcaster;

    /**
     * A generic error with an empty file and no message, for failures that carry nothing to pass
     * on.
     */
    final void sendErrorBroadcast() {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, "");

        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Tells listeners which cache file finished loading or merging.
     */
    final void sendLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Carries the key or file the error applies to and a readable message.
     */
    final void sendErrorMessage(String file, String message) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, file);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Uses EXTRA_FILENAME, whereas the download broadcasts use EXTRA_FROM_URI.
     */
    final void sendCancelled(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent with the source URI as key and the local file path the download wrote to.
     */
    final void sendDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Same shape as sendDownloaded: key and path of the removed file.
     */
    final void sendDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Handles saver outcomes. A result counts only when its filename equals savingFile. Each of
     * the three outcomes clears savingFile and then starts any load queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Dravodex.Adam.Songs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        // lastSaveTime is set only on success, to the save's start, so changes
                        // made while it ran still count. After a cancel or an error, hasChanged
                        // stays true and the next saveIfChanged tries again.
                        lastSaveTime = saveStartTime;

                        Intent broadcast = new Intent();

                        broadcast.setAction(AudioCacheService.BROADCAST_SAVED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(broadcast);

                        savingFile = "";

                        // startLoad clears queuedLoad itself when it starts the file. The reset
                        // here covers the case where startLoad skipped it because that file was
                        // already loading.
                        if ((queuedLoad != null) && (queuedLoad.length() > 0)) {
                            startLoad(queuedLoad);

                            queuedLoad = "";
                        }
                    }
                }
            } else if ("com.Dravodex.Adam.Songs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        // A cancelled save leaves lastSaveTime as it was, so the changes still
                        // count as unsaved.
                        sendCancelled(filename);

                        savingFile = "";

                        if ((queuedLoad != null) && (queuedLoad.length() > 0)) {
                            startLoad(queuedLoad);

                            queuedLoad = "";
                        }
                    }
                }
            } else if ("com.Dravodex.Adam.Songs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        // Goes out as the generic error with an empty file and no message.
                        sendErrorBroadcast();

                        savingFile = "";

                        if ((queuedLoad != null) && (queuedLoad.length() > 0)) {
                            startLoad(queuedLoad);

                            queuedLoad = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader outcomes. A result flagged MERGE_AND_DELETE folds another cache file into the
     * current one. Any other result applies only when it names the current or loading file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Dravodex.Adam.Songs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if ((filename != null) && (filename.length() > 0)) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        boolean merged = false;

                        // Merge the loaded map into the current one, then drop the loaded file and its registration
                        if (!filename.equals(currentFile)) {
                            // The map registered under the loaded name receives the current map's
                            // entries, then becomes the current map and is registered under
                            // currentFile. From then on both sets of entries live in one map saved
                            // under the current name.
                            AudioCacheMap map = getCacheMap(filename);

                            if (map != null) {
                                map.deleteListener = mapListener;
                                map.statusListener = statusListener;

                                if (map != cache) {
                                    if (cache != null) {
                                        map.mergeFrom(cache);
                                    }
                                }

                                cache = map;

                                registerCache(currentFile, cache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted asynchronously, and only if
                                // it exists.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();

                                if (file.exists()) {
                                    new FileDeleter(new MergedCacheDeleteCallback(AudioCacheService.this, path)).execute(path);
                                }

                                // The flag lets wasNotFound report the merged name after its file
                                // is gone. Its table entry is dropped as well.
                                markNotFound(AudioCacheService.this, filename);

                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                merged = true;
                            }
                        }

                        // A merge counts as a change, so the next save writes the merged map.
                        // Nothing is broadcast when the name was the current file or no map was
                        // registered under it.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();

                            sendLoaded(filename);
                        }
                    } else {
                        // A plain load only applies if its file is still the current file; a
                        // result for any other file is dropped, ending only its load.
                        if (filename.equals(currentFile)) {
                            // mergeLocal is true, so if a different map is registered under this
                            // name, the current map's entries are merged into it. If it is the
                            // same map, nothing is merged.
                            setCurrentFile(filename, true);

                            if (filename.equals(queuedLoad)) {
                                queuedLoad = "";
                            }

                            // A load counts as a change, so hasChanged stays true until the next
                            // successful save.
                            lastChangeTime = System.currentTimeMillis();

                            sendLoaded(filename);

                            loadingFile = "";
                        } else if (filename.equals(loadingFile)) {
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.Dravodex.Adam.Songs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if ((filename != null) && (filename.equals(loadingFile))) {
                    sendCancelled(filename);

                    loadingFile = "";
                }
            } else if ("com.Dravodex.Adam.Songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // For a merge source, a missing file is only recorded and no error is broadcast.
                // markNotFound ignores a null name.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && (filename.equals(loadingFile))) {
                        sendErrorBroadcast();

                        loadingFile = "";
                    }
                }
            } else if ("com.Dravodex.Adam.Songs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Errors on a merge source are dropped. Only the file being loaded reports one.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if ((filename != null) && (filename.equals(loadingFile))) {
                        sendErrorBroadcast();

                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles downloader outcomes. A result counts for this map when it was started for the
     * current cache file or when the map already reports the key as downloaded. Only such results
     * change the map, and terminal ones free one slot of activeDownloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.Dravodex.Adam.Songs.extra.AUDIO_CACHE_FILENAME");
            // Compared with currentFile when the result arrives. A download started before a
            // switch of cache file no longer matches.
            boolean match = ((cacheFilename != null) && cacheFilename.equals(currentFile));

            if ("com.Dravodex.Adam.Songs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (match || (cache.isDownloaded(fromUri))) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Added here too, so a download that begins without startDownload is still
                        // tracked as pending.
                        addPending(fromUri);

                        Intent broadcast = new Intent();

                        broadcast.setAction(BROADCAST_DOWNLOADING);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                        broadcast.putExtra(EXTRA_TO_PATH, toPath);

                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            } else if ("com.Dravodex.Adam.Songs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (match || (cache.isDownloaded(fromUri))) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // The keep flag is set before the status, so the entry is already marked
                        // to keep when DOWNLOADED is reported.
                        cache.setKeepFlag(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // Runs only when autoplay was requested. A cancelled PendingIntent is
                        // ignored.
                        if (intent.getBooleanExtra("com.Dravodex.Adam.Songs.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Dravodex.Adam.Songs.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        boolean updateNotification;

                        // Results for another cache file lower the count only when this service
                        // had the key pending. Results for the current file always lower it.
                        if (!match) {
                            updateNotification = isPending(fromUri);
                        } else {
                            updateNotification = true;
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        sendDownloaded(fromUri, toPath);

                        if (updateNotification) {
                            activeDownloads --;

                            // Example: two downloads started give activeDownloads 2. The first
                            // result leaves 1 and keeps the notification. The second reaches 0,
                            // saves if changed and removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // Downloads belonging to another cache file are recorded by the updater service
                    if (!match) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // All three strings must be non-empty. The whole result intent is copied,
                        // so the updater also gets autoplay and the other extras, and then key and
                        // path are set under the updater's names.
                        if ((cacheFilename != null) && (!cacheFilename.isEmpty()) && (fromUri != null) && (!fromUri.isEmpty()) && (toPath != null) && (!toPath.isEmpty())) {
                            Intent updateIntent = new Intent("com.Dravodex.Adam.Songs.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                            updateIntent.putExtras(intent.getExtras());

                            updateIntent.putExtra("com.Dravodex.Adam.Songs.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updateIntent.putExtra("com.Dravodex.Adam.Songs.extra.KEY", fromUri);
                            updateIntent.putExtra("com.Dravodex.Adam.Songs.extra.PATH", toPath);

                            // Started as a foreground service, so from API 26 it must call
                            // startForeground soon after starting.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.Dravodex.Adam.Songs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (match || (cache.isDownloaded(fromUri))) {
                        long progress = intent.getLongExtra("com.Dravodex.Adam.Songs.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.Dravodex.Adam.Songs.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        String filename = "";

                        // The notification shows the last path segment. Example:
                        // /data/cache/song.mp3 shows song.mp3. A path with only backslashes is
                        // split on those, and a path with neither separator is shown whole.
                        if (toPath != null) {
                            int loc = toPath.lastIndexOf('/');

                            if (loc < 0) {
                                loc = toPath.lastIndexOf('\\');
                            }

                            if (loc >= 0) {
                                filename = toPath.substring(loc + 1);
                            } else {
                                filename = toPath;
                            }
                        }

                        // Total and progress bytes default to 0 when absent and are passed to
                        // setProgress as int maximum and current values.
                        Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int)total, (int)progress, false).build();

                        // Using the foreground id updates the notification that startForeground
                        // posted.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.Dravodex.Adam.Songs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (match || (cache.isDownloaded(fromUri))) {
                        // The CANCELLED status is set whenever the result counts for this map. The
                        // count drops only when the download is for the current file or pending
                        // here.
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        if (match || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads --;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.Dravodex.Adam.Songs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (match || (cache.isDownloaded(fromUri))) {
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);

                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                        if ((message != null) && (message.length() > 0)) {
                            // A sent message is passed on with the key. Otherwise the generic
                            // error goes out.
                            sendErrorMessage(fromUri, message);
                        } else {
                            sendErrorBroadcast();
                        }

                        if (match || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads --;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles updater outcomes, for downloads recorded into cache files other than the current
     * one. Pending keys are released here and free a slot of activeDownloads, just as downloader
     * results do.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Dravodex.Adam.Songs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.Dravodex.Adam.Songs.extra.KEY");

                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.Dravodex.Adam.Songs.extra.PATH");

                    // Autoplay runs here for downloads handed to the updater, after the updater
                    // has reported them saved.
                    if (intent.getBooleanExtra("com.Dravodex.Adam.Songs.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.Dravodex.Adam.Songs.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // DOWNLOADED is broadcast either way. Only a pending key also lowers the
                    // count.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        sendDownloaded(key, path);

                        activeDownloads --;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        sendDownloaded(key, path);
                    }
                }
            } else if ("com.Dravodex.Adam.Songs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.Dravodex.Adam.Songs.extra.KEY");

                if ((key != null) && (key.length() > 0)) {
                    // Cancellation sends nothing. It only releases a pending key and its slot.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads --;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.Dravodex.Adam.Songs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.Dravodex.Adam.Songs.extra.KEY");

                if ((key != null) && (key.length() > 0)) {
                    // Updater errors likewise send nothing. They only release a pending key and
                    // its slot, saving when the count reaches zero.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads --;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
