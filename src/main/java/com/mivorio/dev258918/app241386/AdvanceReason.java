package com.mivorio.dev258918.app241386;

/**
 * Why the player moves to another track
 */
public enum AdvanceReason {
	// The user asked for it
	MANUAL,
	// The current track played to its end
	TRACK_ENDED
}
