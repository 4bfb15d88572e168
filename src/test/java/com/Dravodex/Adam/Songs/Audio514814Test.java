/*
 * Robolectric tests of the launcher activity: each starts with cleared static state, the
 * playlist's files registered with the media player shadow, the cache service bound and the
 * activity launched. Taps go through the list view and the main looper, and the services they
 * start are run by hand in start order, first AudioCacheService's download, then AudioService. The
 * last two tests measure AspectRatioImageView against a 100 by 50 drawable.
 */
package com.Dravodex.Adam.Songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio514814Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private String[] files;
    private String[] titles;
    private AudioCacheService cache;
    private Audio514814 activity;

    @Before
    public void setUp() throws Exception {
        AppStart.reset();
        files = app.getResources().getStringArray(R.array.playlist_files);
        titles = app.getResources().getStringArray(R.array.playlist_titles);
        for (String file : files) {
            // Each file gets a 1000 ms duration and no preparation delay, so the player can
            // prepare it and later complete it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        cache = AppStart.bindCacheService();
        activity = AppStart.launch();
    }

    private void assertListsTitles(Audio514814 screen) {
        ListAdapter list = screen.getListAdapter();
        String[] listed = new String[list.getCount()];
        for (int i = 0; i < listed.length; i++) {
            listed[i] = (String) list.getItem(i);
        }
        assertArrayEquals(titles, listed);
    }

    private void tap(int position) {
        // The position doubles as the item id; idling then runs what the click posted.
        activity.getListView().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps an uncached track with the network up and runs the AudioService it starts */
    private AudioService playUncached(int position) throws Exception {
        tap(position);
        // The first started service is the cache download for this file; it is consumed here so
        // the next one is AudioService.
        assertEquals(files[position], shadowOf(app).getNextStartedService().getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        return (AudioService) AppStart.run(shadowOf(app).getNextStartedService());
    }

    @Test
    public void firstStartSavesThePlaylistAndTheNextStartLoadsIt() throws Exception {
        assertListsTitles(activity);
        assertTrue(app.getFileStreamPath(Audio514814.PLAYLIST_FILE).exists());
        // After reset the second launch reads the saved file, and the stored status is FRESH.
        AppStart.reset();
        AppStart.bindCacheService();
        assertListsTitles(AppStart.launch());
        assertEquals(PlaylistStatus.FRESH, Audio514814_PlaylistManager.readStatus(app));
    }

    @Test
    public void tapOnCachedTrackShowsItsAlbumAndPlaysTheFile() throws Exception {
        File song = new File(app.getCacheDir(), "first.mp3");
        song.createNewFile();
        // Maps the track's source to an empty local file, so the tap finds it cached.
        cache.cache.setPath(files[0], song.getPath());
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        tap(0);
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        assertNull(shadowOf(activity).getDialogById(3));
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(titles[0], shadowOf(info).getTitle());
        assertEquals("Album", shadowOf(info).getMessage());
        // The tap stores the chosen source in the activity's preferences.
        assertEquals(files[0], app.getSharedPreferences(Audio514814.PREFS_NAME, Context.MODE_PRIVATE).getString(Audio514814.KEY_TRACK_SOURCE, ""));
        AudioService service = (AudioService) AppStart.run(shadowOf(app).getNextStartedService());
        // The service plays the cached path rather than the remote source.
        assertEquals(DataSource.toDataSource(song.getPath()), shadowOf(service.player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
    }

    @Test
    public void tapOnUncachedTrackQueuesItsDownloadAndPlaysTheSource() throws Exception {
        AudioService service = playUncached(1);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(titles[1], shadowOf(info).getTitle());
        assertEquals("", shadowOf(info).getMessage());
        // The uncached tap queued a download while the service streams the source itself.
        assertEquals(CacheItem.Status.QUEUED, cache.getItem(files[1]).status);
        assertEquals(DataSource.toDataSource(files[1]), shadowOf(service.player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
    }

    @Test
    public void tapWithoutNetworkReportsThatTheTrackInfoIsMissing() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(1);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // With no network the progress dialog stays the latest shown, no other dialog follows and
        // no service starts.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(app.getString(R.string.no_network), activity.trackErrorMessage);
    }

    @Test
    public void aTrackThatEndsIsFollowedByTheNextOfThePlaylist() throws Exception {
        AudioService service = playUncached(0);
        // 1500 ms passes the track's 1000 ms duration, so it completes and the next file is
        // loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(DataSource.toDataSource(files[1]), shadowOf(service.player).getDataSource());
    }

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    /**
     * A 2:1 drawable, so each fitted height is half the width, as in 300 wide giving 150.
     */
    private static ShapeDrawable drawable() {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        return drawable;
    }

    @Test
    public void albumArtLayoutFitsTheArtToItsFrame() {
        View frame = LayoutInflater.from(activity).inflate(R.layout.album_art, new FrameLayout(activity), false);
        AspectRatioImageView art = frame.findViewById(R.id.album_art);
        art.setImageDrawable(drawable());
        frame.measure(exactly(300), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // On this first pass the frame has no width yet, so the art fills all 300 and the 2:1
        // drawable gives 150.
        assertEquals(150, art.getMeasuredHeight());
        // Once the frame has a width, the art takes its width ratio of it
        frame.measure(exactly(300), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // 240 of 300 is a width ratio of 0.8, and half of 240 gives the height of 120.
        assertEquals(240, art.getMeasuredWidth());
        assertEquals(120, art.getMeasuredHeight());
    }

    /** A view with a 100x50 drawable in an ancestor of 400x400, measured at exact sizes */
    private AspectRatioImageView measure(String adjust, String widthRatio, int padding, int width, int height) {
        // parentView names the ancestor whose width the ratio applies to, while adjust and
        // widthRatio come from the arguments.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust).addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.parentView, "@id/album_art_frame").build());
        view.setImageDrawable(drawable());
        view.setPadding(padding, padding, padding, padding);
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.album_art_frame);
        // The ancestor's 400 by 400 is set only through layout params, as it is never measured
        // here.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        ancestor.addView(view);
        view.measure(exactly(width), exactly(height));
        return view;
    }

    @Test
    public void aspectRatioImageViewAdjustsEachWayWithinItsAncestor() {
        // With adjust width the height follows the width, 300 giving 150; with adjust height the
        // width follows, 200 giving 400, which also equals the ancestor's 400 at ratio 1.0.
        assertEquals(150, measure("width", "1.0", 0, 300, 1000).getMeasuredHeight());
        assertEquals(400, measure("height", "1.0", 0, 1000, 200).getMeasuredWidth());
        AspectRatioImageView both = measure("width|height", "1.0", 0, 300, 100);
        // Both ways, 300 wide would need 150 high, over the exact 100, so the height holds and the
        // width drops to 200.
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());
        // In a vertical scroll the height is UNSPECIFIED and sets no limit
        both.measure(exactly(300), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(150, both.getMeasuredHeight());
        // Ancestor width 400, ratio 0.5 and padding 20 leave 180 for the drawable's width
        assertEquals(90 + 20, measure("width", "0.5", 10, 1000, 1000).getMeasuredHeight());
    }
}
