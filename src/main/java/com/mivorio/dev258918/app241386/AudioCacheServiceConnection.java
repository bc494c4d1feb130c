/*
 * Puts the bound cache service into the activity's audioCacheService field on connect and clears
 * it on disconnect, so the activity has to check that field for null before using it.
 */
package com.mivorio.dev258918.app241386;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Hands the bound AudioCacheService to the activity
 */
final class AudioCacheServiceConnection implements ServiceConnection {
	private final Radio73219 radio;

	AudioCacheServiceConnection(Radio73219 radio) {
		this.radio = radio;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		radio.audioCacheService = ((AudioCacheService.AudioCacheBinder) binder).getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		radio.audioCacheService = null;
	}
}
