/*
 * Turns the bundle from RemoteInfoTask into the track info dialog, joining the station name and
 * genre into one line.
 */
package com.mivorio.dev258918.app241386;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * Shows a live stream's server data: the title playing now, the station's name and genre as the
 * Shoutcast line, and its description
 */
final class RemoteInfoCallback extends TrackInfoCallback {
	RemoteInfoCallback(Radio73219 radio, AudioItem item) {
		super(radio, item);
	}

	@Override
	void onTrackInfo(Bundle info) {
		// For example "Jazz FM (Jazz)"
		String shoutcast = info.getString(RemoteInfoTask.NAME);
		String genre = info.getString(RemoteInfoTask.GENRE);
		// A name A with a genre B gives "A (B)". An empty name gives just B, and an empty genre
		// leaves the name as it was.
		if (!TextUtils.isEmpty(genre)) {
			shoutcast = TextUtils.isEmpty(shoutcast) ? genre : shoutcast + " (" + genre + ")";
		}
		show(info.getString(RemoteInfoTask.STREAM_TITLE), null, null, null, shoutcast, info.getString(RemoteInfoTask.DESCRIPTION));
	}
}
