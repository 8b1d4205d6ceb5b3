/*
 * Saves a registered audio cache map on a worker thread, running as a foreground service so the
 * write can finish while the app is in the background. onCreate moves the service to the
 * foreground before any intent is handled. Each intent then looks the map up by filename, writes
 * it through AudioCacheMap.write and answers with a local broadcast carrying the filename.
 * AudioCacheUpdater also uses the static startForeground.
 */
package com.elmezo.AlBalushiHuzzamp3;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that cache file in
 * the background, then broadcasts SAVED, CANCELLED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.elmezo.AlBalushiHuzzamp3.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.elmezo.AlBalushiHuzzamp3.extra.FILENAME";
    // the channel AudioCacheService creates for its download notification
    private static final String CHANNEL = "audio_cache";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Puts a started-with-startForegroundService service in the foreground with a quiet notification. */
    static void startForeground(Service service) {
        // The same notification id is used by both services that call this method.
        Notification notification = new NotificationCompat.Builder(service, CHANNEL)
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .build();
        service.startForeground(R.id.audio_cache_save_notification, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs in onCreate, once per service instance and before the first intent. A service
        // started with startForegroundService must enter the foreground soon after it starts, or
        // the system stops the app.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result;
        // When no map is registered under this name, the result is ERROR and the file is not
        // touched.
        if (map == null) {
            result = "ERROR";
        } else {
            try {
                // write locks on AudioCacheMap.class, so it cannot interleave with a write from
                // AudioCacheUpdater.
                map.write(this, filename);
                result = "SAVED";
            } catch (InterruptedIOException exc) {
                result = "CANCELLED";
            } catch (IOException exc) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
