/*
 * Stops a pending track info fetch, and forgets the requested item, when the user cancels the
 * progress dialog.
 */
package com.mivorio.dev258918.app241386;

import android.content.DialogInterface;

/**
 * Cancels the track info fetch when its progress dialog is cancelled
 */
final class ProgressCancelListener implements DialogInterface.OnCancelListener {
	private final Radio73219 radio;

	ProgressCancelListener(Radio73219 radio) {
		this.radio = radio;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (radio.trackInfoLoader != null) {
			// true lets the running fetch be interrupted. The field is then cleared, so nothing
			// treats the fetch as live.
			radio.trackInfoLoader.cancel(true);
			radio.trackInfoLoader = null;
		}
		radio.pendingItem = null;
		// Dropped, so that the next request prepares it afresh and fetches again
		radio.removeDialog(3);
	}
}
