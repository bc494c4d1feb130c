/*
 * Stores the bound player service in the activity, marks it bound and refreshes the playback
 * views; on disconnect it clears both fields.
 */
package com.mivorio.dev258918.app241386;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Hands the bound AudioService to the activity
 */
final class AudioServiceConnection implements ServiceConnection {
	private final Radio73219 radio;

	AudioServiceConnection(Radio73219 radio) {
		this.radio = radio;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		radio.audioService = ((AudioService.AudioBinder) binder).getService();
		radio.serviceBound = true;
		// Runs after the field is set, so the refresh can read the service's state.
		radio.updatePlaybackUi();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		radio.audioService = null;
		radio.serviceBound = false;
	}
}
