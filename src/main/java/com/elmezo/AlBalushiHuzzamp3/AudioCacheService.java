/*
 * Keeps a map of audio download entries (status, progress, local path, downloaded flag) for one
 * named cache file at a time, and runs downloads, deletions, loads and saves of those entries
 * through other services. Requests arrive through binder calls on the AudioCacheApi methods or
 * through start intents in onStartCommand. Work is handed to FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater by starting them, and their results come back as local
 * broadcasts caught by four inner receivers registered in onCreate. The shared state is the
 * current cacheMap with currentFileName, a static registry of maps keyed by file name, the
 * pendingDownloads set with the activeDownloads counter that holds foreground mode, and change and
 * save timestamps that decide whether a save is needed. onCreate must run before anything that
 * broadcasts or checks the network, since it sets localBroadcaster and NetworkChecker.appContext.
 */
package com.elmezo.AlBalushiHuzzamp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Most AudioCacheApi getters and setters delegate to the current cacheMap, and each has a fixed
 * fallback for when the map is null after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    public AudioCacheService() {
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance, so a bound client works
        // on the same cacheMap and counters as the start intents.
        return new ServiceBinder<>(this);
    }

    /*
     * Constants
     */
    private static final String SHARED_PREF_FILENAME = "AudioCacheService";
    /**
     * Prefix for SharedPreferences booleans that flag cache files the loader could not merge; for
     * example, a file named "a" is flagged under "notfound_a", and preload skips any file flagged
     * this way.
     */
    private static final String NOTFOUND_KEY_PREFIX = "notfound_";
    /**
     * Channel id for the download notification; onCreate creates the channel on Android O and
     * later, and getNotificationBuilder uses it.
     */
    private static final String AUDIO_DOWNLOAD_CHANNEL = "audio_cache";
    /**
     * Accept header passed to FileDownloader for every audio download started here.
     */
    private static final String ACCEPT_TYPE_AUDIO = "audio/*";

    /////////
    LocalBroadcastManager localBroadcaster;

    /**
     * Saves the cache through the running service, or asks the service to save it
     * if no instance is given.
     */
    static void saveCache(Context context, @Nullable AudioCacheService service) {
        // Without a context there is no way to reach the service, so the call does nothing.
        if(context == null) {
            return;
        }
        // A running instance saves directly, and only if something changed since the last
        // confirmed save. Otherwise a SAVE_CACHE start intent with ONLY_IF_CHANGED is sent. It
        // carries no EXTRA_FILENAME, so onStartCommand falls back to currentFileName.
        if(service != null) {
            service.saveCurrentIfChanged();
        } else {
            // The application context is used so the intent does not hold on to the caller's
            // context.
            Intent intent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
            context.startService(intent);
        }
    }

    /**
     * Saves the current cache map if it changed since the last save.
     */
    private void saveCurrentIfChanged() {
        // Saves under currentFileName; startSave drops the request if that name is empty or a save
        // for it is still running.
        if(hasChanged()) {
            startSave(currentFileName, cacheMap);
        }
    }


    /////////////////////////////////////////////////
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Registers or removes a map in the static registry shared by all instances. A null or empty
     * name is ignored, and a null map removes the entry. The registry is created lazily as a
     * ConcurrentHashMap, so background services can read it by name.
     */
    public static void putCacheMap(@Nullable String filename, @Nullable AudioCacheMap cacheMap) {
        if(filename == null || filename.length() <= 0) {
            return;
        }
        if(cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if(cacheMap != null) {
            cacheMaps.put(filename, cacheMap);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, for a registry never created, or for a name that has no
     * entry.
     */
    public static @Nullable AudioCacheMap getCacheMap(@Nullable String filename) {
        if (filename == null || filename.length() <= 0)
            return null;
        if(cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }


    ////////////////////


    @Override
    public final @NonNull CacheItem.CacheStatus getStatus(@Nullable String key) {
        // NONE stands for "no map", which is the case after onDestroy has cleared cacheMap.
        if(cacheMap != null) {
            return cacheMap.getStatus(key);
        } else {
            return CacheItem.CacheStatus.NONE;
        }
    }

    /**
     * Does nothing without a map, so status updates made after onDestroy are lost.
     */
    public final void setStatus(@Nullable String key, @NonNull CacheItem.CacheStatus status) {
        if(cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public final int getProgress(@Nullable String key) {
        // -1 is the "no map" value, kept apart from any progress the map itself reports.
        if(cacheMap != null) {
            return cacheMap.getProgress(key);
        } else {
            return -1;
        }
    }

    /**
     * Stores the progress only; unlike setProgressAndStatus, the status is left as it is.
     */
    public final void saveProgress(@Nullable String key, int progress) {
        if(cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setProgressAndStatus(@Nullable String key, int progress, @NonNull CacheItem.CacheStatus status) {
        if(cacheMap != null) {
            cacheMap.setProgressAndStatus(key, progress, status);
        }
    }

    /**
     * Without a map nothing counts as downloaded, so callers fall back to streaming or to a new
     * download.
     */
    public final boolean isDownloaded(@Nullable String key) {
        if(cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }

    /**
     * Reports false with no map, the same as for a key the map does not hold.
     */
    public final boolean hasEntry(@Nullable String key) {
        if(cacheMap != null) {
            return cacheMap.hasEntry(key);
        }
        return false;
    }
    /**
     * Returns an empty path, never null, when there is no map.
     */
    public final @NonNull String getLocalPath(@Nullable String key) {
        if(cacheMap != null) {
            return cacheMap.getLocalPath(key);
        }
        return "";
    }
    /**
     * Marks the flag only; the file on disk and the entry's status are not touched.
     */
    public final void setDownloaded(@NonNull String key, boolean downloaded) {
        if(cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }
    /**
     * Returns CacheItem.empty() rather than null, so callers need no null check.
     */
    public final @NonNull CacheItem getCacheItem(@Nullable String key) {
        if(cacheMap != null) {
            return cacheMap.getCacheItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Starts a download; a file already cached is downloaded again only with overwrite.
     * @return true if the file is already cached, already downloading or the download was started
     */
    public final boolean downloadFile(@Nullable String key, boolean overwrite) {
        // Same checks and return value as downloadFileAndAutoplay, with no autoplay and no
        // PendingIntent.
        return downloadFileAndAutoplay(key, overwrite, false, null);
    }

    /**
     * Set in onCreate; the PROGRESS handler uses it to update the foreground notification in
     * place.
     */
    private NotificationManager notificationManager;

    /**
     * Built once and reused, so each notification edits the same builder. Text set for one file
     * stays until it is set again.
     */
    private NotificationCompat.Builder notificationBuilder;


    /**
     *
     * @param key the FROM_URI of the file
     * @param overwrite download even if the file is already cached
     * @param autoplay play the file when download is complete
     * @param intent associated with autoplay
     * @return true if the file is already cached, already downloading or the download was started
     */
    public final boolean downloadFileAndAutoplay(@Nullable String key, boolean overwrite,
                                              boolean autoplay, @Nullable PendingIntent intent) {
        // A key already pending returns true before any other check. A second request during a
        // download neither starts another one nor raises activeDownloads.
        if(isDownloading(key)) {
            return true;
        }
        // No map, for example after onDestroy, means there is nowhere to record the download.
        if(cacheMap == null) {
            return false;
        }
        if(key == null || key.length() <= 0) {
            return false;
        }

        // Without overwrite, an entry marked downloaded whose file still exists is set to READY
        // and reported through ALREADY_IN_CACHE. If the file has gone from disk, the code falls
        // through and downloads it again.
        if(!overwrite) {
            if(cacheMap.isDownloaded(key)) {
                String path = cacheMap.getLocalPath(key);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                    Intent localintent = new Intent();
                    localintent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    localintent.addCategory(Intent.CATEGORY_DEFAULT);
                    localintent.putExtra(EXTRA_FROM_URI, key);
                    localintent.putExtra(EXTRA_TO_PATH, path);
                    localBroadcaster.sendBroadcast(localintent);
                    return true;
                }
            }
        }


        // When NetworkChecker reports no connection, the method returns false and leaves the map,
        // the counter and the notification unchanged.
        if(NetworkChecker.isConnected()) {
            // The counter is raised and foreground mode entered only for a download that starts,
            // so each one is ended by the downloader's result.
            Notification notification = getNotificationBuilder()
                    .setContentText("").build();
            // Each started download raises the counter, and each started download enters
            // foreground mode under the same notification id. Several downloads therefore share
            // one notification, and the empty content text clears a file name left on the reused
            // builder by an earlier progress update.
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);

            // QUEUED lets cancelDownload reach the download before FileDownloader reports
            // DOWNLOADING.
            cacheMap.setStatus(key, CacheItem.CacheStatus.QUEUED);

            // The cache directory is created before newLocalPath picks a path inside it.
            File dir = new File(cacheMap.getDirectory());
            dir.mkdirs();
            // The new path is stored in the entry first, and the TO_PATH extra below reads it back
            // from the map.
            String path = cacheMap.newLocalPath(key);
            cacheMap.setLocalPath(key, path);

            Intent startintent = new Intent(this, FileDownloader.class);
            startintent.putExtra(EXTRA_FROM_URI, key);
            startintent.putExtra(EXTRA_TO_PATH, cacheMap.getLocalPath(key));
            startintent.putExtra(EXTRA_ACCEPT_HEADER, ACCEPT_TYPE_AUDIO);
            startintent.putExtra(EXTRA_AUTOPLAY, autoplay);
            // The result broadcasts carry this name back. FileDownloaderReceiver compares it with
            // currentFileName to tell whether a result belongs to the current map.
            startintent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
            startintent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            if (intent != null) {
                startintent.putExtra(EXTRA_AUTOPLAY_INTENT, intent);
            }
            // The overwrite argument only decides the cached-file check above; FileDownloader is
            // always sent false here.
            startintent.putExtra(EXTRA_OVERWRITE, false);

            // text/html is handed to FileDownloader as the only unacceptable MIME type for this
            // download.
            ArrayList<String> list = new ArrayList<>();
            list.add("text/html");
            startintent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, list);
            startService(startintent);


            // The key is added after the downloader is started; the result receivers use
            // membership to decide whether to lower activeDownloads.
            addPendingDownload(key);

            return true;
        }
        return false;
    }



    /**
     * Returns false with no map, an empty key, no network, or an entry not marked downloaded. Past
     * those checks it returns true even when the path is empty or the later background delete
     * fails, because that outcome arrives through the callback.
     */
    public final boolean deleteFile(final @Nullable String key) {
        if(cacheMap == null) {
            return false;
        }
        if(key == null || key.length() <= 0) {
            return false;
        }
        if(!NetworkChecker.isConnected()) {
            return false;
        }
        if(!cacheMap.isDownloaded(key)) {
            return false;
        }
        final String path = cacheMap.getLocalPath(key);
        // An empty stored path leaves the entry untouched, yet the method still returns true.
        if(path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                // The callback runs after FileDeleteTask finishes. On success the entry is marked
                // not downloaded, set to READY and reported as DELETED; on failure an error with
                // the path is broadcast and the entry is kept.
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean success) {
                        if (success) {
                            cacheMap.setDownloaded(key, false);
                            cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key,
                                    getString(R.string.unable_to_delete_file, path));
                        }

                    }
                });
                task.execute(path);
            } else {
                cacheMap.setDownloaded(key, false);
                cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
            }
        }

        return true;
    }

    /**
     *
     * @param key is the key, passed verbatim from caller
     */
    public final void cancelDownload(@Nullable String key) {
        // Missing map or empty key makes cancel a no-op.
        if(cacheMap == null) {
            return;
        }
        if(key == null || key.length() <= 0) {
            return;
        }
        CacheItem.CacheStatus status = cacheMap.getStatus(key);

        // Only QUEUED or DOWNLOADING entries get an ACTION_CANCEL to FileDownloader. The pending
        // set and the counter are cleared later by the CANCELLED handler, not here.
        if(status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
            Intent intent = new Intent(FileDownloader.ACTION_CANCEL, null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, key);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
            startService(intent);
        }
    }


    /**
     * Lazily builds the ongoing, low-key notification used for foreground mode. setOnlyAlertOnce
     * keeps the frequent progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), AUDIO_DOWNLOAD_CHANNEL)
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }


    /**
     * Number of downloads started by downloadFileAndAutoplay that have not yet ended. Each result
     * handler lowers it, clamps it at zero, and on reaching zero saves if changed and leaves
     * foreground mode.
     */
    private int activeDownloads;

    /**
     * Keys with a download in flight; every remover sets the field back to null once the set is
     * empty, so null means none.
     */
    private Set<String> pendingDownloads;

    /**
     * ArraySet keeps one copy of a key added both at start and again by the DOWNLOADING broadcast.
     */
    private void addPendingDownload(@NonNull String key) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Null-safe membership test used before starting a download and when a result arrives.
     */
    final boolean isDownloading(@Nullable String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }


    /**
     * Name of the file whose save is running; startSave refuses another save for the same name,
     * and AudioCacheSaverReceiver accepts only results for this name, then clears it.
     */
    private String savingFileName;

    /**
     * Name of the file the loader is reading for the current map; loadFile refuses a repeat for
     * this name, and it is cleared by the loader's non-merge result.
     */
    private String loadingFileName;



    /**
     * The ACTION_ constants are the start-intent actions onStartCommand handles; START and
     * SET_ITEM are accepted there but do nothing.
     */
    public static final String ACTION_SAVE_CACHE =
            "com.elmezo.AlBalushiHuzzamp3.AudioCache.action.SAVE_CACHE";

    public static final String ACTION_LOAD_CACHE =
            "com.elmezo.AlBalushiHuzzamp3.AudioCache.action.LOAD_CACHE";

    public static final String ACTION_DOWNLOAD =
            "com.elmezo.AlBalushiHuzzamp3.AudioCache.action.DOWNLOAD";

    public static final String ACTION_DELETE =
            "com.elmezo.AlBalushiHuzzamp3.AudioCache.action.DELETE";

    public static final String ACTION_START =
            "com.elmezo.AlBalushiHuzzamp3.AudioCache.action.START";

    public static final String ACTION_SET_ITEM =
            "com.elmezo.AlBalushiHuzzamp3.AudioCache.action.SET_ITEM";



    /**
     * BROADCAST_ constants are the local broadcasts this service sends out about saves, loads,
     * downloads, deletions, cancels and errors.
     */
    public static final String BROADCAST_SAVED =
            "com.elmezo.AlBalushiHuzzamp3.AudioCache.broadcast.SAVED";

    public static final String BROADCAST_LOADED =
            "com.elmezo.AlBalushiHuzzamp3.AudioCache.broadcast.LOADED";

    public static final String BROADCAST_DOWNLOADING =
            "com.elmezo.AlBalushiHuzzamp3.AudioCache.broadcast.DOWNLOADING";

    public static final String BROADCAST_DOWNLOADED =
            "com.elmezo.AlBalushiHuzzamp3.AudioCache.broadcast.DOWNLOADED";

    public static final String BROADCAST_DELETED =
            "com.elmezo.AlBalushiHuzzamp3.AudioCache.broadcast.DELETED";

    public static final String BROADCAST_ALREADY_IN_CACHE =
            "com.elmezo.AlBalushiHuzzamp3.AudioCache.broadcast.ALREADY_IN_CACHE";

    public static final String BROADCAST_CANCELLED =
            "com.elmezo.AlBalushiHuzzamp3.AudioCache.broadcast.CANCELLED";

    public static final String BROADCAST_ERROR =
            "com.elmezo.AlBalushiHuzzamp3.AudioCache.broadcast.ERROR";

    /**
     * Cache file name, used both in load and save requests and in their result broadcasts.
     */
    public static final String EXTRA_FILENAME =
            "com.elmezo.AlBalushiHuzzamp3.extra.FILENAME";

    public static final String EXTRA_FROM_URI =
            "com.elmezo.AlBalushiHuzzamp3.extra.FROM_URI";

    public static final String EXTRA_TO_PATH =
            "com.elmezo.AlBalushiHuzzamp3.extra.TO_PATH";

    /**
     * Set by saveCache so that onStartCommand saves only when hasChanged is true.
     */
    public static final String EXTRA_ONLY_IF_CHANGED =
            "com.elmezo.AlBalushiHuzzamp3.extra.ONLY_IF_CHANGED";

    public static final String EXTRA_AUTOPLAY =
            "com.elmezo.AlBalushiHuzzamp3.extra.AUTOPLAY";

    public static final String EXTRA_AUTOPLAY_INTENT =
            "com.elmezo.AlBalushiHuzzamp3.extra.AUTOPLAY_INTENT";

    private static final String EXTRA_ERROR_MESSAGE =
            "com.elmezo.AlBalushiHuzzamp3.extra.ERROR_MESSAGE";

    /**
     * Read by onStartCommand for ACTION_DOWNLOAD, and also sent to FileDownloader.
     */
    private static final String EXTRA_OVERWRITE =
            "com.elmezo.AlBalushiHuzzamp3.extra.OVERWRITE";

    /**
     * Carries an entry's new status as the enum name, with the key under EXTRA_FILE.
     */
    public static final String BROADCAST_STATUS_CHANGE =
            "com.elmezo.AlBalushiHuzzamp3.AudioCache.broadcast.STATUS_CHANGE";

    private static final String EXTRA_STATUS =
            "com.elmezo.AlBalushiHuzzamp3.extra.STATUS";

    private static final String EXTRA_FILE =
            "com.elmezo.AlBalushiHuzzamp3.extra.FILE";

    /**
     * Marks a preload: on LOADED the file is merged into the current map, then removed and flagged
     * as not found.
     */
    private static final String EXTRA_MERGE_AND_DELETE =
            "com.elmezo.AlBalushiHuzzamp3.extra.MERGE_AND_DELETE";

    private static final String EXTRA_ACCEPT_HEADER =
            "com.elmezo.AlBalushiHuzzamp3.extra.ACCEPT_HEADER";

    /**
     * Cache file a download belongs to; results whose value differs from currentFileName are
     * treated as another file's.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.elmezo.AlBalushiHuzzamp3.extra.AUDIO_CACHE_FILENAME";

    private static final String EXTRA_TIMESTAMP =
            "com.elmezo.AlBalushiHuzzamp3.extra.TIMESTAMP";

    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.elmezo.AlBalushiHuzzamp3.extra.UNACCEPTABLE_MIME_TYPES";

    private static final String EXTRA_KEY =
            "com.elmezo.AlBalushiHuzzamp3.extra.KEY";

    private static final String EXTRA_PATH =
            "com.elmezo.AlBalushiHuzzamp3.extra.PATH";

    /**
     * Byte counts from FileDownloader progress broadcasts, shown in the notification's progress
     * bar.
     */
    private static final String EXTRA_PROGRESS_BYTES =
            "com.elmezo.AlBalushiHuzzamp3.extra.PROGRESS_BYTES";

    private static final String EXTRA_TOTAL_BYTES =
            "com.elmezo.AlBalushiHuzzamp3.extra.TOTAL_BYTES";

    /**
     * Null until onCreate registers it, and set back to null in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Handles the three saver results. Each result is ignored unless it names the file being
     * saved. Each accepted result clears savingFileName and then starts any load waiting in
     * nextFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.elmezo.AlBalushiHuzzamp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(savingFileName)) {
                    // lastSaveTime takes the save's start time, not now, so changes made during
                    // the save still count. For example, a save starting at 1000, a change at 1500
                    // and a confirmation at 2000 leave lastSaveTime 1000 < 1500, so hasChanged
                    // stays true.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if("com.elmezo.AlBalushiHuzzamp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if("com.elmezo.AlBalushiHuzzamp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(savingFileName)) {
                    // A failed save is reported without a file name, and hasChanged stays true for
                    // a later retry.
                    broadcastGenericError();
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Handles loader results. A LOADED with MERGE_AND_DELETE merges a preloaded file into the
     * current map. A plain LOADED finishes loading the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.elmezo.AlBalushiHuzzamp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The file name is required in both LOADED branches, since the map is looked up by
                // it.
                if(filename == null || filename.length() <= 0) {
                    return;
                }
                boolean handled = false;
                boolean doDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if(doDelete) {
                    // Merging applies only to a file other than the current one, and only if the
                    // loader left a map for it in the registry.
                    if (filename != null && filename.length() > 0
                            && !filename.equals(currentFileName)) {
                        AudioCacheMap newCache = getCacheMap(filename);
                        if (newCache != null) {
                            newCache.deleteListener = deleteCallback;
                            newCache.statusListener = statusCallback;
                            // The current map's entries are merged into the loaded map, which then
                            // becomes current.
                            if(newCache != cacheMap && cacheMap != null) {
                                newCache.mergeFrom(cacheMap);
                            }
                            cacheMap = newCache;

                            // The merged map is registered under the current file name, so the
                            // next save of the current file holds the merged entries.
                            putCacheMap(currentFileName, cacheMap);

                            // The merged source file in app-private storage is deleted in the
                            // background, and the result of that delete is not checked.
                            final File textFile = getFileStreamPath(filename);
                            final String textFilePath = textFile.getAbsolutePath();
                            if (textFile.exists()) {
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onDeleteResult(boolean success) {
                                        // the result of deleting the merged file is ignored
                                    }
                                });
                                task.execute(textFilePath);
                            }
                            // Flagging the file keeps preload from loading and merging it again.
                            markNotFound(AudioCacheService.this, filename);
                            handled = true;
                            // The source name is dropped from the registry, since its entries now
                            // live under the current name.
                            if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                        }
                    }
                } else {
                    // A plain load that finishes after the current file changed is dropped without
                    // a broadcast.
                    if (filename.equals(currentFileName)) {
                        // switchToFile takes the map registered under this name and merges the
                        // in-memory map into it when they are different objects, so entries set
                        // during the load are kept.
                        switchToFile(filename, true);
                        if (filename.equals(nextFileName)) {
                            nextFileName = "";
                        }
                        handled = true;
                    } else {
                        return;
                    }
                }
                // Stamping lastChangeTime marks the loaded or merged data as unsaved.
                // loadingFileName is cleared only for plain loads, since preload never sets it.
                if(handled) {
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    if(!doDelete) {
                        loadingFileName = "";
                    }
                }

            } else if("com.elmezo.AlBalushiHuzzamp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only a cancel for the file being loaded is reported; others are ignored.
                if(filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if("com.elmezo.AlBalushiHuzzamp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean doDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A missing preload file is only flagged, with no error, while a missing current
                // file is reported as an error.
                if(doDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastGenericError();
                        loadingFileName = "";
                    }
                }
            } else if("com.elmezo.AlBalushiHuzzamp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean doDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                // Errors during a preload are silent; only the current load's error is broadcast.
                if(!doDelete && filename != null && filename.equals(loadingFileName)) {
                    broadcastGenericError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Writes a true flag under NOTFOUND_KEY_PREFIX plus the file name; apply writes in the
     * background. An empty name, or a missing preferences object or editor, leaves nothing
     * written.
     */
    private static void markNotFound(Context context, @Nullable String key) {
        if(key == null || key.length() <= 0) {
            return;
        }
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_FILENAME, Context.MODE_PRIVATE);
        if(pref == null) {
            return;
        }
        SharedPreferences.Editor editor = pref.edit();
        if(editor == null) {
            return;
        }
        editor.putBoolean(NOTFOUND_KEY_PREFIX + key, true);
        editor.apply();
    }


    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Handles FileDownloader results. isLocal is true when a result names the current cache file.
     * A result for another file is still applied to the current map when that map holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            final boolean isLocal = filename != null && filename.equals(currentFileName);

            if ("com.elmezo.AlBalushiHuzzamp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key == null || key.length() <= 0) {
                    return;
                }
                // A key unknown to the current map from another cache file is ignored here.
                if(!isLocal && !cacheMap.hasEntry(key)) {
                    return;
                }
                final String outpath = intent.getStringExtra(EXTRA_TO_PATH);

                // The entry moves to DOWNLOADING, and the key is added again so that isDownloading
                // holds for the later result handling.
                cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);

                addPendingDownload(key);

                broadcastDownloading(key, outpath);
            }
            if ("com.elmezo.AlBalushiHuzzamp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key == null || key.length() <= 0) {
                    return;
                }
                // relevant covers results for the current file and results for other files whose
                // key the current map also holds.
                final boolean relevant = isLocal || cacheMap.hasEntry(key);
                if(relevant) {
                    final String outpath = intent.getStringExtra(EXTRA_TO_PATH);

                    // The flag is set before the status, so whoever hears the status change sees
                    // the entry as downloaded.
                    cacheMap.setDownloaded(key, true);

                    cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                    final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // The autoplay PendingIntent is fired best effort; a cancelled intent is
                    // skipped.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException exc) {
                                // oh well, our best effort has failed us
                            }
                        }
                    }
                    // reduce is computed before the key is removed, because isDownloading would be
                    // false afterwards.
                    final boolean reduce = isLocal || isDownloading(key);
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, outpath);
                    // At zero active downloads the map is saved if changed, and
                    // stopForeground(true) also removes the notification.
                    if (reduce) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A download for another cache file is passed to AudioCacheUpdater with all
                // original extras plus file name, key and path. This happens even when the current
                // map also held the key. The updater's SAVED, CANCELLED or ERROR result comes back
                // through AudioCacheUpdaterReceiver.
                if (!isLocal) {
                    // the download belongs to another cache file; let the updater record it there
                    String outpath = intent.getStringExtra(EXTRA_TO_PATH);
                    if (filename != null && filename.length() > 0 &&
                            key != null && key.length() > 0 &&
                            outpath != null && outpath.length() > 0) {
                        Intent updateIntent = new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED, null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            updateIntent.putExtras(intent.getExtras());
                        }
                        updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                        updateIntent.putExtra(EXTRA_KEY, key);
                        updateIntent.putExtra(EXTRA_PATH, outpath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            } else if ("com.elmezo.AlBalushiHuzzamp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key == null || key.length() <= 0) {
                    return;
                }
                if(!isLocal && !cacheMap.hasEntry(key)) {
                    return;
                }
                final long progBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0L);
                final long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0L);
                final String outpath = intent.getStringExtra(EXTRA_TO_PATH);
                // The shown name is the text after the last '/' or, failing that, the last '\'.
                // For example, "/data/cache/a1.mp3" has its last '/' at 11, so the name is
                // "a1.mp3".
                final String fileName;
                if(outpath != null) {
                    int pos = outpath.lastIndexOf('/');
                    if(pos < 0) {
                        pos = outpath.lastIndexOf('\\');
                    }
                    if(pos >= 0) {
                        pos++;
                        fileName = outpath.substring(pos);
                    } else {
                        fileName = outpath;
                    }
                } else {
                    fileName = "";
                }
                // The byte counts become the bar's maximum and its position, in determinate mode.
                final Notification notification =
                        getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)totalBytes, (int)progBytes, false)
                                .build();
                // Reusing the foreground notification id replaces the notification shown by
                // startForeground instead of adding another.
                notificationManager.notify(R.id.audio_download_notification, notification);
            } else if ("com.elmezo.AlBalushiHuzzamp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key == null || key.length() <= 0) {
                    return;
                }
                if(!isLocal && !cacheMap.hasEntry(key)) {
                    return;
                }
                // The status becomes CANCELLED even for another file's key, but the counter is
                // lowered only when the download was local or pending.
                cacheMap.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                final boolean reduce = isLocal || isDownloading(key);
                if(reduce) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.elmezo.AlBalushiHuzzamp3.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key == null || key.length() <= 0) {
                    return;
                }
                if(!isLocal && !cacheMap.hasEntry(key)) {
                    return;
                }
                // The entry is marked ERROR, and the downloader's message is broadcast when
                // present, otherwise a generic error.
                cacheMap.setStatus(key, CacheItem.CacheStatus.ERROR);

                final String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (message != null && message.length() > 0) {
                    broadcastErrorMessage(message);
                } else {
                    broadcastGenericError();
                }
                // Same counter rules as for a cancel, so every started download ends foreground
                // mode once.
                final boolean reduce = isLocal || isDownloading(key);
                if(reduce) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }


    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Handles the results of AudioCacheUpdater runs started above for other files' downloads.
     * SAVED fires autoplay and broadcasts DOWNLOADED. Each of the three results lowers
     * activeDownloads only if the key is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.elmezo.AlBalushiHuzzamp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if(key == null || key.length() <= 0) {
                    return;
                }
                String outpath = intent.getStringExtra(EXTRA_PATH);
                final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                if(autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if(autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch(PendingIntent.CanceledException exc) {
                            // oh well, our best effort has failed us
                        }
                    }
                }
                // A key the downloader branch already removed from the pending set is only
                // rebroadcast, so a download is never counted down twice.
                if(isDownloading(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, outpath);
                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, outpath);
                }
            } else if("com.elmezo.AlBalushiHuzzamp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                // Cancel and error only settle the counter and pending set; no status change or
                // broadcast is sent from here.
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            } else if("com.elmezo.AlBalushiHuzzamp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }


    /**
     * The broadcast helpers all add CATEGORY_DEFAULT and send through localBroadcaster, so they
     * reach only receivers inside this app.
     */
    private void broadcastSaved(@NonNull String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * The from key and the local path of a removed file go into the DELETED broadcast.
     */
    final void broadcastDeleted(@Nullable String from, @NonNull String to) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Also used by the updater receiver, so DOWNLOADED reaches listeners for downloads of other
     * cache files too.
     */
    final void broadcastDownloaded(@Nullable String from, @NonNull String to) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastDownloading(@Nullable String from, @NonNull String to) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(@NonNull String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(@NonNull String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * The generic error carries an empty EXTRA_FILE and no message.
     */
    final void broadcastGenericError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcaster.sendBroadcast(intent);
    }
    /**
     * Variant without a key, used for downloader errors that bring their own message.
     */
    private void broadcastErrorMessage(@Nullable String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Variant with the key, used when a deletion fails.
     */
    final void broadcastErrorMessage(@Nullable String key, @Nullable String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FROM_URI, key);
        localBroadcaster.sendBroadcast(intent);
    }


    /**
     * The status is sent as its enum name so listeners can turn it back with valueOf.
     */
    private void broadcastStatusChange(@Nullable String key, @NonNull CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, key);
        localBroadcaster.sendBroadcast(intent);
    }


    /**
     * Name of the cache file the current map belongs to; it stays empty until a switch. The
     * receivers compare against it to tell current results from stale ones.
     */
    private String currentFileName = "";
    /**
     * Load waiting for the running save to finish; the saver receiver starts it and clears it.
     */
    private String nextFileName = "";


    /**
     * Starts loading the given cache file in the background, unless it is already being loaded.
     * @param filename is base name of file to load
     */
    final void loadFile(@Nullable String filename) {
        // Empty names are ignored, and a name already loading is not requested twice.
        if(filename == null || filename.length() <= 0) {
            return;
        }
        if(filename.equals(loadingFileName)) {
            return;
        }
        Intent service = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        service.putExtra(EXTRA_FILENAME, filename);
        // loadingFileName is set before the loader starts, so its result is matched even if it
        // arrives quickly.
        loadingFileName = filename;
        startService(service);
        if(filename.equals(nextFileName)) {
            nextFileName = "";
        }
    }

    /**
     * Loads the given cache file in the background to merge it into the current
     * cache map, unless it is current or was marked as not found.
     * @param filename is base name of file to load
     */
    public final void preload(@Nullable String filename) {
        // Looks up the not-found flag, skips the current file, and starts the loader in merge
        // mode. The result is handled in the MERGE_AND_DELETE branch of AudioCacheLoaderReceiver.
        // loadingFileName is not set here.
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences pref = getSharedPreferences(SHARED_PREF_FILENAME, MODE_PRIVATE);
                if (pref != null) {
                    notFound = pref.getBoolean(NOTFOUND_KEY_PREFIX + filename, false);
                }
            }
            if (!notFound) {
                if (!filename.equals(currentFileName)) {
                    Intent service = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    service.putExtra(EXTRA_FILENAME, filename);
                    service.putExtra(EXTRA_MERGE_AND_DELETE, true);
                    startService(service);
                }
            }
        }
    }

    /**
     * With a map, a switch to the same file does nothing. With no current name yet, the new file
     * adopts the in-memory entries by merge. Otherwise the current map is registered and saved
     * under its old name before switching without merge. With no map, the switch goes straight to
     * switchToFile.
     */
    public final void switchCurrent(@Nullable String filename) {
        if(filename.length() <= 0) {
            return;
        }

        if (cacheMap != null) {

            if (filename.equals(currentFileName)) {
                return;
            }

            if(currentFileName == null || currentFileName.length() <= 0) {
                switchToFile(filename, true);
                return;
            }

            // The old map is registered before the save so the saver can find it, and so a later
            // switch back reuses it instead of loading from disk.
            putCacheMap(currentFileName, cacheMap);

            saveCacheFor(currentFileName);

        }

        switchToFile(filename, false);

    }

    /**
     * For setting 'current' media
     * @param merge merge the current cache map into an already known map for the file
     */
    private void switchToFile(@Nullable String filename, boolean merge) {
        AudioCacheMap newCache = getCacheMap(filename);
        if (newCache == null) {
            // The new map gets both callbacks so its changes are stamped and broadcast like those
            // of any current map.
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusCallback;

            putCacheMap(filename, cacheMap);

            loadFile(filename);
        } else {
            newCache.deleteListener = deleteCallback;
            newCache.statusListener = statusCallback;
            // Merging is skipped when both are the same object, so a map is never merged into
            // itself.
            if(merge && cacheMap != null && newCache != cacheMap) {
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
        }
        currentFileName = filename;


    }

    private boolean hasChanged() {
        // A save is needed only when a status change came after the start of the last confirmed
        // save; both times start at zero, so a fresh service reports no change.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Milliseconds of the last status change or load, set by statusCallback and the loader
     * receiver.
     */
    private long lastChangeTime;

    /**
     * Start time of the last save the saver confirmed; compared with lastChangeTime by hasChanged.
     */
    private long lastSaveTime;

    /** When the running save took the map; changes after it are not in that save. */
    private long saveStartTime;

    private AudioCacheApi.AudioCacheStatusListener statusListener;

    /**
     * Attached to every map made current. Each status change stamps lastChangeTime, broadcasts
     * STATUS_CHANGE and then calls statusListener when one is set.
     */
    private AudioCacheApi.AudioCacheStatusListener statusCallback = new AudioCacheApi.AudioCacheStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if(statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Reports deletions that the map carries out itself, as DELETED on success or as an error
     * carrying the path on failure.
     */
    private AudioCacheMap.CacheDeleteListener deleteCallback = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onDeleted(@Nullable String key, @NonNull String path, boolean success) {
            if(success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created with the instance so the getters work before onCreate. Its status listener is
     * attached in onCreate, and onDestroy sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);


    /**
     * Saves the given cache map under the given file name in the background,
     * unless that file is already being saved.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        // Saves for the same name never overlap. Starting a save for a different name while one
        // runs replaces savingFileName, so the earlier save's result no longer matches and is
        // ignored.
        if(filename == null || filename.length() <= 0) {
            return;
        }
        if(cacheMap == null) {
            return;
        }
        if(filename.equals(savingFileName)) {
            return;
        }
        Intent service = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // The map is placed in the static registry before the saver starts: the saver looks it
        // up there by file name.
        putCacheMap(filename, cacheMap);
        service.putExtra(EXTRA_FILENAME, filename);
        savingFileName = filename;
        // The start time is taken before the saver runs, so a change made during the save counts
        // as unsaved once it is confirmed.
        saveStartTime = System.currentTimeMillis();
        // Started as a foreground service, so the save can run while the app is in the background
        // on newer Android versions.
        ContextCompat.startForegroundService(this, service);
    }

    /**
     * Saves the current cache map under the given file name. Background task.
     */
    private void saveCacheFor(@Nullable String filename) {
        // Always saves the current map, whatever name is given.
        startSave(filename, cacheMap);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // NetworkChecker needs the application context before any download or delete checks the
        // connection.
        NetworkChecker.appContext = getApplicationContext();

        localBroadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only on Android O and later. This one is low importance, hidden on the
        // lock screen, and has no badge, light or vibration, which suits a silent progress
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;

            // Create the channel for the notification
            NotificationChannel mChannel =
                    new NotificationChannel(AUDIO_DOWNLOAD_CHANNEL, getString(R.string.audio_manager_notification_channel), importance);

            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            notificationManager.createNotificationChannel(mChannel);
        }

        // The shared EMPTY map is replaced with a new one, so entries are never written into it.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }

        // Status changes on the initial map are stamped and broadcast from the start.
        cacheMap.statusListener = statusCallback;

        // Each receiver is registered once, with a filter listing exactly the actions its
        // onReceive compares against, plus CATEGORY_DEFAULT.
        if(downloaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.elmezo.AlBalushiHuzzamp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elmezo.AlBalushiHuzzamp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elmezo.AlBalushiHuzzamp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.elmezo.AlBalushiHuzzamp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elmezo.AlBalushiHuzzamp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elmezo.AlBalushiHuzzamp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elmezo.AlBalushiHuzzamp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elmezo.AlBalushiHuzzamp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, filter);
                // A freshly registered receiver has seen no save, so no earlier name should block
                // a new save.
                savingFileName = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elmezo.AlBalushiHuzzamp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elmezo.AlBalushiHuzzamp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.elmezo.AlBalushiHuzzamp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elmezo.AlBalushiHuzzamp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elmezo.AlBalushiHuzzamp3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.elmezo.AlBalushiHuzzamp3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.elmezo.AlBalushiHuzzamp3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, filter);
            }
        }


    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, because their handlers call cacheMap directly and cacheMap
        // becomes null below.
        if(downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save starts after the saver receiver is gone, so its confirmation is not
        // handled here.
        saveCurrentIfChanged();
        if(cacheMap != null) {
            // The listeners are detached so the map, which may live on in the static registry, no
            // longer calls back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when a client binds again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the system does not restart the service with a null intent after
        // killing it, so the intent is read without a null check.
        final String action = intent.getAction();
        if (ACTION_START.equals(action)) {
            // nothing to do
        } else if (ACTION_SAVE_CACHE.equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing name falls back to the current file; if both are empty, startSave ignores
            // the request.
            if(filename == null || filename.length() == 0) {
                if(currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            final boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Without ONLY_IF_CHANGED the save is forced even when hasChanged is false.
            if(!onlyIfChanged || hasChanged())
            {
                saveCacheFor(filename);
            }
        } else if (ACTION_LOAD_CACHE.equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if(filename == null || filename.length() == 0) {
                if(currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            // Loading follows the same fallback to the current file, and loadFile ignores an empty
            // name.
            loadFile(filename);
        } else if (ACTION_SET_ITEM.equals(action)) {
            // nothing to do
        } else if (ACTION_DOWNLOAD.equals(action)) {
            final String key = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            // The start-intent path gives downloads the same checks and return rules as a bound
            // call.
            downloadFileAndAutoplay(key, overwrite, autoplay, pendingIntent);

        } else if (ACTION_DELETE.equals(action)) {
            // The result of the delete is not used, since it is reported through broadcasts.
            deleteFile(intent.getStringExtra(EXTRA_FROM_URI));

        }

        return START_NOT_STICKY;

    }

}
