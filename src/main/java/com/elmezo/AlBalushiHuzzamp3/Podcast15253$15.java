package com.elmezo.AlBalushiHuzzamp3;

/**
 * Passes a finished audio file task on to the activity for the item this callback was made for.
 */
final class Podcast15253$15 implements AudioFileTask.Callback {
	final Podcast15253 podcast;
	final AudioItem item;

	Podcast15253$15(Podcast15253 podcast, final AudioItem audioItem) {
		this.podcast = podcast;
		item = audioItem;
	}

	@Override
	public final void onSuccess(final AudioFileResult appendMenuOption) {
		Podcast15253.access$2700(this.podcast, item, appendMenuOption);
	}

	@Override
	public final void onError(final String lowMemoryFilename, final int errorType) {
		// Only these two error codes remember the file name
		switch (errorType) {
		case -3:
		case -1:
			this.podcast.failedFilename = lowMemoryFilename;
			break;
		}
	}
}
