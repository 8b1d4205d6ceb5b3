package com.elmezo.AlBalushiHuzzamp3;

/**
 * Receives, on the main thread, the tags read from an episode's file, or null when it has none.
 */
interface TrackInfoCallback {
	/**
	 * Podcast15253 delivers this through a main-looper Handler.
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
