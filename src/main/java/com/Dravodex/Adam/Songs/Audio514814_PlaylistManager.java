package com.Dravodex.Adam.Songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.Dravodex.Adam.Songs.Playlist.PlaylistExpander;
import com.Dravodex.Adam.Songs.Playlist.PlaylistExpander.PlaylistExpanderState;
import com.Dravodex.Adam.Songs.Playlist.PlaylistFile;
import com.Dravodex.Adam.Songs.Playlist.PlaylistFile.PlaylistFileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 
 * The {@link IntentService} which loads, expands and saves playlists off the main application thread.
 * Results are sent to the UI caller via the local broadcaster. Loading and expansion can be cancelled,
 * and other callers can check the current {@link PlaylistStatus}, which is stored in {@link SharedPreferences}.
 */
public class Audio514814_PlaylistManager extends IntentService {
    /**
     * The prefix for all playlist manager intent actions
     */
    private static final String ACTION_PREFIX = "com.Dravodex.Adam.Songs.Audio514814.PlaylistManager.";
    /**
     * The name of the shared preferences holding the playlist status
     */
    private static final String PREFS_NAME = "com.Dravodex.Adam.Songs.Audio514814.PlaylistManager";
    /**
     * The preference key of the playlist status
     */
    private static final String KEY_STATUS = "STATUS";
    /**
     * The intent action for loading a playlist from a file
     */
    private static final String INTENT_ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * The intent action for expanding the current playlist from string array resources
     */
    private static final String INTENT_ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * The intent action for saving the current playlist to a file
     */
    private static final String INTENT_ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Action to trigger cancellation of load and/or expand operations in progress
     */
    private static final String INTENT_ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    // Extras used as defined by each action:
    /**
     * Playlist filename
     */
    static final String EXTRA_FILENAME = "com.Dravodex.Adam.Songs.PlaylistManager.extra.FILENAME";
    /**
     * The maximum age in milliseconds of a playlist file, past which a loaded playlist is considered stale
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.Dravodex.Adam.Songs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The id of the string array resource with the playlist files
     */
    static final String EXTRA_FILES_RES_ID = "com.Dravodex.Adam.Songs.PlaylistManager.extra.FILES_RES_ID";
    /**
     * The id of the string array resource with the titles corresponding to 
     * the playlist files, in the same order
     */
    static final String EXTRA_TITLES_RES_ID = "com.Dravodex.Adam.Songs.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * The id of the string array resource with the track types corresponding to 
     * the playlist files/titles, in the same order
     */
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.Dravodex.Adam.Songs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * The id of the string array resource with the descriptions corresponding to 
     * the playlist files/titles/types, in the same order
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Dravodex.Adam.Songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * When set to true, the expanded playlist is saved to the given filename
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Dravodex.Adam.Songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The playlist status of the request
     */
    static final String EXTRA_STATUS = "com.Dravodex.Adam.Songs.PlaylistManager.extra.STATUS";
    /**
     * The playlist id of the request
     */
    static final String EXTRA_PLAYLIST_ID = "com.Dravodex.Adam.Songs.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The broadcast action for a successfully loaded playlist
     */
    private static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * The broadcast sent when a playlist failed to load
     */
    private static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * The broadcast sent when a playlist expansion has been completed
     */
    private static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * The broadcast sent when a playlist has been successfully saved as a file
     */
    private static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * The broadcast sent when an operation of the playlist manager fails or is cancelled
     */
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /** The current playlist the service has loaded or expanded */
    private static Playlist currentPlaylist;
    /** The status of the current playlist operation */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /*
     * The broadcaster used by the service to send playlist events to the UI activity
     */
    private LocalBroadcastManager broadcaster;
    /**
     * The volatile task which enables the loader thread to flag cancellation of a playlist load operation
     */
    private volatile PlaylistFile loadTask;
    /**
     * The volatile task which enables the expander thread to flag cancellation of a playlist expansion operation
     */
    private volatile PlaylistExpander expandTask;
    /**
     * The cancellation request flag - set by the cancel request
     */
    private volatile boolean cancelRequested;

    
    /**
     * Instantiates a new playlist manager
     */
    public Audio514814_PlaylistManager() {
        // The name labels the single worker thread; queued intents are handled one at a time on
        // it.
        super("Audio514814_PlaylistManager");
    }
    
    /**
     * Creates the load intent used to make requests for a specific playlist file to be loaded by this class
     * @param context the context of the caller
     * @param filename The filename of the playlist
     * @return the load intent
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent loadIntent = new Intent(INTENT_ACTION_LOAD, null /* data */, context, Audio514814_PlaylistManager.class);
        // Add the filename and max age as extras
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. It replaces the one-day
        // default that onHandleIntent uses when the extra is absent.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }
    
    /**
     * Attempts to load the playlist from the application's internal storage, returning a null on failure
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // Kept in a field so onStartCommand and onDestroy can mark it cancelled from another
        // thread while the load runs.
        loadTask = new PlaylistFile();
        Playlist newPlaylist = null;
        PlaylistStatus errorStatus;
        try {
            // The time is taken before loading, so time spent reading does not add to the age.
            final long nowMillisecs = System.currentTimeMillis();
            loadTask.load(this, filename);
            // A cancelled or failed load returns null without setting a status here;
            // onHandleIntent then checks for cancellation.
            if (!loadTask.isCancelled() && loadTask.state != PlaylistFileState.FAILED) {
                // A playlist older than the max age is considered stale
                final long playlistAgeMillisecs = nowMillisecs - loadTask.timestamp;
                // A negative age (a timestamp in the future) also counts as stale. Example:
                // max 86400000 and a file saved 90000000 ms ago gives STALE. A max of 0 or
                // less disables the check.
                if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                newPlaylist = new Playlist(loadTask, this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent stores the playlist and
                // broadcasts it.
                AudioService.onPlaylistLoaded(newPlaylist);
                return newPlaylist;
            }
            return newPlaylist;
        } catch (FileNotFoundException fnfe) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        // Only reached after one of the exceptions.
        setStatus(errorStatus);
        return newPlaylist;
    }
    
    /**
     * Reads the status from permanent storage
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        // The status is kept in preferences so callers can read it from their own context without
        // reaching the service.
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            readStatus = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return readStatus;
    }
    
    /**
     * The prefix for all playlist manager intent actions
     * @return the action prefix
     */
    public static String getActionPrefix() {
        return Audio514814_PlaylistManager.ACTION_PREFIX;
    }

    
    /**
     * @return whether the stored status is expanding
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.EXPANDING;
    }

    
    /**
     * @return whether the stored status is loading or expanding
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        // EXPANDING counts as loading as well.
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * @return whether the stored status is saving or expanding
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * @return the currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        // Static, so it outlives each service instance. It is written on the worker thread in
        // onHandleIntent and read by callers.
        return currentPlaylist;
    }

    /**
     * @param playlist the currentPlaylist to set
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio514814_PlaylistManager.currentPlaylist = playlist;
    }

    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // loadTask also holds the task of a save in progress, so this leaves a running save alone
        // and cancels only a load.
        if (status != PlaylistStatus.SAVING && loadTask != null
                && (loadTask.state == PlaylistFileState.LOADING || loadTask.state == PlaylistFileState.SAVING)) {
            loadTask.state = PlaylistFileState.CANCELLED;
        }
        // Only a pending or running expansion is cancelled.
        if (expandTask != null && (expandTask.state == PlaylistExpanderState.PENDING || expandTask.state == PlaylistExpanderState.RUNNING)) {
            expandTask.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (INTENT_ACTION_LOAD.equals(action)) {
                // The status is stored before the filename is checked, so readers see LOADING at
                // once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Unless otherwise specified in the intent, a playlist older than one day is stale
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist newPlaylist;
                // A null or empty filename gives ERROR_LOADING; broadcastError leaves out a null
                // filename.
                if (filename != null && !"".equals(filename)) {
                    newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loading finishes, so a playlist that did load is still dropped as
                // CANCELLED_LOADING if any cancel flag is set.
                if (cancelRequested || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // currentPlaylist is replaced before the broadcast, so receivers calling
                // getCurrentPlaylist see the new playlist.
                if (newPlaylist != null) {
                	Intent playlistReadyIntent = new Intent();
                	playlistReadyIntent.setAction(BROADCAST_LOADED);
                	playlistReadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	// Store the playlist
                	currentPlaylist = newPlaylist;
                	playlistReadyIntent.putExtra(EXTRA_FILENAME, filename);
                	playlistReadyIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                	broadcaster.sendBroadcast(playlistReadyIntent);
                	return;
                }
                
                // Reached when loading returned null without a cancel. EXTRA_STATUS carries STALE,
                // NOT_FOUND, ERROR_LOADING, or LOADING after a silent failure.
                Intent playlistNotReadyIntent = new Intent();
                playlistNotReadyIntent.setAction(BROADCAST_NOT_LOADED);
                playlistNotReadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistNotReadyIntent.putExtra(EXTRA_STATUS, status.name());
                playlistNotReadyIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(playlistNotReadyIntent);
            } else if (INTENT_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                // Expansion works on the playlist already loaded; with none, it fails immediately.
                Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The id is taken now because currentPlaylist may be replaced before the error
                // broadcasts below.
                String playlistId = loadedPlaylist.id;
            	// A missing extra gives 0, which is not a valid resource id, so getStringArray
            	// throws Resources.NotFoundException.
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A null filename passes this test; savePlaylist then rejects it and reports
            	// ERROR_SAVING.
            	boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before expansion starts skips the expansion.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                } else {
                	Resources r = getResources();
                	if (r != null) {
                		// Stored in the field so a cancel request can reach it; the playlist's
                		// attributes, metadata, properties and extras are carried over.
                		expandTask = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                		// Entries at the same index across these four arrays describe one
                		// track.
                		String[] files = r.getStringArray(filesResId);
                		String[] titles = r.getStringArray(titlesResId);
                		String[] descriptions = r.getStringArray(descriptionsResId);
                		String[] trackTypes = r.getStringArray(trackTypesResId);
                		expandTask.attributes = loadedPlaylist.attributes;
                		expandTask.metadata = loadedPlaylist.metadata;
                		expandTask.properties = loadedPlaylist.properties;

                		expandTask.extras = loadedPlaylist.extras;
                		newPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).build();
                	}
                }
                // A cancel during expansion wins over a playlist that was built.
                if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, before currentPlaylist is replaced
                    // by it.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    Intent playlistExpandedIntent = new Intent();
                    playlistExpandedIntent.setAction(BROADCAST_EXPANDED);
                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Store the expanded playlist replacing the previous playlist
                    currentPlaylist = newPlaylist;
                    playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcaster.sendBroadcast(playlistExpandedIntent);
                    // Saving runs right away on this worker thread; savePlaylist moves the stored
                    // status on from EXPANDED.
                    if (saveAfterExpanding) {
                    	savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (INTENT_ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist is now; a null playlist or a bad filename gives
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (INTENT_ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Saves a playlist to internal storage
     */
    private void savePlaylist(final Playlist playlistToSave, final String filename) {
        boolean playlistSaved = false;
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in loadTask so cancel and onDestroy can reach it; onDestroy skips it while
            // the status is SAVING.
            loadTask = new PlaylistFile(playlistToSave);
            final PlaylistFile saveTask = loadTask;
            try {
                saveTask.state = PlaylistFileState.SAVING;
                DataOutputStream saveStream = null;
                try {
                    // MODE_PRIVATE replaces any existing file of that name in internal storage.
                    saveStream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));
                    saveTask.write(saveStream);
                    saveTask.state = PlaylistFileState.DONE;
                } catch (IOException e) {
                    saveTask.state = PlaylistFileState.FAILED;
                    // Rethrown so the outer catch skips setting playlistSaved.
                    throw e;
                } finally {
                    // Flush and close run even after a failure; an IOException from them also
                    // leaves playlistSaved false, even with state DONE.
                    if (saveStream != null) {
                        try {
                            saveStream.flush();
                        } finally {
                            saveStream.close();
                        }
                    }
                }
                playlistSaved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (playlistSaved) {
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(savedIntent);
            }
        }
        // Covers both rejected input and a write failure.
        if (!playlistSaved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Sets the status and stores it in the shared preferences
     * @param playlistStatus the status to set
     */
    private void setStatus(final PlaylistStatus playlistStatus) {
        // The field is set first because broadcastError reads it. commit writes synchronously, so
        // readStatus sees the new value at once.
        status = playlistStatus;
        SharedPreferences sp = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(KEY_STATUS, playlistStatus.name());
                ed.commit();
            }
        }
    }
    
    /**
     * Broadcasts a playlist error, including the status as an extra
     * @param filename the playlist filename
     * @param playlistId the current playlist id
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Taken from the field, so setStatus must run before each broadcastError call.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Cancel is handled here on the calling thread. In onHandleIntent it would wait in the
    	// queue behind the very work it should stop.
    	if (intent != null && INTENT_ACTION_CANCEL.equals(intent.getAction())) {
    		cancelRequested = true;
    		if (loadTask != null) {
    			loadTask.state = PlaylistFileState.CANCELLED;
    		}
    		if (expandTask != null) {
    			expandTask.cancel();
    		}
    		// super.onStartCommand still queues the cancel intent, and onHandleIntent ignores it.
    		stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }


}
