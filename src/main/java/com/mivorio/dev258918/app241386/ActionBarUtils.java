/*
 * Static helpers that each screen calls to set up its ActionBarSherlock bar: the home-as-up option
 * and subtitle, a flat colour background, the app's label, and the shared info menu item.
 */
package com.mivorio.dev258918.app241386;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * The app's action bar: its colour, its title and the items that every screen shares
 */
final class ActionBarUtils {
	private ActionBarUtils() {
	}

	/**
	 * The colour comes back as a packed ARGB int read from the app's resources, ready for
	 * applyBackgroundColor.
	 */
	static int getThemeColor(Context context) {
		return context.getResources().getColor(R.color.theme_color);
	}

	// A null subtitle shows none
	static void setup(ActionBar actionBar, boolean homeAsUp, String subtitle) {
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
		actionBar.setSubtitle(subtitle);
	}

	/**
	 * Each call makes a new flat drawable of the given ARGB colour and replaces the bar's
	 * background with it.
	 */
	static void applyBackgroundColor(ActionBar actionBar, int color) {
		actionBar.setBackgroundDrawable(new ColorDrawable(color));
	}

	// A theme colour of -1 is not known yet
	static void applyThemeColor(ActionBar actionBar, int themeColor) {
		// A missing bar is skipped as well as the unknown colour, and either way the bar keeps its
		// current background.
		if (actionBar != null && themeColor != -1) {
			applyBackgroundColor(actionBar, themeColor);
		}
	}

	static String getAppLabel(Context context, int themeColor) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	// The info item opens the activity's info dialog (id 0)
	@SuppressWarnings("deprecation")
	static boolean onMenuItemSelected(Activity activity, MenuItem item) {
		// Returns true only for the info item, so the caller can pass any other item on to its own
		// handling.
		if (item.getItemId() == R.id.info) {
			activity.showDialog(0);
			return true;
		}
		return false;
	}
}
