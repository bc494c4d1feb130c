/*
 * When run, restores the track info scroll view to the vertical offset held in the activity's
 * trackInfoScrollY.
 */
package com.mivorio.dev258918.app241386;

import android.widget.ScrollView;

/**
 * Scrolls the track info dialog back to where it was before the activity was recreated
 */
final class ScrollToEndRunnable implements Runnable {
	private final Radio73219 radio;
	private final ScrollView scrollView;

	ScrollToEndRunnable(Radio73219 radio, ScrollView scrollView) {
		this.radio = radio;
		this.scrollView = scrollView;
	}

	@Override
	public void run() {
		scrollView.scrollTo(0, radio.trackInfoScrollY);
	}
}
