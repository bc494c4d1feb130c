/*
 * Tests the activity's share, info, set-as-sound and download actions, each on a Radio73219 that
 * Host has launched with its list loaded. The host field must come before radio, since field
 * initializers run in order and launch needs it. Set-as-sound is reached through reflection and
 * checked by SetRingtoneService's broadcasts. A cut-off from PlaylistTest makes its second call
 * fail, and restoreStations undoes that cut-off.
 */
package com.mivorio.dev258918.app241386;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShareAndServicesTest {
	private static final String RINGTONE = "com.mivorio.dev258918.app241386.SetRingtoneService.";

	private final Host host = new Host();
	private final Radio73219 radio = host.launch().get();

	@After
	public void restoreStations() {
		Host.stations.useAsProxy();
	}

	@Test
	public void shareSendsWhatIsListenedTo() {
		TrackInfoTest.contextMenu(radio, 1, "Share");
		Intent share = shadowOf(radio).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("Listening to Placeholder Stations One (Placeholder Stations)", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theInfoItemShowsTheAppsNameAndVersion() {
		shadowOf(radio).clickMenuItem(R.id.info);
		ShadowAlertDialog info = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Radio73219", info.getTitle());
		assertEquals("Version 1.0", info.getMessage());
	}

	@Test
	public void aSoundIsSetFromARowOrAnErrorTold() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		BroadcastLog log = new BroadcastLog(radio, RINGTONE + "RINGTONE_SET", RINGTONE + "ERROR");
		// setAsSound is private and found by name and parameter types (row, RingtoneManager type),
		// so renaming it or changing its parameters fails here with NoSuchMethodException.
		Method setAsSound = Radio73219.class.getDeclaredMethod("setAsSound", int.class, int.class);
		setAsSound.setAccessible(true);

		setAsSound.invoke(radio, 3, RingtoneManager.TYPE_NOTIFICATION);
		host.runUntil(() -> !log.intents.isEmpty());
		assertEquals(RINGTONE + "RINGTONE_SET", log.intents.get(0).getAction());
		File sound = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "show1.wav");
		// Row 3 is the on-demand show, so the saved sound must match the file StationServer serves
		// for it byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/stations/ondemand.example.com/show1.wav").toPath()), Files.readAllBytes(sound.toPath()));
		assertEquals(Uri.fromFile(sound), RingtoneManager.getActualDefaultRingtoneUri(radio, RingtoneManager.TYPE_NOTIFICATION));

		PlaylistTest.cutOffStations();
		setAsSound.invoke(radio, 3, RingtoneManager.TYPE_ALARM);
		host.runUntil(() -> log.intents.size() == 2);
		assertEquals(RINGTONE + "ERROR", log.intents.get(1).getAction());
	}

	private void contextItem(int group, int row) {
		// The row goes in as the item id and the action as the group id.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		radio.onContextItemSelected(item);
	}

	@Test
	public void aDownloadIsCachedPlayedAndDeleted() throws Exception {
		// Download and play: a group that the context menu does not offer today
		contextItem(11, 3);
		host.runUntil(() -> host.audioService.isPlaying());
		// The played item's location is a file URI of the downloaded copy, which must match the
		// served show.
		File file = new File(Uri.parse(host.audioService.getCurrentItem().getLocation()).getPath());
		assertArrayEquals(Files.readAllBytes(new File("stubs/stations/ondemand.example.com/show1.wav").toPath()), Files.readAllBytes(file.toPath()));

		// The test waits for one run only, so the file must be gone by then.
		contextItem(19, 3);
		host.run();
		assertFalse(file.exists());
	}
}
