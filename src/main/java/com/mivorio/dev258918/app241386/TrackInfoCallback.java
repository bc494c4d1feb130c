/*
 * Receives a fetch's bundle and fills the activity's track info fields, then swaps the progress
 * dialog for the track info dialog. Subclasses override onTrackInfo to map other bundles onto
 * show.
 */
package com.mivorio.dev258918.app241386;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * Shows the tags that a fetch found in the activity's track info dialog, in place of the progress
 * dialog
 */
class TrackInfoCallback {
	static final String TITLE = "title";
	static final String ARTIST = "artist";
	static final String ALBUM = "album";
	static final String YEAR = "year";

	private final Radio73219 radio;
	private final AudioItem item;

	TrackInfoCallback(Radio73219 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	void onTrackInfo(Bundle info) {
		// Plain tags carry no station line or description, so the item's own description is shown.
		show(info.getString(TITLE), info.getString(ARTIST), info.getString(ALBUM), info.getString(YEAR), null, null);
	}

	// An empty title or description falls back to the item's own
	final void show(String title, String artist, String album, String year, String shoutcast, String description) {
		radio.trackInfoTitle = TextUtils.isEmpty(title) ? item.getTitle() : title;
		radio.trackInfoArtist = artist;
		radio.trackInfoAlbum = album;
		radio.trackInfoYear = year;
		radio.trackInfoShoutcast = shoutcast;
		radio.trackInfoDescription = TextUtils.isEmpty(description) ? item.getDescription() : description;
		// Clearing the pending item and the loader marks the fetch as finished, so a later cancel
		// has nothing to stop.
		radio.pendingItem = null;
		radio.trackInfoLoader = null;
		// Dropped once closed, so that the next request prepares it afresh
		radio.dismissDialog(3);
		radio.removeDialog(3);
		// The flag is set before the dialog is shown, so the activity knows the dialog is up.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
