/*
 * Lists the states of a playlist manager's three jobs, loading, expanding and saving: each has a
 * running state and its ending states, and loading can also end FRESH, STALE or NOT_FOUND.
 */
package com.mivorio.dev850235.app977764;

/**
 * The step a playlist manager is at, or how its last step ended. The managers store name() in
 * their shared preferences and send it in their broadcasts.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	/** Loaded, and not older than the requested maximum age. */
	FRESH,
	/** A saved playlist was found but is older than the requested maximum age. */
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
