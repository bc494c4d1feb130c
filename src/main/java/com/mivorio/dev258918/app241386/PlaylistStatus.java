/*
 * Manager states for loading, PLS expansion and saving, each with its own error and cancel
 * outcomes.
 */
package com.mivorio.dev258918.app241386;

/**
 * The state of Radio73219_PlaylistManager, as it is saved in its shared preferences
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
