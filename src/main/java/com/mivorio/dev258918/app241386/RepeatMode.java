/*
 * Repeat choices that a Playlist stores, saved in JSON by name.
 */
package com.mivorio.dev258918.app241386;

/**
 * What the player does when a track ends
 */
public enum RepeatMode {
	OFF,
	ONE_TRACK,
	ALL_TRACKS
}
