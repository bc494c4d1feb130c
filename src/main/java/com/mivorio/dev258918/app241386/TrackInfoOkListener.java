package com.mivorio.dev258918.app241386;

import android.content.DialogInterface;

/**
 * Closes the track info dialog
 */
final class TrackInfoOkListener implements DialogInterface.OnClickListener {
	private final Radio73219 radio;

	TrackInfoOkListener(Radio73219 radio) {
		this.radio = radio;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		radio.showingTrackInfo = false;
	}
}
