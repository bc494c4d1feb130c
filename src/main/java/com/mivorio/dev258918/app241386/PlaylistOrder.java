/*
 * Play orders that a Playlist stores, saved in JSON by name.
 */
package com.mivorio.dev258918.app241386;

/**
 * The order in which a playlist's rows are played
 */
public enum PlaylistOrder {
	SEQUENTIAL,
	SHUFFLE
}
