/*
 * Ties the shared episode list to Podcast15252: the constructor passes its playlist id, title,
 * resource arrays, episode screen and manager class up, and each override forwards to the
 * same-named static call on Podcast15252_PlaylistManager, so the current playlist is held there
 * rather than here.
 */
package com.elmezo.AlBalushiHuzzamp3;

import android.content.Intent;

/**
 * Podcast15252's launcher screen: its list of episodes.
 */
public class Podcast15252 extends PodcastListActivity {
	public Podcast15252() {
		super("Podcast15252", R.string.Podcast15252_activity_title, R.array.Podcast15252_files,
				R.array.Podcast15252_titles, R.array.Podcast15252_descriptions,
				R.array.Podcast15252_track_types, Podcast15252_Episode.class,
				Podcast15252_PlaylistManager.class);
	}

	@Override
	String getActionPrefix() {
		return Podcast15252_PlaylistManager.getActionPrefix();
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Podcast15252_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Podcast15252_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Podcast15252_PlaylistManager.createLoadIntent(this, filename);
	}
}
