/*
 * Builds the shared info dialog that shows the app's label and version.
 */
package com.mivorio.dev258918.app241386;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Dialogs that more than one screen shows
 */
final class DialogFactory {
	private DialogFactory() {
	}

	// The app's name and version
	static Dialog createInfoDialog(Context context) {
		String version;
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			// A package that cannot be found gives an empty version, which is still shown through
			// info_version.
			version = "";
		}
		// The OK button has no listener, so pressing it only dismisses the dialog.
		return new AlertDialog.Builder(context)
			.setTitle(ActionBarUtils.getAppLabel(context, -1))
			.setMessage(context.getString(R.string.info_version, version))
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}
}
