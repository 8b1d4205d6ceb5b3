/*
 * Marks one download as finished in a cache file and saves the file, on a worker thread in the
 * foreground like AudioCacheSaver. It prefers the map registered under the filename, so the
 * in-memory state and its status listener see the change. Otherwise it reads the file, or starts
 * an empty map when the file does not exist yet; those changes then reach only the disk. Every
 * reply carries KEY, and only SAVED carries the path and the autoplay extras, handed back as
 * received.
 */
package com.elmezo.AlBalushiHuzzamp3;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Records a finished download (KEY at PATH) in the cache file AUDIO_CACHE_FILENAME, which is not
 * the current one: in its registered map if there is one, else in the map read from the file.
 * Broadcasts SAVED (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT), CANCELLED or ERROR (KEY).
 * Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SET_DOWNLOADED = "com.elmezo.AlBalushiHuzzamp3.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String BROADCAST = "com.elmezo.AlBalushiHuzzamp3.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.elmezo.AlBalushiHuzzamp3.extra.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA + "AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = EXTRA + "KEY";
    private static final String EXTRA_PATH = EXTRA + "PATH";
    private static final String EXTRA_AUTOPLAY = EXTRA + "AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = EXTRA + "AUTOPLAY_INTENT";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action is ignored, and no broadcast is sent.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent reply;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException exc) {
                    // Only a missing file falls back to an empty map. Any other read error jumps
                    // to ERROR, and nothing is written.
                    map = new AudioCacheMap(null);
                }
            }
            // setLocalPath clears the downloaded flag, and deletes an earlier downloaded file at a
            // different path, so setDownloaded must come after it. A null key turns all three
            // setters into no-ops, but the map is still written.
            map.setLocalPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.write(this, filename);
            reply = new Intent(BROADCAST + "SAVED");
            reply.putExtra(EXTRA_PATH, path);
            reply.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            // The cast selects the Parcelable overload of putExtra; a missing extra puts null.
            reply.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } catch (InterruptedIOException exc) {
            reply = new Intent(BROADCAST + "CANCELLED");
        } catch (IOException exc) {
            reply = new Intent(BROADCAST + "ERROR");
        }
        // Every outcome gets the category and KEY, so a listener can match the reply to its
        // download.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
