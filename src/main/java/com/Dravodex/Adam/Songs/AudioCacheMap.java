/*
 * Map from audio URI to CacheItem, the in-memory form of a cache file, shared across threads by
 * locking on the map object. read and write share one binary layout: an item count, then for each
 * item its key, path, status name, progress and keep flag. mergeFrom lets a newly loaded map
 * overwrite entries and deletes the old files of entries it replaces.
 */
package com.Dravodex.Adam.Songs;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cached audio files by key (the audio's URI). Its methods may be called from the helper
 * services' threads; listeners are called outside the lock.
 */
final class AudioCacheMap {
    /**
     * Told whether a file replaced by {@link #mergeFrom} was deleted.
     */
    interface DeleteListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** The folder downloads go to, given by {@link AudioApplication} */
    static String directory = "";

    /**
     * Each listener is read once into a local before the null check, so clearing it on another
     * thread between the check and the call cannot cause a null dereference.
     */
    volatile CacheController.CacheStatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Creates the entry on first use, so every setter makes the key present. Callers hold the
     * lock, or, as in read, use a map no other thread has yet.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * The listener gets the status passed in, not a reread value, so it reports this change even
     * if another thread changes the status again first.
     */
    void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        CacheController.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    synchronized void setKeepFlag(String key, boolean keepFlag) {
        item(key).keepFlag = keepFlag;
    }

    synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * A missing key gives an empty path, never null; isInCache and the main screen treat empty as
     * not cached.
     */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    /**
     * The default item for a missing key is not stored, so changing it leaves the map untouched.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * A present key whose path was never set still counts as not cached.
     */
    boolean isInCache(String key) {
        return getPath(key).length() > 0;
    }

    synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.status == CacheItem.Status.DOWNLOADED;
    }

    String getDirectory() {
        return directory;
    }

    /**
     * @return a file in the download folder named after the key's last path segment
     */
    String createPath(String key) {
        // Two keys with the same last segment, such as .../a/song.mp3 and .../b/song.mp3, both map
        // to directory/song.mp3.
        return new File(directory, Uri.parse(key).getLastPathSegment()).getPath();
    }

    /**
     * Puts the other map's items over this map's. A replaced item's own file, when it differs from
     * the new item's and exists, is deleted, and the result goes to the delete listener.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        // The other map is copied under its own lock, then entries go in under this lock one at a
        // time, so the two locks are never held together.
        synchronized (other) {
            otherItems = new HashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
            final String key = entry.getKey();
            CacheItem old;
            synchronized (this) {
                old = items.put(key, entry.getValue());
            }
            // Example: the old path is x.mp3, the new one is y.mp3 and x.mp3 exists, so x.mp3 is
            // deleted. An empty or identical old path keeps the file. The CacheItem objects
            // themselves are shared between both maps, not copied.
            if (old != null && old.path.length() > 0 && !old.path.equals(entry.getValue().path) && new File(old.path).exists()) {
                final String path = old.path;
                // deleteListener is read when the deletion finishes on the main thread, not when
                // it is queued.
                new FileDeleter(deleted -> {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(key, path, deleted);
                    }
                }).execute(path);
            }
        }
    }

    /**
     * Reads a map from a file of the application's private storage.
     * @throws java.io.FileNotFoundException when there is no such file
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // Reads exactly count entries; a truncated file ends in EOFException, an IOException that
        // propagates.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readUTF());
                item.path = in.readUTF();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.keepFlag = in.readBoolean();
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Writes this map to a file of the application's private storage, replacing it.
     */
    synchronized void write(Context context, String filename) throws IOException {
        // The lock is held for the whole write, so the count written matches the entries that
        // follow it.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().path);
                out.writeUTF(entry.getValue().status.name());
                out.writeInt(entry.getValue().progress);
                out.writeBoolean(entry.getValue().keepFlag);
            }
        }
    }
}
