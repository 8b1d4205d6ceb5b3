package com.elmezo.AlBalushiHuzzamp3;

/**
 * Where AudioFileTask found an episode's audio file on the device.
 */
final class AudioFileResult {
	/**
	 * Absolute path; AudioFileTask builds a result only on success.
	 */
	final String path;

	AudioFileResult(String path) {
		this.path = path;
	}
}
