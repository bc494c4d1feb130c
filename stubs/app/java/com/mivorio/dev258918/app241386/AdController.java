package com.mivorio.dev258918.app241386;

import android.app.Activity;

/**
 * Stand-in for the ad network's controller. There is no ad network here: it shows no ad, and
 * each call, which the activity makes at that point of its life, does nothing.
 */
public final class AdController {
	private AdController() {
	}

	public static void onCreate(Activity activity) {
	}

	public static void onStart() {
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause() {
	}

	public static void suspend() {
	}

	public static void onRestart() {
	}

	public static void onStop() {
	}

	public static void onDestroy() {
	}

	public static void onBackPressed(Activity activity) {
	}
}
