/*
 * Runs the audio download cache end to end against a loopback HTTP server. The server serves a
 * short audio body, an HTML page and a slow one-megabyte body. Each test drives AudioCacheService
 * through Host, which idles the main looper and hands each recorded service start to its service.
 * The tests check status changes, the files left on disk, the download notification, the Accept
 * header sent, and the downloader's error broadcast. setUp must call Host.reset before it touches
 * LocalBroadcastManager, because reset drops that singleton.
 */
package com.elmezo.AlBalushiHuzzamp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.elmezo.AlBalushiHuzzamp3.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Downloads and the cache files, through AudioCacheService and the services it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Served by /ep.mp3 and compared byte for byte with the downloaded file. It is 21 bytes, so it
     * is sent in one piece, and it need not be playable.
     */
    private static final byte[] AUDIO = "ID3 not really an mp3".getBytes();

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Written on the server's executor threads and read on the test thread, hence volatile. It
     * holds the Accept header of the latest request to any path.
     */
    private volatile String accept;
    /**
     * Filled by the errors receiver from the ERROR_MESSAGE extra of the downloader's error
     * broadcast.
     */
    private volatile String downloaderError;
    private final BroadcastReceiver errors = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            downloaderError = intent.getStringExtra("com.elmezo.AlBalushiHuzzamp3.extra.ERROR_MESSAGE");
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.reset();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/ep.mp3", ex -> answer(ex, "audio/mpeg", AUDIO, 0));
        // HTML under an mp3 name, so only the content type can show that the answer is not audio.
        server.createContext("/page.mp3", ex -> answer(ex, "text/html; charset=utf-8", "<html/>".getBytes(), 0));
        // 1 << 20 = 1048576 bytes in 8192-byte pieces is 128 writes. With 40 ms between them, the
        // transfer takes about five seconds, long enough to see progress and cancel mid-stream.
        server.createContext("/slow.mp3", ex -> answer(ex, "audio/mpeg", new byte[1 << 20], 40));
        // A cached pool keeps a slow transfer from holding up other requests to the same server.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Built from the port actually bound, which is known only after start.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // filter adds the default category, so the receiver matches error intents that carry that
        // category as well as ones that carry none.
        LocalBroadcastManager.getInstance(app).registerReceiver(errors,
                filter("com.elmezo.AlBalushiHuzzamp3.FileDownloader.broadcast.ERROR"));
    }

    @After
    public void tearDown() {
        // stop the service so that its receivers leave the LocalBroadcastManager
        Host.service(AudioCacheService.class).onDestroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(errors);
        server.stop(0);
    }

    /** Sends the body in 8 KB pieces, pausing between them; stops when the client goes away. */
    private void answer(HttpExchange exchange, String type, byte[] body, long pauseMillis) throws IOException {
        // Recorded before anything is sent, so it is set even when the transfer is later cut off.
        accept = exchange.getRequestHeaders().getFirst("Accept");
        exchange.getResponseHeaders().set("Content-Type", type);
        // A positive length makes HttpServer send a fixed Content-Length rather than chunked
        // encoding. Every body here is non-empty.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // For the 21-byte AUDIO this loop runs once, with a length of min(8192, 21) = 21. For
            // the slow body, i goes 0, 8192 … 1040384.
            for (int i = 0; i < body.length; i += 8192) {
                out.write(body, i, Math.min(8192, body.length - i));
                out.flush();
                // The fast paths pass 0 and do not pause.
                Thread.sleep(pauseMillis);
            }
        } catch (IOException | InterruptedException gone) {
            // the downloader cancelled
        }
        exchange.close();
    }

    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Each test names its own cache file, so entries written by one test never turn up in another.
     * runStartedServices delivers whatever starts the switch recorded.
     */
    private AudioCacheService cache(String filename) {
        AudioCacheService cache = Host.service(AudioCacheService.class);
        cache.switchCurrent(filename);
        Host.runStartedServices();
        return cache;
    }

    @Test
    public void downloadAutoplaysAndDeleteRemovesTheFile() throws IOException {
        AudioCacheService cache = cache("download.dat");
        String uri = base + "/ep.mp3";
        // The screen the download should open once it finishes; getNextStartedActivity below
        // checks for it.
        PendingIntent play = PendingIntent.getActivity(app, 1, new Intent(app, Podcast15252_Episode.class),
                PendingIntent.FLAG_IMMUTABLE);

        assertTrue(cache.downloadFileAndAutoplay(uri, false, true, play));
        // waitFor reruns started services and checks every 10 ms for up to 20 s.
        assertTrue(Host.waitFor(() -> cache.getStatus(uri) == CacheStatus.DOWNLOADED, 20000));
        File file = new File(cache.getLocalPath(uri));
        assertTrue(cache.isDownloaded(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        // The partial file must be gone by the time the status reads DOWNLOADED.
        assertFalse(new File(file + ".part").exists());
        // The downloader asks for any audio type.
        assertEquals("audio/*", accept);
        assertNotNull(shadowOf(app).getNextStartedActivity());

        // A cached file is not fetched again and leaves no download notification behind;
        // overwrite fetches it anew.
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertTrue(cache.downloadFile(uri, false));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertTrue(cache.downloadFile(uri, true));
        // With overwrite the entry is QUEUED at once, before Host has delivered the download
        // start.
        assertEquals(CacheStatus.QUEUED, cache.getStatus(uri));
        assertTrue(Host.waitFor(() -> cache.getStatus(uri) == CacheStatus.DOWNLOADED, 20000));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        assertTrue(cache.deleteFile(uri));
        // Deletion finishes after the call returns. The entry then goes back to READY rather than
        // vanishing.
        assertTrue(Host.waitFor(() -> !file.exists() && cache.getStatus(uri) == CacheStatus.READY, 20000));
        assertFalse(cache.isDownloaded(uri));
    }

    @Test
    public void htmlAnswerEndsInErrorAndCancelEndsCancelled() {
        AudioCacheService cache = cache("failures.dat");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // An empty URI is refused on the spot and posts no notification.
        assertFalse(cache.downloadFile("", false));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        String page = base + "/page.mp3";
        cache.downloadFile(page, false);
        assertTrue(Host.waitFor(() -> cache.getStatus(page) == CacheStatus.ERROR, 20000));
        // The message carries the content type that was refused. The first argument shows it when
        // the check fails.
        assertTrue(downloaderError, downloaderError.contains("text/html"));
        assertFalse(cache.isDownloaded(page));
        // No file is kept for a refused answer.
        assertFalse(new File(cache.getLocalPath(page)).exists());

        String slow = base + "/slow.mp3";
        cache.downloadFile(slow, false);
        // the progress reaches the service's notification before the cancel
        assertTrue(Host.waitFor(() -> {
            Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            // A progress above 0 shows bytes have arrived, so the cancel stops a running transfer
            // rather than a queued one.
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        }, 20000));
        // Still DOWNLOADING, since the slow body takes about five seconds.
        assertEquals(CacheStatus.DOWNLOADING, cache.getStatus(slow));
        cache.cancelDownload(slow);
        assertTrue(Host.waitFor(() -> cache.getStatus(slow) == CacheStatus.CANCELLED, 20000));
        String path = cache.getLocalPath(slow);
        assertFalse(new File(path).exists());
        // After a cancel, neither the final file nor the partial one is left.
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void savedCacheLoadsBackAndPreloadMergesAnotherFile() throws IOException {
        AudioCacheService cache = cache("saved.dat");
        String one = base + "/one.mp3";
        String two = base + "/two.mp3";
        cache.cacheMap.setLocalPath(one, "/podcasts/one.mp3");
        // One entry with a path, the downloaded flag, progress 4200 and PAUSED, so the reload can
        // check each field.
        cache.setDownloaded(one, true);
        cache.setProgressAndStatus(one, 4200, CacheStatus.PAUSED);
        AudioCacheService.saveCache(app, cache);
        // The save finishes after the call returns; the file's appearance marks it done.
        assertTrue(Host.waitFor(() -> app.getFileStreamPath("saved.dat").exists(), 20000));

        // as after a restart: nothing in memory, the map comes from the file
        AudioCacheService.putCacheMap("saved.dat", null);
        cache.cacheMap = new AudioCacheMap(null);
        cache.loadFile("saved.dat");
        // Loading is asynchronous, and progress reaching 4200 signals that it has completed.
        assertTrue(Host.waitFor(() -> cache.getProgress(one) == 4200, 20000));
        assertEquals(CacheStatus.PAUSED, cache.getStatus(one));
        assertEquals("/podcasts/one.mp3", cache.getLocalPath(one));
        assertTrue(cache.isDownloaded(one));

        // the per-podcast file brings its download; the current map's entries win
        AudioCacheMap podcast = new AudioCacheMap(null);
        // Conflicts with the 4200 in the current map. After the merge, one still reads 4200, not
        // 1.
        podcast.setProgress(one, 1);
        podcast.setLocalPath(two, "/podcasts/two.mp3");
        podcast.setDownloaded(two, true);
        podcast.write(app, "podcast.dat");
        cache.preload("podcast.dat");
        // The merge is done when two is downloaded and the per-podcast file has been deleted.
        assertTrue(Host.waitFor(() -> cache.isDownloaded(two) && !app.getFileStreamPath("podcast.dat").exists(), 20000));
        assertEquals("/podcasts/two.mp3", cache.getLocalPath(two));
        assertEquals(4200, cache.getProgress(one));
        assertEquals("/podcasts/one.mp3", cache.getLocalPath(one));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws IOException {
        AudioCacheService cache = cache("first.dat");
        String uri = base + "/ep.mp3";
        cache.downloadFile(uri, false);
        // Switches away while the download for first.dat is still in flight.
        cache.switchCurrent("second.dat");
        // A one-element array, because the anonymous receiver may only capture effectively final
        // locals yet must report a flag.
        boolean[] told = new boolean[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told[0] = uri.equals(intent.getStringExtra("com.elmezo.AlBalushiHuzzamp3.extra.FROM_URI"));
            }
        }, filter(AudioCacheService.BROADCAST_DOWNLOADED));

        assertTrue(Host.waitFor(() -> told[0], 20000));
        // Read straight from the file, since the service's current map now belongs to second.dat.
        AudioCacheMap first = AudioCacheMap.read(app, "first.dat");
        assertTrue(first.isDownloaded(uri));
        assertEquals(CacheStatus.DOWNLOADED, first.getStatus(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(first.getLocalPath(uri)).toPath()));
        // The completed download is not added to second.dat's map.
        assertFalse(cache.hasEntry(uri));
    }
}
