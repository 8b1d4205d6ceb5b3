package com.elmezo.AlBalushiHuzzamp3;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/** The queries the audio cache answers about a URI. */
public interface AudioCacheApi {

    /**
     * A null key is allowed.
     */
    @NonNull CacheItem.CacheStatus getStatus(@Nullable String key);

    int getProgress(@Nullable String key);

    /** Told each time the status of a URI is set. */
    interface AudioCacheStatusListener {
        /**
         * AudioCacheMap calls this on the setting thread on every set, even when the status is
         * unchanged.
         */
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
