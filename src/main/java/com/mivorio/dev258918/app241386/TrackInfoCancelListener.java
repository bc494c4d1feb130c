package com.mivorio.dev258918.app241386;

import android.content.DialogInterface;

/**
 * Notes that the track info dialog was cancelled, with back or a touch outside it
 */
final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
	private final Radio73219 radio;

	TrackInfoCancelListener(Radio73219 radio) {
		this.radio = radio;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		radio.showingTrackInfo = false;
	}
}
