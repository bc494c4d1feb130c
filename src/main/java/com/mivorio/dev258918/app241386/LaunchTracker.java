/*
 * Keeps a running count of launches in private preferences, adding one each time a screen calls
 * onLaunch.
 */
package com.mivorio.dev258918.app241386;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts how often the app's screens are opened
 */
final class LaunchTracker {
	private static final String PREFERENCES = "com.mivorio.dev258918.app241386.LaunchTracker";
	private static final String LAUNCHES = "LAUNCHES";

	private LaunchTracker() {
	}

	static void onLaunch(Activity activity) {
		SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		// Read, add one, write: a missing count starts at 0, so the first launch stores 1, and
		// commit writes the value before it returns.
		preferences.edit().putInt(LAUNCHES, preferences.getInt(LAUNCHES, 0) + 1).commit();
	}
}
