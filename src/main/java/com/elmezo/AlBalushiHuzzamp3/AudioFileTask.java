package com.elmezo.AlBalushiHuzzamp3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Finds an episode's audio file on the device off the main thread: the downloaded file from the
 * audio cache, a local file, or the asset copied to the app's cache folder. Answers on the main
 * thread unless cancelled.
 */
final class AudioFileTask {
	/**
	 * Negative codes, passed to onError together with the episode's name.
	 */
	static final int ERROR_NOT_FOUND = -1;
	static final int ERROR_READ = -2;
	static final int ERROR_NO_SPACE = -3;

	interface Callback {
		void onSuccess(AudioFileResult result);

		void onError(String filename, int errorType);
	}

	private final Context context;
	private final Callback callback;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Set from the caller's thread, read on the main thread when the answer is delivered.
	 */
	private volatile boolean cancelled;

	AudioFileTask(Context context, Callback callback) {
		this.context = context.getApplicationContext();
		this.callback = callback;
	}

	void execute(final AudioItem item) {
		// A new thread per call; each call answers at most once.
		new Thread(() -> find(item), "AudioFileTask").start();
	}

	/** No answer is given after this. */
	void cancel() {
		cancelled = true;
	}

	private void find(final AudioItem item) {
		File file = null;
		// 0 means found; any other value is one of the ERROR codes.
		int error = 0;
		try {
			if (item.isAsset()) {
				file = copyAsset(item);
				if (file == null) {
					error = ERROR_NO_SPACE;
				}
			} else {
				file = localFile(item);
				// A missing or non-regular file, including an episode not downloaded, is
				// NOT_FOUND.
				if (file == null || !file.isFile()) {
					error = ERROR_NOT_FOUND;
				}
			}
		} catch (FileNotFoundException e) {
			error = ERROR_NOT_FOUND;
		} catch (IOException e) {
			error = ERROR_READ;
		}
		// file is non-null whenever error is 0.
		final AudioFileResult result = error == 0 ? new AudioFileResult(file.getAbsolutePath()) : null;
		final int errorType = error;
		handler.post(() -> {
			// Checked on the main thread at delivery, so a cancel made there before the answer
			// arrives drops it.
			if (cancelled) {
				return;
			}
			if (result != null) {
				callback.onSuccess(result);
			} else {
				callback.onError(item.name, errorType);
			}
		});
	}

	/** A local file's path, or a remote episode's downloaded file; null when not downloaded. */
	private static File localFile(AudioItem item) {
		if (item.isLocalFile()) {
			return new File(item.uri);
		}
		// Only the map registered as "audio_cache.dat" is consulted; without it, nothing counts as
		// downloaded.
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
		if (cacheMap != null && cacheMap.isDownloaded(item.uri)) {
			return new File(cacheMap.getLocalPath(item.uri));
		}
		return null;
	}

	/** Copies the asset into the cache folder; null when there is too little free space for it. */
	private File copyAsset(AudioItem item) throws IOException {
		File folder = context.getCacheDir();
		// Named after the episode file, so a later asset with the same name overwrites this copy.
		File target = new File(folder, item.name);
		try (InputStream in = context.getAssets().open(item.uri)) {
			// An asset stream's available() is the bytes left to read
			if (folder.getUsableSpace() < in.available()) {
				return null;
			}
			try (OutputStream out = new FileOutputStream(target)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			}
		}
		return target;
	}
}
