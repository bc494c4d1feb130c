/*
 * Reads the service's position and writes it to the current time view and the seek bar. It does
 * nothing when there is no service or the service is not playing the playlist.
 */
package com.mivorio.dev258918.app241386;

import android.widget.SeekBar;

/**
 * Shows the player's position in the activity's time view and seek bar
 */
final class TickRunnable implements Runnable {
	private final Radio73219 radio;

	TickRunnable(Radio73219 radio) {
		this.radio = radio;
	}

	@Override
	public void run() {
		AudioService service = radio.audioService;
		int position = (service != null && radio.isServicePlayingPlaylist()) ? service.getPosition() : -1;
		if (position != -1) {
			radio.timeCurrentView.setText(TimeFormat.format(position));
			if (radio.seekBar == null) {
				// The seek bar is looked up once and kept on the activity. If the layout has none,
				// only the time is shown.
				radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
			}
			if (radio.seekBar != null) {
				// A live stream has no length, so its bar stays at the start
				radio.seekBar.setMax(Math.max(service.getDuration(), 0));
				radio.seekBar.setProgress(position);
			}
		}
	}
}
