package com.elmezo.AlBalushiHuzzamp3;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: one CacheItem per URI. Saved as an app-private text file with one line per
 * URI: key, status, progress, downloaded flag and local path, separated by tabs.
 */
public class AudioCacheMap {

    /** Told when the map deletes a downloaded file it no longer refers to. */
    public interface CacheDeleteListener {
        void onDeleted(@Nullable String key, @NonNull String path, boolean success);
    }

    /**
     * Shared instance with no delete listener; entries added to it are seen by every user of
     * EMPTY.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public CacheDeleteListener deleteListener;

    public AudioCacheApi.AudioCacheStatusListener statusListener;

    /**
     * Concurrent, so write can iterate it while entries change without a
     * ConcurrentModificationException.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(@Nullable CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private @Nullable CacheItem find(@Nullable String key) {
        return key != null ? items.get(key) : null;
    }

    /** The item for the key, added when there is none yet. */
    private @NonNull CacheItem entry(@NonNull String key) {
        // Getters go through find and never add; only setters and read create entries.
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public @NonNull CacheItem.CacheStatus getStatus(@Nullable String key) {
        CacheItem item = find(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    public void setStatus(@Nullable String key, @NonNull CacheItem.CacheStatus status) {
        // A null key is ignored and the listener is not told.
        if (key == null) {
            return;
        }
        entry(key).status = status;
        // Told on every set, even when the status did not change.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public int getProgress(@Nullable String key) {
        CacheItem item = find(key);
        return item != null ? item.progress : 0;
    }

    public void setProgress(@Nullable String key, int progress) {
        if (key != null) {
            entry(key).progress = progress;
        }
    }

    public void setProgressAndStatus(@Nullable String key, int progress, @NonNull CacheItem.CacheStatus status) {
        // Progress first, so a status listener already finds the new progress.
        setProgress(key, progress);
        setStatus(key, status);
    }

    public boolean isDownloaded(@Nullable String key) {
        CacheItem item = find(key);
        return item != null && item.downloaded;
    }

    public void setDownloaded(@Nullable String key, boolean downloaded) {
        if (key != null) {
            entry(key).downloaded = downloaded;
        }
    }

    public boolean hasEntry(@Nullable String key) {
        return find(key) != null;
    }

    public @NonNull String getLocalPath(@Nullable String key) {
        CacheItem item = find(key);
        return item != null ? item.localPath : "";
    }

    /**
     * Records a new local path for the key. A downloaded file at the old path is deleted, and the
     * key counts as not downloaded until its new file is in.
     */
    public void setLocalPath(@Nullable String key, @NonNull String path) {
        if (key == null) {
            return;
        }
        CacheItem item = entry(key);
        final String oldPath = item.localPath;
        // Same path: nothing changes, the downloaded flag included.
        if (oldPath.equals(path)) {
            return;
        }
        // Only a file this key had downloaded is deleted; a FileDeleteTask does it and the
        // listener hears the result later.
        if (item.downloaded && oldPath.length() > 0 && new File(oldPath).exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onDeleteResult(boolean success) {
                    if (deleteListener != null) {
                        deleteListener.onDeleted(key, oldPath, success);
                    }
                }
            }).execute(oldPath);
        }
        item.localPath = path;
        // Cleared even when nothing was deleted, so callers must set downloaded after the path.
        item.downloaded = false;
    }

    /** A path in the download folder, named after the key, where no file is yet. */
    public @NonNull String newLocalPath(@NonNull String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // A key ending in "/ep 1.mp3" gives "<hex hash>_ep_1.mp3"; the hash keeps keys with the
        // same last segment apart.
        name = Integer.toHexString(key.hashCode()) + "_"
                + (name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "audio");
        File file = new File(getDirectory(), name);
        // A taken name gets a counter prefix: "1_<name>", then "2_<name>", until one is free.
        for (int n = 1; file.exists(); n++) {
            file = new File(getDirectory(), n + "_" + name);
        }
        return file.getAbsolutePath();
    }

    /** The app's download folder (the application context comes from NetworkChecker). */
    public @NonNull String getDirectory() {
        // NetworkChecker.appContext must be set before any path is built.
        Context context = NetworkChecker.appContext;
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
        // Without usable external storage, a folder under the internal files dir is used.
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_PODCASTS);
        }
        return dir.getAbsolutePath();
    }

    public @NonNull CacheItem getCacheItem(@Nullable String key) {
        CacheItem item = find(key);
        // An unknown key gets CacheItem.empty(), which is not added to the map.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Takes in the other map's entries. Its status and progress win; its file record wins when it
     * has a local path, otherwise this map's file record is kept.
     */
    public void mergeFrom(@Nullable AudioCacheMap other) {
        // Null or itself: nothing to merge.
        if (other == null || other == this) {
            return;
        }
        for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
            CacheItem theirs = e.getValue();
            CacheItem mine = entry(e.getKey());
            if (theirs.localPath.length() > 0) {
                // setLocalPath may delete this map's old downloaded file and clears the flag, so
                // their flag is copied after it.
                setLocalPath(e.getKey(), theirs.localPath);
                mine.downloaded = theirs.downloaded;
            }
            // NONE from the other map keeps the known status; progress is always taken.
            if (theirs.status != CacheItem.CacheStatus.NONE) {
                mine.status = theirs.status;
            }
            mine.progress = theirs.progress;
        }
    }

    /** Reads a map from the app-private file; FileNotFoundException when there is none. */
    static @NonNull AudioCacheMap read(@NonNull Context context, @NonNull String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(context.getFileStreamPath(filename)), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // A limit of -1 keeps trailing empty fields, so a line with an empty local path
                // still has five.
                String[] fields = line.split("\t", -1);
                // One malformed line fails the whole read; a partly read map is never returned.
                if (fields.length != 5) {
                    throw new IOException("Bad cache line: " + line);
                }
                CacheItem item = map.entry(fields[0]);
                try {
                    item.status = CacheItem.CacheStatus.valueOf(fields[1]);
                    item.progress = Integer.parseInt(fields[2]);
                } catch (IllegalArgumentException exc) {
                    throw new IOException("Bad cache line: " + line, exc);
                }
                // Anything other than "true", ignoring case, reads as false.
                item.downloaded = Boolean.parseBoolean(fields[3]);
                item.localPath = fields[4];
            }
        } finally {
            reader.close();
        }
        return map;
    }

    /** Writes the map to the app-private file, through a temporary file renamed at the end. */
    void write(@NonNull Context context, @NonNull String filename) throws IOException {
        // Class-wide lock: every map writing a given file uses the same temp name, so two writes
        // must not interleave.
        synchronized (AudioCacheMap.class) {
            File file = context.getFileStreamPath(filename);
            File temp = context.getFileStreamPath(filename + ".tmp");
            Writer writer = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
            try {
                for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                    CacheItem item = e.getValue();
                    // Keys and paths must hold no tab or line break, or the line will not read
                    // back as five fields.
                    writer.write(e.getKey() + "\t" + item.status.name() + "\t" + item.progress + "\t"
                            + item.downloaded + "\t" + item.localPath + "\n");
                }
            } finally {
                writer.close();
            }
            // The cache file is only replaced once the temp file is complete and closed.
            if (!temp.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
        }
    }
}
