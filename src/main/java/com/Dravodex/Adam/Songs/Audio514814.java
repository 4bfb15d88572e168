/*
 * Main list screen: it loads a playlist, lists its titles, and on a tap finds the track's cached
 * file or remote source, gathers album info and starts playback. onCreate registers for the
 * playlist manager's local broadcasts, binds the cache service and asks for PLAYLIST_FILE to be
 * loaded. The receiver either requests an expansion from resource arrays, when no file exists, or
 * fills the list from the current playlist. A tap shows the progress dialog and looks the track up
 * in getAudioTrack, whose answer comes back through AudioItemTrackCallback to onGetAudioItem. The
 * track fields are filled by AudioItemInfoCallback, saved to preferences and read back by
 * AudioService.
 */
package com.Dravodex.Adam.Songs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: lists the playlist's titles and shows the track info of a tapped track.
 */
public class Audio514814 extends ListActivity {
    /**
     * The same name is used for the load request and as the expansion's save target, so a later
     * start finds the file and takes the LOADED path.
     */
    static final String PLAYLIST_FILE = "playlist";
    static final String CACHE_FILE = "audio_cache";
    /**
     * AudioService reads KEY_TRACK_SOURCE from these preferences to know what to play, so save
     * must run before startAudioService.
     */
    static final String PREFS_NAME = "Audio514814";
    static final String KEY_TRACK_SOURCE = "trackSource";

    /**
     * These fields describe the last tapped track. They start as empty strings, not null, because
     * onCreateDialog calls length() on albumArtFile.
     */
    String trackSource = "";
    String trackTitle = "";
    String trackExtra = "";
    String albumName = "";
    String albumArtFile = "";
    String albumArtUrl = "";
    /**
     * Set only by AudioItemTrackCallback, for error codes -3 and -1.
     */
    String trackErrorMessage = "";
    boolean trackInfoReady;
    private AudioCacheService cacheService;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a load that found no file ends in PLAYLIST_NOT_LOADED; LOADED and EXPANDED both
            // fall to the else branch, which lists the current playlist's titles.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                // No playlist file yet: expand an empty playlist from the arrays and save it
                Audio514814_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(PLAYLIST_FILE, getString(R.string.app_name)).build());
                // The EXPAND request passes the four resource arrays and asks for the result to be
                // saved under PLAYLIST_FILE. Meanwhile getCurrentPlaylist already returns the
                // empty playlist set just above.
                startService(new Intent(Audio514814_PlaylistManager.getActionPrefix() + "action.EXPAND", null, Audio514814.this, Audio514814_PlaylistManager.class)
                        .putExtra(Audio514814_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                        .putExtra(Audio514814_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                        .putExtra(Audio514814_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                        .putExtra(Audio514814_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                        .putExtra(Audio514814_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                        .putExtra(Audio514814_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
            } else {
                // Titles keep playlist order, so list position i is tracks index i, which
                // onListItemClick relies on.
                List<String> titles = new ArrayList<>();
                for (AudioItem item : Audio514814_PlaylistManager.getCurrentPlaylist().tracks) {
                    titles.add(item.title);
                }
                // The adapter is replaced on every broadcast, so an EXPANDED broadcast that
                // follows the empty playlist refreshes the list.
                setListAdapter(new ArrayAdapter<>(Audio514814.this, android.R.layout.simple_list_item_1, titles));
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // CACHE_FILE is the same name AudioService passes to AudioCacheService.getCacheMap, so
            // both sides use one map.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheService.setCurrentFile(CACHE_FILE, false);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered before the load is started at the end of onCreate, so the
        // first answer has a listener.
        IntentFilter filter = new IntentFilter(Audio514814_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(Audio514814_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(Audio514814_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // BIND_AUTO_CREATE creates the cache service if it is not running; the connection arrives
        // later, asynchronously.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        startService(Audio514814_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // A broadcast that arrives after this point finds no receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        AudioItem item = Audio514814_PlaylistManager.getCurrentPlaylist().tracks.get(position);
        // On the local-file path, AudioItemInfoCallback removes this progress dialog (id 3) once
        // the album info is applied.
        showDialog(3);
        getAudioTrack(item, new AudioItemTrackCallback(this, item));
    }

    /**
     * Finds what an item plays from: the cached file when it exists, else the source, queued for
     * download, while there is a network.
     */
    private void getAudioTrack(AudioItem item, AudioItemListener listener) {
        // An empty path means the key has no cache entry. A path whose file is gone from disk is
        // also treated as not cached.
        String path = cacheService.getPath(item.source);
        if (path.length() > 0 && new File(path).exists()) {
            listener.onAudioTrack(new AudioTrack(path, true));
        } else if (ConnectivityChecker.isAvailable()) {
            cacheService.queueDownload(item.source);
            listener.onAudioTrack(new AudioTrack(item.source, false));
        } else {
            // The error (code -3) is reported before the null track, so trackErrorMessage is
            // already set when onGetAudioItem handles the null.
            listener.onAudioError(getString(R.string.no_network), -3);
            listener.onAudioTrack(null);
        }
    }

    /**
     * Null goes to AudioErrorRunnable and a remote source goes to AudioItemRunnable, both posted
     * to the UI thread. A local file has its album info read right here, on the calling thread.
     */
    void onGetAudioItem(AudioItem item, AudioTrack trk) {
        if (trk == null) {
            runOnUiThread(new AudioErrorRunnable(this));
        } else if (trk.local) {
            new AudioItemInfoCallback(this, item).onTrackInfo(readTrackInfo(trk.source));
        } else {
            runOnUiThread(new AudioItemRunnable(this, item));
        }
    }

    /**
     * @return the album's name and embedded picture of a local file, or null when it has neither
     *         or can't be read
     */
    private TrackInfo readTrackInfo(String path) {
        // If both the album name and the picture are missing, the null result makes the callback
        // clear the album fields.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            byte[] art = retriever.getEmbeddedPicture();
            if (album == null && art == null) {
                return null;
            }
            TrackInfo info = new TrackInfo();
            if (album != null) {
                info.albumName = album;
            }
            if (art != null) {
                // Every track writes to the same album_art file, so a new picture overwrites the
                // previous one.
                File file = new File(getCacheDir(), "album_art");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(art);
                }
                // The path is what onCreateDialog tests for emptiness; the URI is what it loads
                // the picture from.
                info.albumArtFile = file.getPath();
                info.albumArtUrl = Uri.fromFile(file).toString();
            }
            return info;
        } catch (RuntimeException | IOException e) {
            return null;
        } finally {
            try {
                // release runs on every path, including the early null return.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * commit writes synchronously, so AudioService, which is started right after this, reads the
     * new source.
     */
    void save() {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                .putString(KEY_TRACK_SOURCE, trackSource)
                .putString("trackTitle", trackTitle)
                .putString("trackExtra", trackExtra)
                .putString("albumName", albumName)
                .putString("albumArtFile", albumArtFile)
                .putString("albumArtUrl", albumArtUrl)
                .commit();
    }

    /**
     * Drops the track info dialog, so that it is built afresh for the new track.
     */
    void updateInfoController() {
        removeDialog(2);
    }

    void startAudioService() {
        startService(new Intent(this, AudioService.class));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 3 is the progress dialog shown by onListItemClick. Id 2 holds the track info and
        // takes the fields' values only when it is built, which is why updateInfoController drops
        // it first.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            return progress;
        } else if (id == 2) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(trackTitle)
                    .setMessage(albumName)
                    .setPositiveButton(android.R.string.ok, null);
            // The picture view is added only when a picture was written; otherwise the dialog
            // shows only the title and album name.
            if (albumArtFile.length() > 0) {
                View view = getLayoutInflater().inflate(R.layout.album_art, null);
                ((ImageView) view.findViewById(R.id.album_art)).setImageURI(Uri.parse(albumArtUrl));
                builder.setView(view);
            }
            return builder.create();
        }
        return super.onCreateDialog(id);
    }
}
