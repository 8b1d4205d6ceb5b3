package com.elmezo.AlBalushiHuzzamp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

/**
 * The episode list both podcasts open on. The playlist comes from the podcast's PlaylistManager:
 * the process's current one, else the saved file, else it is expanded from the podcast's resource
 * arrays (and saved). Each subclass supplies its podcast's ids and its manager's static calls.
 */
abstract class PodcastListActivity extends AndromoActivity {
	/**
	 * Keys built from this prefix must match what the manager reads, e.g. EXTRA_PREFIX + "STATUS".
	 */
	private static final String EXTRA_PREFIX = "com.elmezo.AlBalushiHuzzamp3.PlaylistManager.extra.";

	/**
	 * Names both the playlist and its file: "Podcast15253" gives "Podcast15253_playlist.dat".
	 */
	private final String playlistId;
	private final int titleId;
	private final int filesId;
	private final int titlesId;
	private final int descriptionsId;
	private final int trackTypesId;
	private final Class<?> episodeClass;
	private final Class<?> managerClass;

	Playlist playlist;
	ListView listView;
	private LocalBroadcastManager localBroadcastManager;
	private BroadcastReceiver playlistReceiver;

	PodcastListActivity(String playlistId, int titleId, int filesId, int titlesId, int descriptionsId,
			int trackTypesId, Class<?> episodeClass, Class<?> managerClass) {
		this.playlistId = playlistId;
		this.titleId = titleId;
		this.filesId = filesId;
		this.titlesId = titlesId;
		this.descriptionsId = descriptionsId;
		this.trackTypesId = trackTypesId;
		this.episodeClass = episodeClass;
		this.managerClass = managerClass;
	}

	// The podcast's PlaylistManager's static calls
	abstract String getActionPrefix();

	abstract Playlist getCurrentPlaylist();

	abstract void setCurrentPlaylist(Playlist playlist);

	abstract Intent createLoadIntent(String filename);

	/**
	 * A PendingIntent that has AudioService play the given track of the playlist; the title is not
	 * needed by the service.
	 */
	static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		Intent intent = new Intent("com.elmezo.AlBalushiHuzzamp3.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.elmezo.AlBalushiHuzzamp3.extra.TRACK_INDEX", trackIndex);
		// The service reads this value; it is left as it is.
		intent.putExtra("com.elmezo.AlBalushiHuzzamp3.extra.PLAYER_TYPE", 2);
		intent.putExtra("com.elmezo.AlBalushiHuzzamp3.extra.PLAYLIST_ID", playlist.id);
		// Extras do not tell PendingIntents apart, so with one requestCode FLAG_UPDATE_CURRENT
		// would overwrite an earlier intent's track index.
		return PendingIntent.getService(context, requestCode, intent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(titleId);
		listView = findViewById(R.id.podcast_list);
		// The row position is the track index, since the adapter lists playlist.items in order.
		listView.setOnItemClickListener((parent, view, position, id) -> startActivity(
				new Intent(this, episodeClass).putExtra("TRACK_INDEX", position)));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStop clears the receiver, so each start registers it once.
		if (playlistReceiver == null) {
			final String prefix = getActionPrefix() + "broadcast.";
			IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
			filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
			filter.addAction(prefix + "PLAYLIST_EXPANDED");
			filter.addAction(prefix + "ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					// Both answers redraw from the manager's current playlist.
					if ((prefix + "PLAYLIST_LOADED").equals(action) || (prefix + "PLAYLIST_EXPANDED").equals(action)) {
						showPlaylist(getCurrentPlaylist());
					} else {
						// A failed load is reported as ERROR_LOADING or CANCELLED_LOADING; only that
						// falls back to the arrays, as a failed expand or save would loop.
						String status = intent.getStringExtra(EXTRA_PREFIX + "STATUS");
						if ((prefix + "PLAYLIST_NOT_LOADED").equals(action) || PlaylistStatus.ERROR_LOADING.name().equals(status)
								|| PlaylistStatus.CANCELLED_LOADING.name().equals(status)) {
							expandPlaylist();
						}
					}
				}
			};
			localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}
		// Registered above before any load starts, so the answer is not missed.
		Playlist current = getCurrentPlaylist();
		// Only this podcast's playlist is shown directly; otherwise the saved file is loaded and
		// the answer arrives through the receiver.
		if (current != null && playlistId.equals(current.id)) {
			showPlaylist(current);
		} else {
			startService(createLoadIntent(playlistId + "_playlist.dat"));
		}
	}

	@Override
	protected void onStop() {
		if (playlistReceiver != null) {
			// While stopped no broadcasts arrive; the next onStart checks the current playlist
			// again.
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		super.onStop();
	}

	/** Hands the manager an empty playlist of this podcast and has it filled from the arrays and saved. */
	private void expandPlaylist() {
		// Set before the intent starts, so the manager has a playlist to fill.
		setCurrentPlaylist(new Playlist.PlaylistExpander(playlistId, getString(titleId)).build());
		Intent intent = new Intent(getActionPrefix() + "action.EXPAND", null, this, managerClass);
		intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", filesId);
		intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", titlesId);
		intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", descriptionsId);
		intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", trackTypesId);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", playlistId + "_playlist.dat");
		// Saved after expanding, so the next start loads from the file.
		intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private void showPlaylist(Playlist playlist) {
		if (playlist != null) {
			this.playlist = playlist;
			// The episode screen takes over the service's playlist only when it is marked as its own.
			playlist.activityClassName = episodeClass.getName();
			playlist.activityName = episodeClass.getSimpleName();
			listView.setAdapter(new EpisodeAdapter(this, playlist.items));
		}
	}

	/** One row per episode: its title and its date, relative to now when it parses. */
	private static final class EpisodeAdapter extends ArrayAdapter<AudioItem> {
		EpisodeAdapter(Context context, List<AudioItem> items) {
			super(context, R.layout.podcast_list_item, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycles convertView when the list supplies one.
			View view = convertView != null ? convertView
					: LayoutInflater.from(getContext()).inflate(R.layout.podcast_list_item, parent, false);
			AudioItem item = getItem(position);
			((TextView) view.findViewById(R.id.episode_title)).setText(item.title);
			// A null pubDate gives "", and the date row is hidden.
			CharSequence date = item.pubDate != null ? item.pubDate : "";
			Date parsedDate = DateParser.parse(item.pubDate);
			if (parsedDate != null) {
				// When parsing fails the raw pubDate text is shown instead; one published three
				// hours ago reads "3 hours ago".
				date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), System.currentTimeMillis(),
						DateUtils.MINUTE_IN_MILLIS);
			}
			TextView dateView = view.findViewById(R.id.episode_date);
			dateView.setText(date);
			dateView.setVisibility(date.length() > 0 ? View.VISIBLE : View.GONE);
			return view;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(titleId);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// A launcher screen: no parent
		return new String[0];
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.podcast_list);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
	}
}
