package com.mivorio.dev258918.app241386;

import android.content.Context;

/**
 * Stand-in for the ad network's settings. There is no ad network here, so no screen has a
 * setting.
 */
public class AdManager {
	// The setting for the named screen, or null
	public String getSetting(Context context, String name) {
		return null;
	}
}
