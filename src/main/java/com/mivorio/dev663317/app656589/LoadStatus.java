package com.mivorio.dev663317.app656589;

/**
 * The same statuses as {@link PlaylistStatus}, under the name some playlist managers use.
 */
public enum LoadStatus
{
	UNKNOWN, LOADING, EXPANDING, SAVING, STALE, FRESH, NOT_FOUND, ERROR_LOADING, SAVED, ERROR_SAVING,
	CANCELLED_LOADING, CANCELLED_EXPANDING, EXPANDED, ERROR_EXPANDING
}
