/*
 * Static access to the playback source kept in the default shared preferences; the class cannot be
 * instantiated.
 */
package com.mivorio.dev258918.app241386;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings
 */
public final class PodcastPreferences {
	static final String PLAYBACK_SOURCE = "PLAYBACK_SOURCE";

	private PodcastPreferences() {
	}

	// Stored as the PlaybackSource name; STREAM when the user has chosen none
	public static PlaybackSource getPlaybackSource(Context context) {
		// A stored value that names no PlaybackSource makes valueOf throw
		// IllegalArgumentException.
		String source = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYBACK_SOURCE, PlaybackSource.STREAM.name());
		return PlaybackSource.valueOf(source);
	}
}
