package com.elmezo.AlBalushiHuzzamp3;

/**
 * The tags read from an audio file; a tag the file lacks is null.
 */
final class TrackInfo {
	/**
	 * readTrackInfo never builds one with all three tags null.
	 */
	final String title;
	final String artist;
	final String album;

	TrackInfo(String title, String artist, String album) {
		this.title = title;
		this.artist = artist;
		this.album = album;
	}
}
