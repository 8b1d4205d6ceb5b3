/*
 * Podcast15253's episode list, with a long-press menu whose one entry shows an episode's tags.
 * showTrackInfo opens the progress dialog, then either fills the info fields at once for a remote
 * episode not yet downloaded, or runs an AudioFileTask whose success leads to lookUpTrackInfo
 * reading the tags on a worker thread. InfoWithoutLookup, TrackInfoReady and TrackInfoFailed each
 * remove dialog 3. The two success paths write the info fields that infoText reads and then show
 * dialog 2. audioFileTask holds the running lookup so that onDestroy and each ending can cancel
 * it.
 */
package com.elmezo.AlBalushiHuzzamp3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Podcast15253's launcher screen: its list of episodes, with "Track info" on each. Track info
 * shows progress dialog 3 while the episode's file is found (AudioFileTask) and its tags are read,
 * then info dialog 2, or a toast when that fails. The nested classes at the end are its callbacks.
 */
public class Podcast15253 extends PodcastListActivity {
	/**
	 * Menu item id for the Track info entry, matched in onContextItemSelected.
	 */
	private static final int IDM_TRACK_INFO = 1;

	/**
	 * Filename from the last failed lookup; it stays null until AudioFileFound.onError stores one.
	 */
	String failedFilename;
	/**
	 * The values infoText shows, one line each when non-empty; both success paths overwrite all of
	 * them, writing "" where there is no value so that tags from an earlier episode do not linger.
	 */
	String infoName;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoComment;
	String infoFile;
	/** Dialog 2 is built only when asked for, not when the activity restores it. */
	boolean infoDialogRequested;
	/**
	 * Dialog 2 as last built; it is null before the first request and after dropInfoDialog, which
	 * updateInfoDialog checks for.
	 */
	private AlertDialog infoDialog;
	/**
	 * The running lookup, or null; cancelFileLookup cancels it and clears it.
	 */
	private AudioFileTask audioFileTask;

	public Podcast15253() {
		super("Podcast15253", R.string.Podcast15253_activity_title, R.array.Podcast15253_files,
				R.array.Podcast15253_titles, R.array.Podcast15253_descriptions,
				R.array.Podcast15253_track_types, Podcast15253_Episode.class,
				Podcast15253_PlaylistManager.class);
	}

	@Override
	String getActionPrefix() {
		return Podcast15253_PlaylistManager.getActionPrefix();
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Podcast15253_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Podcast15253_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Podcast15253_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After this, a long-press on a row reaches onCreateContextMenu with an
		// AdapterContextMenuInfo as its menu info.
		registerForContextMenu(listView);
	}

	@Override
	protected void onDestroy() {
		// Ends any lookup still running when the screen goes away, before the base class tears
		// down.
		cancelFileLookup(this);
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// playlist stays null until showPlaylist runs, so a long-press before loading, or at a
		// position for which getItem returns null, adds no header and no entry.
		AudioItem item = playlist != null
				? playlist.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position) : null;
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(Menu.NONE, IDM_TRACK_INFO, Menu.NONE, R.string.track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Only the Track info entry is handled here, and only once a playlist is shown; it is
		// consumed (true) even when the position has no item.
		if (menuItem.getItemId() == IDM_TRACK_INFO && playlist != null) {
			AudioItem item = playlist.getItem(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
			if (item != null) {
				showTrackInfo(item);
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	private void showTrackInfo(final AudioItem item) {
		// The progress dialog is not cancelable, so it stays up until InfoWithoutLookup,
		// TrackInfoReady or TrackInfoFailed removes dialog 3.
		showDialog(3);
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
		// A local item, or a remote one already in the cache, goes on to the lookup; only a remote
		// item that has not been downloaded skips it.
		if (item.isRemoteUrl() && (cacheMap == null || !cacheMap.isDownloaded(item.uri))) {
			// No file on the device to read tags from
			new InfoWithoutLookup(this, item).run();
			return;
		}
		// The found callback is wrapped rather than passed on directly, so that on error the
		// lookup is also ended and the failure toast shown after AudioFileFound records the
		// filename.
		final AudioFileTask.Callback found = new AudioFileFound(this, item);
		audioFileTask = new AudioFileTask(this, new AudioFileTask.Callback() {
			@Override
			public void onSuccess(AudioFileResult result) {
				found.onSuccess(result);
			}

			@Override
			public void onError(String filename, int errorType) {
				found.onError(filename, errorType);
				cancelFileLookup(Podcast15253.this);
				new TrackInfoFailed(Podcast15253.this).run();
			}
		});
		audioFileTask.execute(item);
	}

	/** Reads the file's tags off the main thread and hands them to TrackInfoReady, or posts TrackInfoFailed when reading fails. */
	static void lookUpTrackInfo(final Podcast15253 podcast, final AudioItem item, final AudioFileResult result) {
		// The results are posted to the main looper because the callbacks change dialogs and the
		// fields that the UI reads.
		final Handler handler = new Handler(Looper.getMainLooper());
		final TrackInfoCallback callback = new TrackInfoReady(podcast, item);
		new Thread(() -> {
			try {
				// setDataSource throws an IllegalArgumentException for a path it cannot open; that
				// lands in the catch below and ends in the failure toast.
				TrackInfo trackInfo = readTrackInfo(result.path);
				handler.post(() -> callback.onTrackInfo(trackInfo));
			} catch (RuntimeException e) {
				handler.post(new TrackInfoFailed(podcast));
			}
		}, "TrackInfo").start();
	}

	/** Title, artist and album of the file; null when it has none of them. */
	private static TrackInfo readTrackInfo(String path) {
		// release runs in finally, so it also happens when setDataSource or extractMetadata
		// throws, and that exception still reaches the caller.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			// A file with only some of the three tags gives a TrackInfo with nulls in the missing
			// ones, which infoText then skips.
			if (title == null && artist == null && album == null) {
				return null;
			}
			return new TrackInfo(title, artist, album);
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// the tags are read already
			}
		}
	}

	/** Puts the info fields into the info dialog when it is showing. */
	static void updateInfoDialog(Podcast15253 podcast) {
		// Only a showing dialog is changed; once dropInfoDialog has set infoDialog to null, this
		// does nothing.
		if (podcast.infoDialog != null && podcast.infoDialog.isShowing()) {
			podcast.infoDialog.setMessage(podcast.infoText());
		}
	}

	/** Ends the file lookup: a late answer is dropped. */
	static void cancelFileLookup(Podcast15253 podcast) {
		if (podcast.audioFileTask != null) {
			podcast.audioFileTask.cancel();
			// Cleared so that a second call, such as from onDestroy after TrackInfoReady, does
			// nothing.
			podcast.audioFileTask = null;
		}
	}

	/** Drops the old info dialog, so the next showDialog(2) builds it anew. */
	static void dropInfoDialog(Podcast15253 podcast) {
		// removeDialog also forgets the managed dialog, so the next showDialog(2) calls
		// onCreateDialog again with the current fields.
		podcast.removeDialog(2);
		podcast.infoDialog = null;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			return progressDialog;
		case 2:
			if (!infoDialogRequested) {
				return null;
			}
			// infoDialog keeps the new dialog so that updateInfoDialog can reach it while it is
			// showing.
			infoDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setMessage(infoText())
					.setPositiveButton(android.R.string.ok, null)
					.create();
			return infoDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// A managed dialog is reused on later showDialog(2) calls, so its message is refreshed
		// from the fields each time.
		if (id == 2) {
			((AlertDialog) dialog).setMessage(infoText());
		}
	}

	/** One "label: value" line per info field that has a value. */
	private String infoText() {
		// Example: with infoName "Ep 1", infoFile "ep1.mp3" and the tag fields "", the result is
		// two lines: the name label with ": Ep 1", a newline, then the file label with ":
		// ep1.mp3".
		StringBuilder text = new StringBuilder();
		appendInfo(text, R.string.track_info_name, infoName);
		appendInfo(text, R.string.track_info_title, infoTitle);
		appendInfo(text, R.string.track_info_artist, infoArtist);
		appendInfo(text, R.string.track_info_album, infoAlbum);
		appendInfo(text, R.string.track_info_comment, infoComment);
		appendInfo(text, R.string.track_info_file, infoFile);
		return text.toString();
	}

	private void appendInfo(StringBuilder text, int labelId, String value) {
		// Both null and "" are skipped, and a newline goes only between entries, so the text has
		// no leading or trailing line break.
		if (value != null && value.length() > 0) {
			if (text.length() > 0) {
				text.append('\n');
			}
			text.append(getString(labelId)).append(": ").append(value);
		}
	}

	static final class AudioFileFound implements AudioFileTask.Callback {
		final Podcast15253 podcast;
		final AudioItem item;

		AudioFileFound(Podcast15253 podcast, final AudioItem audioItem) {
			this.podcast = podcast;
			item = audioItem;
		}

		@Override
		public final void onSuccess(final AudioFileResult result) {
			// result.path is the file that readTrackInfo opens.
			Podcast15253.lookUpTrackInfo(this.podcast, item, result);
		}

		@Override
		public final void onError(final String filename, final int errorType) {
			// Only these two error codes remember the file name
			switch (errorType) {
			case AudioFileTask.ERROR_NO_SPACE:
			case AudioFileTask.ERROR_NOT_FOUND:
				this.podcast.failedFilename = filename;
				break;
			}
		}
	}

	static final class TrackInfoReady implements TrackInfoCallback {
		final Podcast15253 podcast;
		final AudioItem item;

		TrackInfoReady(Podcast15253 podcast, final AudioItem audioItem) {
			this.podcast = podcast;
			item = audioItem;
		}

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			// This is the success end of the lookup, so the progress dialog and the file task are
			// ended first.
			this.podcast.removeDialog(3);
			Podcast15253.cancelFileLookup(this.podcast);
			this.podcast.infoName = item.name;
			// A null trackInfo means the file has no title, artist or album; the empty strings
			// then clear any earlier values.
			if (trackInfo != null) {
				this.podcast.infoTitle = trackInfo.title;
				this.podcast.infoArtist = trackInfo.artist;
				this.podcast.infoAlbum = trackInfo.album;
			} else {
				this.podcast.infoTitle = "";
				this.podcast.infoArtist = "";
				this.podcast.infoAlbum = "";
			}
			this.podcast.infoComment = "";
			this.podcast.infoFile = item.file;
			Podcast15253.updateInfoDialog(this.podcast);
			// This must be true before showDialog(2), or onCreateDialog returns null for it; the
			// drop just before forces a fresh build with these fields.
			this.podcast.infoDialogRequested = true;
			Podcast15253.dropInfoDialog(this.podcast);
			this.podcast.showDialog(2);
		}
	}

	static final class InfoWithoutLookup implements Runnable {
		final Podcast15253 podcast;
		final AudioItem item;

		InfoWithoutLookup(Podcast15253 podcast, final AudioItem audioItem) {
			this.podcast = podcast;
			item = audioItem;
		}

		@Override
		public final void run() {
			// The same ending as TrackInfoReady but with no tags: the file is never opened, so
			// only the name and the file are shown.
			this.podcast.removeDialog(3);
			Podcast15253.cancelFileLookup(this.podcast);
			Podcast15253.dropInfoDialog(this.podcast);
			this.podcast.infoName = item.name;
			this.podcast.infoTitle = "";
			this.podcast.infoArtist = "";
			this.podcast.infoAlbum = "";
			this.podcast.infoComment = "";
			this.podcast.infoFile = item.file;
			Podcast15253.updateInfoDialog(this.podcast);
			this.podcast.infoDialogRequested = true;
			this.podcast.showDialog(2);
		}
	}

	static final class TrackInfoFailed implements Runnable {
		final Podcast15253 podcast;

		TrackInfoFailed(Podcast15253 podcast) {
			this.podcast = podcast;
		}

		@Override
		public final void run() {
			// Used both for a failed file lookup and for a failed tag read; the info fields stay
			// as they were and dialog 2 is not shown.
			this.podcast.removeDialog(3);
			Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
