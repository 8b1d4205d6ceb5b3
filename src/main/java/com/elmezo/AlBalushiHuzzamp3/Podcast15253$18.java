package com.elmezo.AlBalushiHuzzamp3;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that the track info could not be read.
 */
final class Podcast15253$18 implements Runnable {
	final Podcast15253 podcast;

	Podcast15253$18(Podcast15253 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
