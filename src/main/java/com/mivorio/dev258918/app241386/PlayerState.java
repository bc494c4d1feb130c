/*
 * Player states, mirrored into each playlist and sent by name in broadcasts.
 */
package com.mivorio.dev258918.app241386;

/**
 * The state of the player, as AudioService broadcasts it by name
 */
public enum PlayerState {
	// Nothing has been played yet, or the player was reset
	Idle,
	Preparing,
	Playing,
	Paused,
	Stopped
}
