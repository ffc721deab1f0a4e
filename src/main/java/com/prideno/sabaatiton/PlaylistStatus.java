package com.prideno.sabaatiton;

/**
 * The last status of a playlist manager. The managers store {@code name()} in their preferences
 * and read it back with {@code valueOf}, so the constant names are a stored format.
 */
public enum PlaylistStatus {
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
