package com.elmezo.AlBalushiHuzzamp3;

/**
 * Fills in the info dialog fields from the track details, then swaps the progress dialog for the
 * info dialog.
 */
final class Podcast15253$16 implements TrackInfoCallback {
	final Podcast15253 podcast;
	final AudioItem item;

	Podcast15253$16(Podcast15253 podcast, final AudioItem audioItem) {
		this.podcast = podcast;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.podcast.removeDialog(3);
		Podcast15253.access$4700(this.podcast);
		this.podcast.infoName = item.name;
		// With no track info the dialog still opens and shows only the item name and file.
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
		Podcast15253.access$4500(this.podcast);
		// The flag is set before showDialog so that dialog creation can see it was asked for.
		this.podcast.infoDialogRequested = true;
		Podcast15253.access$4900(this.podcast);
		this.podcast.showDialog(2);
	}
}
