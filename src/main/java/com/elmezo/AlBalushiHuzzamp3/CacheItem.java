package com.elmezo.AlBalushiHuzzamp3;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * What the audio cache knows about one URI: where its file is, whether the file is in,
 * the saved play position and the current status.
 */
public class CacheItem {

    /**
     * Each status carries the string resource shown for it, so a new status needs its own string.
     */
    public enum CacheStatus {
        NONE(R.string.cache_status_none),
        QUEUED(R.string.cache_status_queued),
        DOWNLOADING(R.string.cache_status_downloading),
        DOWNLOADED(R.string.cache_status_downloaded),
        STREAMING(R.string.cache_status_streaming),
        PLAYING(R.string.cache_status_playing),
        PAUSED(R.string.cache_status_paused),
        STOPPED(R.string.cache_status_stopped),
        READY(R.string.cache_status_ready),
        CANCELLED(R.string.cache_status_cancelled),
        ERROR(R.string.cache_status_error);

        private final int textId;

        CacheStatus(int textId) {
            this.textId = textId;
        }

        /** The text shown for this status in the status line. */
        public @NonNull String getDisplayText(@NonNull Context context) {
            return context.getString(textId);
        }
    }

    /**
     * Empty rather than null until the item has a file path.
     */
    public @NonNull String localPath = "";
    public boolean downloaded;
    public int progress;
    /**
     * Every new item starts as NONE; empty() gives the same result as the constructor.
     */
    public @NonNull CacheStatus status = CacheStatus.NONE;

    /** A new item with no file, no progress and status NONE. */
    public static @NonNull CacheItem empty() {
        return new CacheItem();
    }
}
