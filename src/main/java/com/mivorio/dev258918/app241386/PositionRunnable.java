/*
 * Calls the activity's updatePlaybackUi, so that method can be posted to a handler as a runnable.
 */
package com.mivorio.dev258918.app241386;

/**
 * Refreshes the activity's controls; updatePlaybackUi posts it again while the player plays
 */
final class PositionRunnable implements Runnable {
	private final Radio73219 radio;

	PositionRunnable(Radio73219 radio) {
		this.radio = radio;
	}

	@Override
	public void run() {
		radio.updatePlaybackUi();
	}
}
