/*
 * Runs on the IntentService worker thread. It reads an audio item, an optional asset folder and a
 * RingtoneManager type from the extras, copies the audio into the matching public folder, then
 * registers the file as that type's default. Each intent ends in exactly one broadcast in the
 * default category, so a receiver's filter must include that category.
 */
package com.mivorio.dev258918.app241386;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies an item's audio into the shared ringtones, notifications or alarms folder and makes it
 * the default sound of that type. Broadcasts RINGTONE_SET when done, ERROR when it could not.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.mivorio.dev258918.app241386.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		// Any type other than notification or alarm is stored in the ringtones folder.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result = new Intent(PREFIX + "RINGTONE_SET");
		try {
			File file = copy(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(file));
		}
		catch (IOException | RuntimeException e) {
			// No storage, no such audio, or no permission to change settings
			e.printStackTrace();
			// A missing item, a failed copy and a refused settings write all end here, and each
			// replaces the success intent.
			result = new Intent(PREFIX + "ERROR");
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
	}

	// An asset is read from the folder, anything else from its URL
	private File copy(AudioItem item, String folder, int type) throws IOException {
		String directory = Environment.DIRECTORY_RINGTONES;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
		}
		else if (type == RingtoneManager.TYPE_ALARM) {
			directory = Environment.DIRECTORY_ALARMS;
		}
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		dir.mkdirs();
		String location = item.getLocation();
		// The file is named after the location's last path segment, so sounds/bell.mp3 becomes
		// bell.mp3. An existing file of that name is overwritten.
		File file = new File(dir, Uri.parse(location).getLastPathSegment());
		InputStream in;
		// With a folder, an asset such as bell.mp3 in folder audio is opened as audio/bell.mp3.
		if (item.isAsset()) {
			in = getAssets().open(TextUtils.isEmpty(folder) ? location : folder + "/" + location);
		}
		else {
			in = new URL(location).openStream();
		}
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			}
			finally {
				out.close();
			}
		}
		finally {
			// Both streams close even when the copy fails; the output closes before the input.
			in.close();
		}
		return file;
	}
}
