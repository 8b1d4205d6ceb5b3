package com.elmezo.AlBalushiHuzzamp3;

/**
 * What a playlist manager last did; stored by name in its preferences and sent as the STATUS extra.
 */
public enum PlaylistStatus {
	/**
	 * Stored and broadcast by name(), so renaming a constant breaks saved preferences and the
	 * STATUS checks.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
