/*
 * Robolectric tests that drive Audio514814_PlaylistManager with action intents and check the local
 * broadcasts it sends back. setUp registers one receiver for five broadcast actions, and it
 * appends each delivered intent to the shared broadcasts list. The run helper clears that list,
 * sends one intent through AppStart and requires exactly one reply. The tests also share the
 * manager's static current playlist. They set it before expand or save and clear it before a load,
 * so the result can only come from the saved file.
 */
package com.Dravodex.Adam.Songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = Audio514814_PlaylistManager.getActionPrefix();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppStart.reset();
        IntentFilter filter = new IntentFilter();
        // Each action is the prefix, then "broadcast.", then the name, so ERROR becomes PREFIX +
        // "broadcast.ERROR".
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent matches only if every category it carries is in the filter, so broadcasts
        // tagged with the default category still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver keeps intents in delivery order and never clears the list, so tests that
        // skip run must clear it themselves.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent intent(String action) {
        // Builds an explicit intent for the manager class with no data URI; its action is the
        // prefix, then "action.", then the name.
        return new Intent(PREFIX + "action." + action, null, app, Audio514814_PlaylistManager.class);
    }

    private Intent expandIntent() {
        // An expansion reads four array resources: the files, titles, descriptions and track
        // types.
        return intent("EXPAND").putExtra(Audio514814_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audio514814_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audio514814_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audio514814_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
    }

    /** Runs the intent through the service and returns the one broadcast it sent */
    private Intent run(Intent intent) throws Exception {
        // The list is cleared first so that the size check counts only this intent's replies; a
        // second broadcast would fail the assertion.
        broadcasts.clear();
        AppStart.run(intent);
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(Audio514814_PlaylistManager.EXTRA_STATUS);
    }

    /**
     * A one-track seed playlist with id "id", name "name", attribute a=1 and extra e=2, so the
     * tests can check that these fields survive expansion, saving and loading.
     */
    private static Playlist playlist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.attributes.put("a", "1");
        expander.extras.put("e", "2");
        return expander.expand(new String[] {"http://localhost/x.mp3"}, new String[] {"X"}, new String[] {"Dx"}, new String[] {"T"}).build();
    }

    @Test
    public void expandSavesAndLoadGivesItBack() throws Exception {
        Audio514814_PlaylistManager.setCurrentPlaylist(playlist());
        broadcasts.clear();
        // This bypasses run because expanding with save-after-expanding sends two broadcasts,
        // EXPANDED and then SAVED.
        AppStart.run(expandIntent().putExtra(Audio514814_PlaylistManager.EXTRA_FILENAME, "list")
                .putExtra(Audio514814_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        Playlist expanded = Audio514814_PlaylistManager.getCurrentPlaylist();
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        // The expanded playlist takes its track count from the titles array and its per-track
        // fields from the matching index of each array.
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[1], expanded.tracks.get(1).title);
        assertEquals(app.getResources().getStringArray(R.array.playlist_descriptions)[1], expanded.tracks.get(1).description);
        assertEquals(app.getResources().getStringArray(R.array.playlist_track_types)[1], expanded.tracks.get(1).type);
        assertEquals("id", expanded.id);
        assertEquals("2", expanded.extras.get("e"));

        Audio514814_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = run(Audio514814_PlaylistManager.createLoadIntent(app, "list"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("id", loaded.getStringExtra(Audio514814_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist reloaded = Audio514814_PlaylistManager.getCurrentPlaylist();
        assertEquals("name", reloaded.name);
        assertEquals("1", reloaded.attributes.get("a"));
        // Reading index 2 needs the resource arrays to hold at least three entries.
        assertEquals(expanded.tracks.get(2).source, reloaded.tracks.get(2).source);
        assertEquals(titles[2], reloaded.tracks.get(2).title);
        assertEquals(PlaylistStatus.FRESH, Audio514814_PlaylistManager.readStatus(app));
        assertFalse(Audio514814_PlaylistManager.isLoading(app));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        Audio514814_PlaylistManager.setCurrentPlaylist(playlist());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", run(intent("SAVE").putExtra(Audio514814_PlaylistManager.EXTRA_FILENAME, "saved")).getAction());
        // The saved file is the file of that name in the app's private files directory, and it
        // must not be empty.
        assertTrue(app.getFileStreamPath("saved").length() > 0);
        assertEquals(PlaylistStatus.SAVED, Audio514814_PlaylistManager.readStatus(app));
        assertFalse(Audio514814_PlaylistManager.isSavingOrExpanding(app));
    }

    @Test
    public void cancelEndsLoadAndExpansion() throws Exception {
        Audio514814_PlaylistManager.setCurrentPlaylist(playlist());
        // Saving first gives the load intent a file to read.
        AppStart.run(intent("SAVE").putExtra(Audio514814_PlaylistManager.EXTRA_FILENAME, "list"));
        Intent load = Audio514814_PlaylistManager.createLoadIntent(app, "list");
        for (Intent intent : new Intent[] {load, expandIntent()}) {
            Audio514814_PlaylistManager service = Robolectric.buildService(Audio514814_PlaylistManager.class).create().get();
            // The cancel intent reaches a fresh service through onStartCommand before
            // onHandleIntent runs the work, so the work sees the cancel as it starts.
            service.onStartCommand(intent("CANCEL"), 0, 1);
            broadcasts.clear();
            service.onHandleIntent(intent);
            // Local broadcasts are delivered on the main looper, so it is idled before the list is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(PREFIX + "broadcast.ERROR", broadcasts.get(0).getAction());
            assertEquals(intent == load ? "CANCELLED_LOADING" : "CANCELLED_EXPANDING", status(broadcasts.get(0)));
        }
        // After a cancelled expansion, the manager no longer reports that it is expanding.
        assertFalse(Audio514814_PlaylistManager.isExpanding(app));
    }

    @Test
    public void loadErrors() throws Exception {
        // A missing file yields NOT_FOUND, while an empty name yields ERROR_LOADING.
        assertEquals("NOT_FOUND", status(run(Audio514814_PlaylistManager.createLoadIntent(app, "missing"))));
        assertEquals("ERROR_LOADING", status(run(Audio514814_PlaylistManager.createLoadIntent(app, ""))));
        // Three arbitrary bytes are not a readable playlist, so loading them yields
        // PLAYLIST_NOT_LOADED with ERROR_LOADING.
        app.openFileOutput("broken", Context.MODE_PRIVATE).write(new byte[] {1, 2, 3});
        Intent broken = run(Audio514814_PlaylistManager.createLoadIntent(app, "broken"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", broken.getAction());
        assertEquals("ERROR_LOADING", status(broken));

        Audio514814_PlaylistManager.setCurrentPlaylist(playlist());
        AppStart.run(intent("SAVE").putExtra(Audio514814_PlaylistManager.EXTRA_FILENAME, "old"));
        // The sleep moves the wall clock and idleFor moves the looper clock by one second, so the
        // file is older than the 1 ms maximum age under either clock and loads as STALE.
        Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("STALE", status(run(Audio514814_PlaylistManager.createLoadIntent(app, "old")
                .putExtra(Audio514814_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L))));
    }

    @Test
    public void expandAndSaveErrors() throws Exception {
        // No playlist is set in this test, and the expansion fails with ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", status(run(expandIntent())));
        assertEquals("ERROR_SAVING", status(run(intent("SAVE").putExtra(Audio514814_PlaylistManager.EXTRA_FILENAME, "x"))));
        Audio514814_PlaylistManager.setCurrentPlaylist(playlist());
        // A save fails with ERROR_SAVING both when no playlist is set and when the intent has no
        // file name.
        assertEquals("ERROR_SAVING", status(run(intent("SAVE"))));
    }
}
