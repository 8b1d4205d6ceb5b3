/*
 * Drives both playlist managers by starting them as services with action intents, then reads the
 * local broadcasts they send back. The receiver registered in setUp records every result broadcast
 * for both action prefixes. The helper run clears that record, starts one intent and waits for one
 * named broadcast. Each manager's current playlist is static, so setUp sets both to null. Some
 * tests chain steps, such as expand then load or cancel then load, and each later step relies on
 * the file, status or flag the step before it left.
 */
package com.elmezo.AlBalushiHuzzamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist managers driven by started intents, as the list screens drive them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P52 = Podcast15252_PlaylistManager.getActionPrefix();
    private static final String P53 = Podcast15253_PlaylistManager.getActionPrefix();
    /**
     * The extra prefix comes from one manager but is used with both, so these tests rely on both
     * managers reading and writing the same extra keys.
     */
    private static final String EXTRA = Podcast15253_PlaylistManager.EXTRA_PREFIX;

    private Application app;
    /**
     * A copy-on-write list lets find iterate while the receiver adds broadcasts, without a
     * concurrent-modification failure.
     */
    private final List<Intent> received = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() {
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        // The current playlist is static and outlives a test, so it is cleared here; otherwise an
        // expand could succeed on a playlist a previous test left behind.
        Podcast15252_PlaylistManager.setCurrentPlaylist(null);
        Podcast15253_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String prefix : new String[] {P52, P53}) {
            // Five result names per prefix, so the filter holds ten actions.
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        // An intent matches a filter only if the filter holds every category the intent carries,
        // so broadcasts sent with the default category still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Unregistering stops this test's receiver from recording broadcasts sent after the test
        // ends.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Starts the intent and waits for the manager's broadcast with that name; returns it. */
    private Intent run(Intent intent, String broadcast) {
        // Clearing first means an older broadcast with the same name can't satisfy the wait. For
        // example, in loadFailuresSayWhyNothingWasLoaded the second PLAYLIST_NOT_LOADED would
        // otherwise return the earlier NOT_FOUND intent instead of STALE.
        received.clear();
        app.startService(intent);
        // If the broadcast never arrives, the test fails with the message "no" followed by the
        // broadcast name.
        assertTrue("no " + broadcast, Host.waitFor(() -> find(broadcast) != null, 10000));
        return find(broadcast);
    }

    private Intent find(String action) {
        // Returns the first match in arrival order, or null when none has arrived.
        for (Intent intent : received) {
            if (intent.getAction().equals(action)) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Builds an EXPAND intent whose four resource ids are looked up by name, for example
     * "Podcast15252_files" as an array. Because SAVE_AFTER_EXPANDING is set, one run yields
     * PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
     */
    private Intent expand(String prefix, Class<?> manager, String podcast, String filename) {
        Intent intent = new Intent(prefix + "action.EXPAND", null, app, manager);
        intent.putExtra(EXTRA + "FILES_RES_ID", app.getResources().getIdentifier(podcast + "_files", "array", app.getPackageName()));
        intent.putExtra(EXTRA + "TITLES_RES_ID", app.getResources().getIdentifier(podcast + "_titles", "array", app.getPackageName()));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", app.getResources().getIdentifier(podcast + "_descriptions", "array", app.getPackageName()));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", app.getResources().getIdentifier(podcast + "_track_types", "array", app.getPackageName()));
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    @Test
    public void expandSaveThenLoadGivesBackTheEpisodes() {
        Playlist start = new Playlist("Podcast15252", "Al Balushi");
        // Index 1 is set before expanding; the later load must return 1, which shows the index
        // survives the save and load.
        start.currentTrackIndex = 1;
        Podcast15252_PlaylistManager.setCurrentPlaylist(start);
        // The wait is for SAVED. EXPANDED is only looked up afterwards, which works because
        // received is cleared only at the start of run.
        run(expand(P52, Podcast15252_PlaylistManager.class, "Podcast15252", "p52.playlist"), P52 + "broadcast.PLAYLIST_SAVED");
        assertNotNull(find(P52 + "broadcast.PLAYLIST_EXPANDED"));

        // Dropping the in-memory playlist forces the load to rebuild it from the saved file.
        Podcast15252_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = run(Podcast15252_PlaylistManager.createLoadIntent(app, "p52.playlist"), P52 + "broadcast.PLAYLIST_LOADED");
        assertEquals("Podcast15252", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // FRESH is the status after a successful load.
        assertEquals(PlaylistStatus.FRESH, Podcast15252_PlaylistManager.getStatus(app));

        Playlist playlist = Podcast15252_PlaylistManager.getCurrentPlaylist();
        String[] files = app.getResources().getStringArray(R.array.Podcast15252_files);
        String[] titles = app.getResources().getStringArray(R.array.Podcast15252_titles);
        assertEquals(files.length, playlist.getCount());
        assertEquals(1, playlist.getCurrentIndex());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], playlist.getItem(i).uri);
            assertEquals(titles[i], playlist.getItem(i).title);
            assertEquals("Al Balushi", playlist.getItem(i).album);
        }
        // The bundled first episode plays from assets, the others are downloadable URLs.
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(1).isRemoteUrl());
        assertEquals("episode2.mp3", playlist.getItem(1).name);
    }

    @Test
    public void loadFailuresSayWhyNothingWasLoaded() throws Exception {
        // A file name that was never written gives NOT_FOUND.
        Intent missing = run(Podcast15253_PlaylistManager.createLoadIntent(app, "none.playlist"), P53 + "broadcast.PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        // A file saved a moment ago is stale under a maximum age of one millisecond.
        Playlist playlist = new Playlist("Podcast15253", "Huzza");
        new Playlist.PlaylistLoader(playlist).save(app, "old.playlist");
        // Sleeping 20 ms makes the file's age at least 20 ms, well past the 1 ms limit set two
        // lines below.
        Thread.sleep(20);
        Intent load = Podcast15253_PlaylistManager.createLoadIntent(app, "old.playlist");
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        Intent stale = run(load, P53 + "broadcast.PLAYLIST_NOT_LOADED");
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        // A stale file leaves no current playlist behind.
        assertNull(Podcast15253_PlaylistManager.getCurrentPlaylist());

        // A file that is not a playlist is a load error.
        try (FileOutputStream out = app.openFileOutput("bad.playlist", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        // The other manager loads this file, so both managers read from the app's files area.
        Intent bad = run(Podcast15252_PlaylistManager.createLoadIntent(app, "bad.playlist"), P52 + "broadcast.PLAYLIST_NOT_LOADED");
        assertEquals("ERROR_LOADING", bad.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandWithoutPlaylistAndCancelAreReportedAsErrors() {
        // setUp left no current playlist, so EXPAND fails with ERROR_EXPANDING. readStatus then
        // shows that status was also stored.
        Intent error = run(expand(P53, Podcast15253_PlaylistManager.class, "Podcast15253", "p53.playlist"), P53 + "broadcast.ERROR");
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast15253_PlaylistManager.readStatus(app));

        // Without the resource ids there are no tracks to add: an error, not a crash.
        Podcast15252_PlaylistManager.setCurrentPlaylist(new Playlist("Podcast15252", "Al Balushi"));
        // A bare EXPAND intent carries no resource ids or file name.
        Intent noTracks = run(new Intent(P52 + "action.EXPAND", null, app, Podcast15252_PlaylistManager.class), P52 + "broadcast.ERROR");
        assertEquals("ERROR_EXPANDING", noTracks.getStringExtra(EXTRA + "STATUS"));

        // After CANCEL the manager drops the work it is given.
        app.startService(new Intent(P52 + "action.CANCEL", null, app, Podcast15252_PlaylistManager.class));
        // The cancelled manager answers the next load with CANCELLED_LOADING, so the file named
        // here never needs to exist.
        Intent cancelled = run(Podcast15252_PlaylistManager.createLoadIntent(app, "any.playlist"), P52 + "broadcast.ERROR");
        assertEquals("CANCELLED_LOADING", cancelled.getStringExtra(EXTRA + "STATUS"));
        // After the cancel, the manager reports that nothing is loading or expanding.
        assertFalse(Podcast15252_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void expandHandsTheNewTracksToThePlayingService() {
        Playlist start = new Playlist("Podcast15253", "Huzza");
        // The starting playlist holds one asset item, episode1.wav, the same file as the first
        // array entry.
        start.items.add(new AudioItem("episode1.wav", "Huzza 1", "", AudioItem.TYPE_ASSET, null, "Huzza"));
        AudioService service = Host.service(AudioService.class);
        service.setPlaylist(start);
        Podcast15253_PlaylistManager.setCurrentPlaylist(start);
        run(expand(P53, Podcast15253_PlaylistManager.class, "Podcast15253", "p53.playlist"), P53 + "broadcast.PLAYLIST_EXPANDED");
        // assertSame shows the service holds the manager's own playlist object, not a separate
        // one.
        assertSame(Podcast15253_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        // The count is 3, the length of the arrays, rather than 4, so the item already present is
        // not added again.
        assertEquals(3, service.getPlaylist().getCount());
    }
}
