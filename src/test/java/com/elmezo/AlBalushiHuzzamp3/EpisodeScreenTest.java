/*
 * Checks the Podcast15252 and Podcast15253 episode screens on one three-episode playlist set on
 * both managers. It covers the texts shown for TRACK_INDEX, the share intent, and which menu items
 * appear as the service and cache change. open gives both services binders before the screen
 * starts, then idles the main looper so the toolbar menu exists before it is read. After a state
 * change, the menu is re-read only after supportInvalidateOptionsMenu and another idle.
 */
package com.elmezo.AlBalushiHuzzamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The episode screens: what they show, share and offer in the options menu. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {

    /** Three remote episodes; the list managers hand them to the screens. */
    private static Playlist playlist(String id) {
        Playlist playlist = new Playlist(id, "Show");
        // i runs 1 to 3, so index 1 is "Ep 2" with "About 2". "Ann" and "Show" come back in the
        // share text.
        for (int i = 1; i <= 3; i++) {
            playlist.items.add(new AudioItem("https://example.com/" + id + "/" + i + ".mp3", "Ep " + i,
                    "About " + i, AudioItem.TYPE_URL, "Ann", "Show"));
        }
        Podcast15252_PlaylistManager.setCurrentPlaylist(playlist);
        Podcast15253_PlaylistManager.setCurrentPlaylist(playlist);
        return playlist;
    }

    /**
     * Both services are given binders first, so the screen's binds during setup connect.
     */
    private static <T extends Activity> T open(Class<T> screen, int index) {
        Host.bindable(AudioService.class, "com.elmezo.AlBalushiHuzzamp3.audio.action.START");
        Host.bindable(AudioCacheService.class, "com.elmezo.AlBalushiHuzzamp3.AudioCache.action.START");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("TRACK_INDEX", index);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Runs the posted toolbar menu build (and a blink or two).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Before
    public void setUp() {
        Host.reset();
    }

    @Test
    public void showsTheEpisodeOfTrackIndex() {
        Playlist playlist = playlist("show");
        // Three hours back (3 × 3600000 ms) in feed form. Locale.US fixes English day and month
        // names whatever the default locale is.
        String raw = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
                .format(new Date(System.currentTimeMillis() - 3 * 3600_000L));
        playlist.getItem(1).pubDate = raw;
        Podcast15252_Episode screen = open(Podcast15252_Episode.class, 1);
        assertEquals("Ep 2", text(screen, R.id.title_text));
        // Index 1 is shown one-based, against the playlist size 3.
        assertEquals("2 of 3", text(screen, R.id.track_text));
        assertEquals("About 2", text(screen, R.id.description_text));
        // The feed date is shown relative to now, not raw.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.date_text).getVisibility());
        assertNotEquals(raw, text(screen, R.id.date_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shareSendsTitleArtistAlbumAndUri() {
        playlist("share");
        Podcast15253_Episode screen = open(Podcast15253_Episode.class, 1);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // The title, then the artist and album in parentheses, then the episode URI.
        assertEquals("Listening to Ep 2 (Ann, Show) https://example.com/share/2.mp3",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void menuFollowsServiceAndCache() {
        Playlist playlist = playlist("menu");
        // The service is on index 0 of this same playlist while the screen opens index 2, so going
        // to the current track is offered.
        playlist.currentTrackIndex = 0;
        Host.service(AudioService.class).setPlaylist(playlist);
        AudioCacheService cache = Host.service(AudioCacheService.class);
        Podcast15252_Episode screen = open(Podcast15252_Episode.class, 2);
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // The service plays this playlist on another track; the file is not in the cache.
        assertTrue(menu.findItem(R.id.goto_current_track).isVisible());
        assertTrue(menu.findItem(R.id.download).isVisible());
        assertFalse(menu.findItem(R.id.cancel_download).isVisible());

        // A download in progress swaps the download item for cancel_download.
        cache.setStatus(playlist.getItem(2).uri, CacheItem.CacheStatus.DOWNLOADING);
        screen.supportInvalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertFalse(menu.findItem(R.id.download).isVisible());
        assertTrue(menu.findItem(R.id.cancel_download).isVisible());

        // Once downloaded, both screens offer to delete it.
        cache.setDownloaded(playlist.getItem(2).uri, true);
        screen.supportInvalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible());
        // The second screen reads the same cache state and also offers delete.
        Activity otherScreen = open(Podcast15253_Episode.class, 2);
        assertTrue(((Toolbar) otherScreen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible());

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // The screen jumps to the service's index 0, shown as "1 of 3".
        assertEquals("1 of 3", text(screen, R.id.track_text));
    }
}
