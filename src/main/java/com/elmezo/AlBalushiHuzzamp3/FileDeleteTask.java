/*
 * Each execute() starts a new named thread that deletes the file at path. It then posts the
 * boolean result back through a main-looper Handler, so the callback runs on the main thread. A
 * null callback just drops the result.
 */
package com.elmezo.AlBalushiHuzzamp3;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/** Deletes a file on a worker thread and reports the result on the main thread. */
public class FileDeleteTask {

    public interface FileDeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    public void execute(final String path) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // File.delete() returns false rather than throwing when the file is absent or
                // can't be removed.
                final boolean success = new File(path).delete();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onDeleteResult(success);
                        }
                    }
                });
            }
        }, "FileDeleteTask").start();
    }
}
