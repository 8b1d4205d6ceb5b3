/*
 * Drives the podcast list activities through several paths. A launcher start builds the list from
 * resource arrays and saves it, and a later start loads the saved file. An unreadable saved file
 * falls back to the arrays. The track-info context menu shows dialogs or toasts. setUp clears both
 * managers' static playlists and the audio cache map, so each test starts from the arrays. The
 * helpers chain: trackInfo starts the activity, waits through listShown for three rows and selects
 * the menu item; infoShown then waits for the info dialog and checks that the progress dialog is
 * removed.
 */
package com.elmezo.AlBalushiHuzzamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PodcastListTest {
    private Application app;

    @Before
    public void setUp() {
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        Podcast15252_PlaylistManager.setCurrentPlaylist(null);
        Podcast15253_PlaylistManager.setCurrentPlaylist(null);
        // Putting null for this cache file name keeps a map from
        // downloadedFileGoneShowsToastAndRemembersName from carrying into other tests.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    private static ListView listShown(ActivityController<? extends PodcastListActivity> controller) {
        ListView list = controller.get().findViewById(R.id.podcast_list);
        // The list fills asynchronously, so the helper waits until the adapter exists and holds
        // three rows, the episode count of both podcasts here.
        assertTrue(Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3, 10000));
        return list;
    }

    @Test
    public void launcherListsEpisodesFromArraysThenFromSavedFileAndTapOpensEpisode() {
        ActivityController<Podcast15252> first = Robolectric.buildActivity(Podcast15252.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        ListView list = listShown(first);
        String[] titles = app.getResources().getStringArray(R.array.Podcast15252_titles);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((AudioItem) list.getAdapter().getItem(i)).title);
        }
        // The test waits for SAVED so the playlist file exists before the second start reads it.
        assertTrue(Host.waitFor(() -> Podcast15252_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED, 10000));
        first.pause().stop().destroy();

        // Next start in a new process: the saved file is loaded, nothing is expanded
        Podcast15252_PlaylistManager.setCurrentPlaylist(null);
        // The second start has no launcher intent, and the static playlist was cleared, so the
        // rows must come from the saved file.
        ActivityController<Podcast15252> second = Robolectric.buildActivity(Podcast15252.class).setup();
        list = listShown(second);
        // FRESH, rather than SAVED, shows that the playlist was loaded and not expanded again.
        assertEquals(PlaylistStatus.FRESH, Podcast15252_PlaylistManager.getStatus(app));
        assertEquals("Podcast15252", Podcast15252_PlaylistManager.getCurrentPlaylist().id);

        // Clicks row 1 with id 1, using a view built by the adapter.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent started = shadowOf(second.get()).getNextStartedActivity();
        assertEquals(Podcast15252_Episode.class.getName(), started.getComponent().getClassName());
        // The default of -1 makes a missing TRACK_INDEX extra fail the check.
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void unreadableSavedPlaylistFallsBackToArrays() throws Exception {
        // Mode 0 is MODE_PRIVATE. The file takes the name under which this podcast's playlist is
        // saved, so the start finds it and fails to read it.
        try (FileOutputStream out = app.openFileOutput("Podcast15253_playlist.dat", 0)) {
            out.write("not a playlist".getBytes());
        }
        ListView list = listShown(Robolectric.buildActivity(Podcast15253.class).setup());
        // Row 2 holds the third array entry's URL, which shows the rows came from the arrays.
        assertEquals("https://example.com/podcast15253/episode3.mp3", ((AudioItem) list.getAdapter().getItem(2)).file);
        // After the fallback, the arrays' playlist is saved again.
        assertTrue(Host.waitFor(() -> Podcast15253_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED, 10000));
    }

    /** Starts Podcast15253 with its list shown and asks for the track info of one episode. */
    private Podcast15253 trackInfo(int position) {
        ActivityController<Podcast15253> controller = Robolectric.buildActivity(Podcast15253.class).setup();
        ListView list = listShown(controller);
        Podcast15253 activity = controller.get();
        // Builds context-menu info whose position and id are both the episode's position.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list, position, position);
        // Menu item id 1 is taken as the track-info item. getMenuInfo is overridden so the
        // activity can read the position from it. A true return means the activity handled the
        // item.
        assertTrue(activity.onContextItemSelected(new RoboMenuItem(1) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        }));
        return activity;
    }

    private static String infoShown(Podcast15253 activity) {
        // ProgressDialog is a subclass of AlertDialog, so the wait skips it and holds out for the
        // info dialog itself.
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertProgressRemoved(activity);
        return shadowOf(dialog).getMessage().toString();
    }

    /** Robolectric's removeDialog only forgets the dialog (a device dismisses it too): dialog 3 is removed. */
    private static void assertProgressRemoved(Podcast15253 activity) {
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void trackInfoShowsTagsReadFromTheAssetsCopy() {
        // The tags are read from a copy of the asset in the cache directory, so metadata is
        // registered for that path.
        String copy = new File(app.getCacheDir(), "episode1.wav").getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_TITLE, "Huzza in the tags");
        ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The album");
        String message = infoShown(trackInfo(0));
        assertTrue(message, message.contains("Title: Huzza in the tags"));
        assertTrue(message, message.contains("Album: The album"));
        assertTrue(message, message.contains("Name: episode1.wav"));
        // No artist was registered, so the message has no Artist line at all.
        assertFalse(message, message.contains("Artist"));
        // The copy must have been written with content.
        assertTrue(new File(copy).length() > 0);
    }

    @Test
    public void trackInfoOfRemoteEpisodeNotDownloadedShowsNameAndFileOnly() {
        // An episode that was not downloaded has no local file to read tags from, so only the Name
        // and File lines appear, joined by a newline.
        assertEquals("Name: episode2.mp3\nFile: https://example.com/podcast15253/episode2.mp3", infoShown(trackInfo(1)));
    }

    @Test
    public void failingTagReadShowsToast() {
        // Makes any metadata read of the cached copy throw, which the activity must turn into a
        // toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(
                new File(app.getCacheDir(), "episode1.wav").getAbsolutePath()), new IllegalArgumentException("bad"));
        Podcast15253 activity = trackInfo(0);
        assertTrue(Host.waitFor(() -> app.getString(R.string.unable_to_get_track_info)
                .equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertProgressRemoved(activity);
    }

    @Test
    public void downloadedFileGoneShowsToastAndRemembersName() {
        String uri = "https://example.com/podcast15253/episode2.mp3";
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        // The map points the URL at a cache path that is never created, while marking it
        // downloaded.
        cacheMap.setLocalPath(uri, new File(app.getCacheDir(), "gone.mp3").getAbsolutePath());
        cacheMap.setDownloaded(uri, true);
        AudioCacheService.putCacheMap("audio_cache.dat", cacheMap);
        Podcast15253 activity = trackInfo(1);
        assertTrue(Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The activity keeps the failed file's name, "episode2.mp3", in failedFilename.
        assertEquals("episode2.mp3", activity.failedFilename);
        assertProgressRemoved(activity);
    }
}
