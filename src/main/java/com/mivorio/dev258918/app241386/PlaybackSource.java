/*
 * The three places an item's audio comes from; isLiveStream picks out the endless kind.
 */
package com.mivorio.dev258918.app241386;

/**
 * Where an audio item plays from
 */
public enum PlaybackSource {
	// A file in the playlist's asset folder
	ASSET,
	// An on-demand file over HTTP
	STREAM,
	// A radio station's endless stream
	LIVE_STREAM;

	public boolean isLiveStream() {
		return this == LIVE_STREAM;
	}
}
