/*
 * Whenever the dialog is cancelled, removes the track info dialog and clears the activity's
 * showing flag; the OK subclass reuses this path.
 */
package com.mivorio.dev258918.app241386;

import android.content.DialogInterface;

/**
 * Closes the track info dialog when it is cancelled, with back or a touch outside it
 */
class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
	private final Radio73219 radio;

	TrackInfoCancelListener(Radio73219 radio) {
		this.radio = radio;
	}

	// Dropped, so that the next track's info fills a new one
	@Override
	public void onCancel(DialogInterface dialog) {
		radio.removeDialog(2);
		radio.showingTrackInfo = false;
	}
}
