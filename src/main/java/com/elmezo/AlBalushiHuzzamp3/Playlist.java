package com.elmezo.AlBalushiHuzzamp3;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A podcast's list of episodes with the position reached in it. The playlist managers load it,
 * expand it from resource arrays and save it; AudioService plays from it.
 */
public class Playlist {
	public String id;
	public String title;
	public String author;
	public String imageUrl;
	public String description;
	public String language;
	public List<AudioItem> items = new ArrayList<>();
	/**
	 * Not checked against items. getCurrentItem() returns null when it is out of range, including
	 * for an empty list.
	 */
	public int currentTrackIndex;
	/** Position in the current track in milliseconds. */
	public int currentTrackPosition;
	/** Repeat and shuffle settings, carried through expansion and saving. */
	public int repeatMode;
	public boolean shuffleMode;
	/** Set by AudioService while it plays from this playlist. */
	public volatile AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
	/** Class name and simple name of the screen that handed this playlist to the service. */
	public String activityClassName;
	public String activityName;

	public Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCount() {
		return items.size();
	}

	public int getCurrentIndex() {
		return currentTrackIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentTrackIndex);
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** Playlists are the same when they have the same id, whatever their tracks. */
	public boolean isSame(Playlist other) {
		// Two playlists with null ids count as the same.
		return other != null && (id == null ? other.id == null : id.equals(other.id));
	}

	/**
	 * Reads a playlist file written by save, or writes one. The file lives in the app's private
	 * files and starts with a magic string, the version and the time it was saved.
	 */
	public static class PlaylistLoader {
		public enum State { IDLE, LOADING, LOADED, NOT_FOUND, SAVING, SAVED, CANCELLED, ERROR }

		/**
		 * Load refuses any file whose magic or version differs. Changing the field order in save
		 * and load together needs a new VERSION.
		 */
		private static final String MAGIC = "com.elmezo.AlBalushiHuzzamp3.Playlist";
		private static final int VERSION = 1;

		public volatile State state = State.IDLE;
		/** When the loaded or saved file was written, in milliseconds since the epoch. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when there is no such file and IOException when its content
		 * is not a playlist; returns early, in state CANCELLED, when cancelled meanwhile.
		 */
		public void load(Context context, String filename) throws IOException {
			// A caller cancels by setting state to CANCELLED while this runs.
			state = State.LOADING;
			DataInputStream in;
			try {
				in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
			} catch (FileNotFoundException e) {
				state = State.NOT_FOUND;
				throw e;
			}
			try {
				if (!MAGIC.equals(in.readUTF()) || in.readInt() != VERSION) {
					throw new IOException("Not a playlist file: " + filename);
				}
				long savedAt = in.readLong();
				// Java evaluates arguments left to right, so id is read before title. The
				// AudioItem arguments below follow save's order the same way.
				Playlist loaded = new Playlist(readString(in), readString(in));
				loaded.author = readString(in);
				loaded.imageUrl = readString(in);
				loaded.description = readString(in);
				loaded.language = readString(in);
				loaded.currentTrackIndex = in.readInt();
				loaded.currentTrackPosition = in.readInt();
				loaded.repeatMode = in.readInt();
				loaded.shuffleMode = in.readBoolean();
				int count = in.readInt();
				// A negative count is refused. A count larger than the file holds ends in
				// EOFException.
				if (count < 0) {
					throw new IOException("Bad track count " + count + " in " + filename);
				}
				for (int i = 0; i < count; i++) {
					// Returning here leaves state CANCELLED, with the previous playlist and
					// timestamp untouched.
					if (state == State.CANCELLED) {
						return;
					}
					AudioItem item = new AudioItem(readString(in), readString(in), readString(in),
							readString(in), readString(in), readString(in));
					item.uri = readString(in);
					item.name = readString(in);
					item.pubDate = readString(in);
					item.duration = in.readInt();
					loaded.items.add(item);
				}
				if (state == State.CANCELLED) {
					return;
				}
				// Playlist and timestamp change only after a complete read, so a failed load keeps
				// the earlier ones.
				timestamp = savedAt;
				playlist = loaded;
				state = State.LOADED;
			} catch (IOException e) {
				// A truncated file ends in EOFException, which is an IOException too.
				state = State.ERROR;
				throw e;
			} finally {
				// The stream is closed on every path, including the cancel returns.
				in.close();
			}
		}

		/** The playlist given to the constructor or read by load; null before either. */
		public Playlist readPlaylist(Context context) {
			return playlist;
		}

		/** Writes the playlist and stamps the file with the current time. */
		public void save(Context context, String filename) throws IOException {
			state = State.SAVING;
			// The same value goes into the file header and into timestamp.
			long now = System.currentTimeMillis();
			// MODE_PRIVATE replaces an existing file. A save that fails midway leaves a file that
			// load rejects with an IOException.
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
					context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
				out.writeUTF(MAGIC);
				out.writeInt(VERSION);
				out.writeLong(now);
				writeString(out, playlist.id);
				writeString(out, playlist.title);
				writeString(out, playlist.author);
				writeString(out, playlist.imageUrl);
				writeString(out, playlist.description);
				writeString(out, playlist.language);
				out.writeInt(playlist.currentTrackIndex);
				out.writeInt(playlist.currentTrackPosition);
				out.writeInt(playlist.repeatMode);
				out.writeBoolean(playlist.shuffleMode);
				// Written in exactly the order load reads them.
				out.writeInt(playlist.items.size());
				for (AudioItem item : playlist.items) {
					writeString(out, item.file);
					writeString(out, item.title);
					writeString(out, item.description);
					writeString(out, item.type);
					writeString(out, item.artist);
					writeString(out, item.album);
					writeString(out, item.uri);
					writeString(out, item.name);
					writeString(out, item.pubDate);
					out.writeInt(item.duration);
				}
			} catch (IOException e) {
				state = State.ERROR;
				throw e;
			}
			// Reached only after try-with-resources has closed and flushed the stream.
			timestamp = now;
			state = State.SAVED;
		}

		public boolean isLoading() {
			return state == State.LOADING;
		}

		public boolean isSaving() {
			return state == State.SAVING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isError() {
			return state == State.ERROR;
		}

		// Strings may be null: a flag says whether one follows.
		private static void writeString(DataOutputStream out, String value) throws IOException {
			out.writeBoolean(value != null);
			if (value != null) {
				// writeUTF throws for text over 65535 encoded bytes, which puts the loader in
				// ERROR.
				out.writeUTF(value);
			}
		}

		private static String readString(DataInputStream in) throws IOException {
			return in.readBoolean() ? in.readUTF() : null;
		}
	}

	/**
	 * Builds a playlist from parallel arrays of files, titles, descriptions and track types (the
	 * podcast's resource arrays), keeping the metadata and position set on it.
	 */
	public static class PlaylistExpander {
		private enum State { PENDING, RUNNING, DONE, CANCELLED }

		public String id;
		public String title;
		public String author;
		public String imageUrl;
		public String description;
		public String language;
		public int currentTrackIndex;
		public int currentTrackPosition;
		public int repeatMode;
		public boolean shuffleMode;

		/**
		 * Volatile because cancel() is called from another thread than build().
		 */
		private volatile State state = State.PENDING;
		private String[] files;
		private String[] titles;
		private String[] descriptions;
		private String[] trackTypes;

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = trackTypes;
			return this;
		}

		/** One item per file; null when cancelled before or during the build. */
		public Playlist build() {
			// An expander cancelled before build() returns null without building, and it stays
			// cancelled.
			if (state == State.CANCELLED) {
				return null;
			}
			state = State.RUNNING;
			Playlist playlist = new Playlist(id, title);
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.description = description;
			playlist.language = language;
			playlist.currentTrackIndex = currentTrackIndex;
			playlist.currentTrackPosition = currentTrackPosition;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			// The files array sets the count. Extra entries in the other arrays are ignored.
			int count = files != null ? files.length : 0;
			for (int i = 0; i < count; i++) {
				if (state == State.CANCELLED) {
					return null;
				}
				// Every item takes the expander's author as artist and its title as album.
				playlist.items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
						at(trackTypes, i), author, title));
			}
			// cancel() may have come in after the last item
			synchronized (this) {
				// Checked under the same lock as cancel(): either the playlist is returned and a
				// later cancel() does nothing, or null is returned.
				if (state == State.CANCELLED) {
					return null;
				}
				state = State.DONE;
			}
			return playlist;
		}

		// A shorter array leaves the rest of its column empty.
		private static String at(String[] values, int index) {
			// For example, three files with two titles give the third item the title "".
			return values != null && index < values.length ? values[index] : "";
		}

		public synchronized void cancel() {
			// Cancelling after DONE keeps DONE, so isCancelled() stays false for a playlist
			// already returned.
			if (state != State.DONE) {
				state = State.CANCELLED;
			}
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}
	}
}
