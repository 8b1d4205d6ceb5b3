package com.elmezo.AlBalushiHuzzamp3;

/**
 * Shows the info dialog with just the name and file, without looking up track details.
 */
final class Podcast15253$17 implements Runnable {
	final Podcast15253 podcast;
	final AudioItem item;

	Podcast15253$17(Podcast15253 podcast, final AudioItem audioItem) {
		this.podcast = podcast;
		item = audioItem;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		Podcast15253.access$4700(this.podcast);
		Podcast15253.access$4900(this.podcast);
		this.podcast.infoName = item.name;
		this.podcast.infoTitle = "";
		this.podcast.infoArtist = "";
		this.podcast.infoAlbum = "";
		this.podcast.infoComment = "";
		this.podcast.infoFile = item.file;
		Podcast15253.access$4500(this.podcast);
		this.podcast.infoDialogRequested = true;
		this.podcast.showDialog(2);
	}
}
