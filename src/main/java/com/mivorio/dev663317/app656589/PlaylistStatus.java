package com.mivorio.dev663317.app656589;

/**
 * Status of the playlist managers' LOAD, EXPAND and SAVE steps, kept in shared preferences by name.
 */
public enum PlaylistStatus
{
	/**
	 * Stored by name, so renaming or removing a constant stops saved values from reading back.
	 */
	UNKNOWN, LOADING, EXPANDING, SAVING, STALE, FRESH, NOT_FOUND, ERROR_LOADING, SAVED, ERROR_SAVING,
	CANCELLED_LOADING, CANCELLED_EXPANDING, EXPANDED, ERROR_EXPANDING
}
