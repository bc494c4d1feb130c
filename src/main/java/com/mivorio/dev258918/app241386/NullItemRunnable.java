/*
 * Runnable that closes managed dialog 3 and shows a long toast with the could-not-get-item
 * message; a subclass can pass a detail to add after it.
 */
package com.mivorio.dev258918.app241386;

import android.widget.Toast;

/**
 * Closes the track info progress dialog and tells the user that there is no item to show
 */
class NullItemRunnable implements Runnable {
	private final Radio73219 radio;
	private final String detail;

	NullItemRunnable(Radio73219 radio) {
		this(radio, null);
	}

	// The detail, when there is one, follows the message
	NullItemRunnable(Radio73219 radio, String detail) {
		this.radio = radio;
		this.detail = detail;
	}

	@Override
	public void run() {
		radio.dismissDialog(3);
		// Removing the dialog as well as dismissing it drops the managed dialog, so the next
		// showDialog(3) builds it again.
		radio.removeDialog(3);
		String message = radio.getString(R.string.error_could_not_get_selected_item);
		Toast.makeText(radio, (detail != null) ? message + ": " + detail : message, Toast.LENGTH_LONG).show();
	}
}
