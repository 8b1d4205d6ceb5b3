/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the named cache file
 * into a fresh map and registers that map with AudioCacheService only when the read succeeds. It
 * then reports the outcome as a local broadcast. A failed read leaves any map already registered
 * under that name untouched.
 */
package com.elmezo.AlBalushiHuzzamp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Reads the cache file FILENAME in the background and registers the map it holds with
 * AudioCacheService.putCacheMap, then broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.elmezo.AlBalushiHuzzamp3.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.elmezo.AlBalushiHuzzamp3.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.elmezo.AlBalushiHuzzamp3.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is dropped without any broadcast.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException exc) {
            result = "FILE_NOT_FOUND";
        } catch (InterruptedIOException exc) {
            result = "CANCELLED";
        } catch (IOException exc) {
            result = "ERROR";
        }
        // The action is the prefix plus the result, for example BROADCAST + "LOADED", and the
        // filename is sent back so the listener knows which file it was.
        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        // The loader does not act on MERGE_AND_DELETE; it only passes the flag through, as false
        // when the extra is absent.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
