/*
 * Routes the OK button through onCancel, so both ways of closing clear the same state.
 */
package com.mivorio.dev258918.app241386;

import android.content.DialogInterface;

/**
 * Closes the track info dialog with its OK button, as cancelling it does
 */
final class TrackInfoOkListener extends TrackInfoCancelListener implements DialogInterface.OnClickListener {
	TrackInfoOkListener(Radio73219 radio) {
		super(radio);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		onCancel(dialog);
	}
}
