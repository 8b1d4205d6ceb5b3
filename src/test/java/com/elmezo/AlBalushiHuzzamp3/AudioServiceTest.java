/*
 * Drives AudioService from the 15253 episode screen and from play intents, with Robolectric's
 * ShadowMediaPlayer giving each registered data source a length. Each source must be registered
 * with addMediaInfo before the service hands it to the player. Time passes only through advance,
 * which moves the main looper's clock and then delivers started services. tearDown clears both
 * managers' current playlists and the in-memory audio_cache.dat map, so no static state carries
 * into later tests.
 */
package com.elmezo.AlBalushiHuzzamp3;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elmezo.AlBalushiHuzzamp3.AudioService.PlaybackState;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * JUnit builds a new instance for each test, so this is each test's own application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        Host.reset();
    }

    @After
    public void tearDown() {
        Podcast15252_PlaylistManager.setCurrentPlaylist(null);
        Podcast15253_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    /** The 15253 episode screen as the app starts it, on a playlist of the given items. */
    private Podcast15253_Episode open(AudioItem... items) {
        // open puts the items on the 15253 manager, gives both services binders for their START
        // actions, and starts the screen at TRACK_INDEX 0. It returns once the bound service holds
        // this very playlist.
        playlist = new Playlist("test-15253", "Huzza");
        for (AudioItem item : items) {
            playlist.items.add(item);
        }
        Podcast15253_PlaylistManager.setCurrentPlaylist(playlist);
        Host.bindable(AudioCacheService.class, "com.elmezo.AlBalushiHuzzamp3.AudioCache.action.START");
        service = Host.bindable(AudioService.class, "com.elmezo.AlBalushiHuzzamp3.audio.action.START");
        Intent intent = new Intent(app, Podcast15253_Episode.class).putExtra("TRACK_INDEX", 0);
        Podcast15253_Episode screen = Robolectric.buildActivity(Podcast15253_Episode.class, intent).setup().get();
        // Binding completes on the main looper, and waitFor idles it.
        assertTrue(Host.waitFor(() -> service.getPlaylist() == playlist, 5000));
        return screen;
    }

    /** A local file item whose data source plays for the given time. */
    private AudioItem file(String name, String type, int millis) throws Exception {
        File f = new File(app.getFilesDir(), name);
        f.createNewFile();
        // The file is empty, because the shadow player matches sources by path and never reads
        // them. MediaInfo(millis, 0) gives that length and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new MediaInfo(millis, 0));
        return new AudioItem(f.getAbsolutePath(), name, "", type, null, null);
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void advance(long millis) {
        // Moving the looper clock advances the shadow player's position and fires its completion.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.runStartedServices();
    }

    @Test
    public void assetEpisodePlaysPausesAndStopsFromTheScreen() throws Exception {
        // The app's first episode is the asset episode1.wav.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd("episode1.wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(),
                afd.getStartOffset(), afd.getLength()), new MediaInfo(60000, 0));
        afd.close();
        Podcast15253_Episode screen = open(new AudioItem("episode1.wav", "Huzza 1", "", AudioItem.TYPE_ASSET, null, null));

        screen.findViewById(R.id.play).performClick();
        assertTrue(Host.waitFor(service::isPlaying, 5000));
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        assertEquals(PlaybackState.Playing, playlist.state);

        advance(2000);
        // The seek bar counts milliseconds, so two seconds of play reads at least 2000.
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 2000);
        screen.findViewById(R.id.pause).performClick();
        assertTrue(Host.waitFor(service::isPaused, 5000));
        assertTrue(shown(screen, R.id.play));
        assertEquals(PlaybackState.Paused, playlist.state);

        // Stop is offered only in the options menu.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        assertTrue(Host.waitFor(() -> service.getState() == PlaybackState.Stopped, 5000));
        assertTrue(shown(screen, R.id.play));
        assertEquals(PlaybackState.Stopped, playlist.state);
        // Stopping also releases the prepared player.
        assertFalse(service.isPrepared());
    }

    @Test
    public void trackEndMovesTheScreenToTheNextEpisodeAndTheLastOneStops() throws Exception {
        // Two one-second tracks, so a 1100 ms advance passes the end of the first.
        Podcast15253_Episode screen = open(file("a.mp3", AudioItem.TYPE_FILE, 1000),
                file("b.mp3", AudioItem.TYPE_FILE, 1000));
        screen.findViewById(R.id.play).performClick();
        assertTrue(Host.waitFor(service::isPlaying, 5000));

        advance(1100);
        // The completion moves the service to index 1 and keeps it playing, and the screen follows
        // to show b.mp3.
        assertTrue(Host.waitFor(() -> service.isPlaying() && service.currentTrackIndex == 1, 5000));
        assertEquals("b.mp3", ((TextView) screen.findViewById(R.id.title_text)).getText().toString());
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(shown(screen, R.id.pause));

        advance(1100);
        // At the end of the last track the service stops and keeps index 1 rather than wrapping to
        // 0.
        assertTrue(Host.waitFor(() -> service.getState() == PlaybackState.Stopped, 5000));
        assertEquals(PlaybackState.Stopped, playlist.state);
        assertEquals(1, service.currentTrackIndex);
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void playIntentTakesItsPlaylistAndPlaysTheDownloadedCopyElseStreams() throws Exception {
        // Taken without binding. The play intent reaches it as a recorded start that waitFor
        // delivers.
        service = Host.service(AudioService.class);
        // A different playlist, so assertSame below shows that the intent replaced it.
        service.setPlaylist(new Playlist("test-15253", "Huzza"));
        String downloaded = "https://example.com/podcast15252/episode2.mp3";
        String remote = "https://example.com/podcast15252/episode3.mp3";
        Playlist other = new Playlist("test-15252", "Podcast");
        other.items.add(new AudioItem(downloaded, "Episode 2", "", AudioItem.TYPE_URL, null, null));
        other.items.add(new AudioItem(remote, "Episode 3", "", AudioItem.TYPE_URL, null, null));
        Podcast15252_PlaylistManager.setCurrentPlaylist(other);
        AudioCacheMap cache = new AudioCacheMap(null);
        // The local copy lives in the files dir, and file() registers its one-second media info.
        cache.setLocalPath(downloaded, new File(app.getFilesDir(), "episode2.mp3").getAbsolutePath());
        file("episode2.mp3", AudioItem.TYPE_FILE, 1000);
        cache.setDownloaded(downloaded, true);
        // The in-memory map under audio_cache.dat marks episode 2 as downloaded.
        AudioCacheService.putCacheMap("audio_cache.dat", cache);

        PodcastListActivity.createPlayIntent(app, other, 0, "Episode 2", 1).send();
        assertTrue(Host.waitFor(service::isPlaying, 5000));
        assertSame(other, service.getPlaylist());
        // Not streaming shows that the downloaded copy was played instead of the URI.
        assertFalse(service.isStreaming());

        // Not downloaded: streamed from its URI, not fully buffered until the player says so.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(remote), new MediaInfo(1000, 0));
        PodcastListActivity.createPlayIntent(app, other, 1, "Episode 3", 2).send();
        assertTrue(Host.waitFor(() -> service.isPlaying() && service.currentTrackIndex == 1, 5000));
        assertTrue(service.isStreaming());
        assertFalse(service.isFullyBuffered());
    }
}
