/*
 * Start intents arrive on the main thread in onStartCommand, which keys each Download by its
 * source URI in a concurrent map and runs it on its own thread, so one URI is fetched at most once
 * at a time. A cancel intent only sets that Download's volatile flag, which the copy loop polls
 * between reads. Each Download follows redirects, checks the status code and MIME type, streams
 * into the part file with throttled progress broadcasts, then renames it. When done, it posts its
 * removal from the map back to the main thread, where the service stops itself once the map is
 * empty.
 */
package com.elmezo.AlBalushiHuzzamp3;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH on a worker thread and reports DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR as local broadcasts. The file is written to TO_PATH + ".part" and renamed
 * when complete, so an unfinished download never appears at TO_PATH.
 */
public class FileDownloader extends Service {

    /**
     * A cancel is sent with the same FROM_URI extra as the start intent; the URI, not the intent,
     * picks the download to cancel.
     */
    public static final String ACTION_CANCEL = "com.elmezo.AlBalushiHuzzamp3.FileDownloader.action.CANCEL";

    /**
     * Broadcast actions are this prefix plus an event name, for example BROADCAST + "PROGRESS".
     */
    private static final String BROADCAST = "com.elmezo.AlBalushiHuzzamp3.FileDownloader.broadcast.";
    private static final String EXTRA = "com.elmezo.AlBalushiHuzzamp3.extra.";
    private static final String EXTRA_FROM_URI = EXTRA + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA + "TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA + "ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = EXTRA + "AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = EXTRA + "AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA + "AUDIO_CACHE_FILENAME";
    private static final String EXTRA_OVERWRITE = EXTRA + "OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = EXTRA + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA + "TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA + "ERROR_MESSAGE";

    /**
     * Up to this many hops are followed; a further 3xx answer is taken as final and reported as an
     * HTTP error.
     */
    private static final int MAX_REDIRECTS = 5;
    /**
     * This is the minimum gap between PROGRESS broadcasts, so a fast download doesn't send one
     * broadcast per 16 KB buffer.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /** The downloads queued or running, by FROM_URI. */
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();
    private Handler mainHandler;
    /**
     * stopSelf(lastStartId) does nothing if a newer start command came in since, so a fresh
     * request is not cut off.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        // Worker threads use this handler to hand map removal back to the main thread, where
        // onStartCommand also runs, so removal and new starts don't interleave.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This is a start-only service, so binding returns no interface.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        final String from = intent.getStringExtra(EXTRA_FROM_URI);
        // An intent without a source has nothing to do, but it may be the last command, so the
        // service still stops if idle.
        if (from == null || from.length() <= 0) {
            stopIfIdle();
            return START_NOT_STICKY;
        }
        if (ACTION_CANCEL.equals(intent.getAction())) {
            Download download = downloads.get(from);
            if (download != null) {
                // The worker sees the flag before its next read, deletes the part file and
                // broadcasts CANCELLED itself.
                download.cancelled = true;
            } else {
                // nothing runs for this URI: answer at once so a stale QUEUED status ends
                new Download(intent).broadcast("CANCELLED");
                stopIfIdle();
            }
        } else if (!downloads.containsKey(from)) {
            Download download = new Download(intent);
            // The download is put into the map before its thread starts, so a cancel arriving
            // right after still finds it.
            downloads.put(from, download);
            new Thread(download, "FileDownloader").start();
        }
        // With START_NOT_STICKY, a killed process is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    private void stopIfIdle() {
        if (downloads.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    /** One download; its broadcasts echo the start intent's URI, path, cache file and autoplay. */
    private class Download implements Runnable {
        /**
         * The start intent is kept so that later broadcasts can copy its extras.
         */
        final Intent start;
        final String from;
        final String to;
        /**
         * This flag is written on the main thread by a cancel intent and read by this download's
         * worker thread.
         */
        volatile boolean cancelled;

        Download(Intent start) {
            this.start = start;
            this.from = start.getStringExtra(EXTRA_FROM_URI);
            this.to = start.getStringExtra(EXTRA_TO_PATH);
        }

        @Override
        public void run() {
            // The part file sits beside the target, for example ep.mp3.part next to ep.mp3, so the
            // final renameTo stays in one directory.
            File part = new File(to + ".part");
            try {
                String result = download(part);
                // A non-null result is a refused answer, either a bad status or a bad MIME type.
                if (result != null) {
                    part.delete();
                    broadcastError(result);
                } else if (cancelled) {
                    part.delete();
                    broadcast("CANCELLED");
                } else {
                    // Only DOWNLOADED carries the autoplay flag and PendingIntent, echoed from the
                    // start intent for the receiver to act on.
                    Intent intent = message("DOWNLOADED");
                    intent.putExtra(EXTRA_AUTOPLAY, start.getBooleanExtra(EXTRA_AUTOPLAY, false));
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) start.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
                    send(intent);
                }
            } catch (IOException | RuntimeException exc) {
                part.delete();
                broadcastError(exc.getLocalizedMessage() != null ? exc.getLocalizedMessage() : exc.toString());
            }
            // Removal happens after the last broadcast, so a new start for the same URI is
            // accepted only once this one is fully done.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    downloads.remove(from);
                    stopIfIdle();
                }
            });
        }

        /** Fetches the file; returns an error message for a refused answer, null otherwise. */
        private String download(File part) throws IOException {
            File target = new File(to);
            // An existing target without OVERWRITE counts as success: no request is made and
            // DOWNLOADED is broadcast at once.
            if (target.exists() && !start.getBooleanExtra(EXTRA_OVERWRITE, false)) {
                return null; // already there and not to be overwritten
            }
            HttpURLConnection connection = null;
            try {
                URL url = new URL(from);
                // HttpURLConnection does not follow a redirect to another protocol by itself
                for (int redirects = 0; ; redirects++) {
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(20000);
                    connection.setReadTimeout(30000);
                    String accept = start.getStringExtra(EXTRA_ACCEPT_HEADER);
                    if (accept != null) {
                        connection.setRequestProperty("Accept", accept);
                    }
                    int code = connection.getResponseCode();
                    String location = connection.getHeaderField("Location");
                    // The loop ends at any non-3xx code, at a 3xx without Location, or after
                    // MAX_REDIRECTS hops. Anything but 200 then becomes the error message, so a
                    // 206 or 204 is refused too.
                    if (code < 300 || code >= 400 || location == null || redirects >= MAX_REDIRECTS) {
                        if (code != HttpURLConnection.HTTP_OK) {
                            return getString(R.string.download_http_error, code, connection.getResponseMessage());
                        }
                        break;
                    }
                    // Location is resolved against the current URL, so a relative "/a/b.mp3" keeps
                    // the host.
                    url = new URL(url, location);
                    // Each hop's connection is closed before the next one opens; the final
                    // connection is closed in the outer finally.
                    connection.disconnect();
                }
                String type = connection.getContentType();
                ArrayList<String> refused = start.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (type != null && refused != null) {
                    // Parameters are dropped and the case is folded, so "Audio/MPEG; charset=x" is
                    // looked up as "audio/mpeg".
                    String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
                    if (refused.contains(mime)) {
                        return getString(R.string.download_unacceptable_type, mime);
                    }
                }
                // getContentLength() gives -1 when the length is unknown. That value goes into
                // TOTAL_BYTES as is, and then bytes == total never holds.
                long total = connection.getContentLength();
                // DOWNLOADING is sent only after the answer has passed the status and type checks.
                broadcast("DOWNLOADING");
                File dir = part.getParentFile();
                if (dir != null) {
                    // A folder that can't be made shows up as an IOException when the part file is
                    // opened.
                    dir.mkdirs();
                }
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[16384];
                    long bytes = 0;
                    long lastReport = 0;
                    int n;
                    // Cancel is polled before each read, so it takes effect within one buffer or
                    // one read timeout.
                    while (!cancelled && (n = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, n);
                        bytes += n;
                        long now = System.currentTimeMillis();
                        // Because lastReport starts at 0, the first chunk always reports. After
                        // that, a report goes out every PROGRESS_INTERVAL_MS or when the count
                        // hits the stated length, for example a final report at exactly 1048576
                        // bytes for a 1 MB file.
                        if (now - lastReport >= PROGRESS_INTERVAL_MS || bytes == total) {
                            lastReport = now;
                            Intent progress = message("PROGRESS");
                            progress.putExtra(EXTRA_PROGRESS_BYTES, bytes);
                            progress.putExtra(EXTRA_TOTAL_BYTES, total);
                            send(progress);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // A cancelled copy leaves the part file for run() to delete.
                if (!cancelled) {
                    // The old target is removed first, since renameTo's behaviour on an existing
                    // destination depends on the platform.
                    if (target.exists()) {
                        target.delete();
                    }
                    // A failed rename throws, so run() deletes the part file and reports ERROR.
                    if (!part.renameTo(target)) {
                        throw new IOException("Unable to rename " + part + " to " + target);
                    }
                }
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Every broadcast carries the source URI, the target path and the cache file name, so a
         * receiver can match it to its item.
         */
        Intent message(String name) {
            Intent intent = new Intent(BROADCAST + name);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FROM_URI, from);
            intent.putExtra(EXTRA_TO_PATH, to);
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, start.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
            return intent;
        }

        void broadcast(String name) {
            send(message(name));
        }

        void broadcastError(String errorMessage) {
            Intent intent = message("ERROR");
            intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
            send(intent);
        }

        void send(Intent intent) {
            // Local broadcasts stay within this app's process, and this is called from the worker
            // thread as well.
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
        }
    }
}
