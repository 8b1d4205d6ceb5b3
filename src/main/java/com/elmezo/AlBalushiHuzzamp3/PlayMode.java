package com.elmezo.AlBalushiHuzzamp3;

/**
 * How a remote episode is played: streamed, or downloaded into the cache first.
 */
public enum PlayMode {
	STREAM,
	DOWNLOAD
}
