/*
 * Tests the track info flow. A long-press on a row and "Track info" show a progress dialog while
 * the info is fetched, then an info dialog whose fields hide together with their headings. A live
 * station's info comes from its server and an on-demand stream's from its media tags; with the
 * stations cut off, it comes from the item's own details. Other tests cancel the fetch, rotate the
 * screen and feed RemoteInfoTask.readStreamTitle hand-built bytes. radio is reassigned after each
 * recreate, since controller.get then returns the new activity.
 */
package com.mivorio.dev258918.app241386;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private final Host host = new Host();
	private final ActivityController<Radio73219> controller = host.launch();
	private Radio73219 radio = controller.get();

	@After
	public void restoreStations() {
		Host.stations.useAsProxy();
	}

	// Long-press on the row, then the context menu's item with that title
	static void contextMenu(Radio73219 radio, int row, String title) {
		ListView list = radio.getListView();
		// getChildAt counts only the laid-out rows, so row must be on screen.
		list.showContextMenuForChild(list.getChildAt(row));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			if (title.equals(String.valueOf(menu.getListView().getItemAtPosition(i)))) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("No " + title + " item");
	}

	private void trackInfo(int row) {
		contextMenu(radio, row, "Track info");
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// The progress dialog is checked before any run; showingTrackInfo turns true once the info
		// dialog is up.
		host.runUntil(() -> radio.showingTrackInfo);
	}

	// The dialog's text, or null for a field that is hidden with its heading
	private static String field(Dialog dialog, int textId, int headingId) {
		View text = dialog.findViewById(textId);
		assertEquals(text.getVisibility(), dialog.findViewById(headingId).getVisibility());
		return text.getVisibility() == View.VISIBLE ? ((TextView) text).getText().toString() : null;
	}

	private static void assertInfo(String expected, Dialog dialog) {
		assertTrue(dialog.isShowing());
		// Builds "title | artist | album | year | shoutcast | description", with null for a hidden
		// field; the live station below, for instance, has null artist, album and year.
		assertEquals(expected, ((TextView) dialog.findViewById(R.id.title_text)).getText() + " | "
				+ field(dialog, R.id.artist_text, R.id.artist_heading) + " | " + field(dialog, R.id.album_text, R.id.album_heading) + " | "
				+ field(dialog, R.id.year_text, R.id.year_heading) + " | " + field(dialog, R.id.shoutcast_text, R.id.shoutcast_heading) + " | "
				+ field(dialog, R.id.description_text, R.id.description_heading));
	}

	@Test
	public void aLiveStationsInfoComesFromItsServer() {
		trackInfo(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The title is the stream's current title from the server, not the row's own title, which
		// the cut-off test shows is "Placeholder Live".
		assertInfo("Placeholder Artist - Song 1 | null | null | null | Placeholder Live (Jazz) | "
				+ "Placeholder Live, a placeholder station of the station stand-in", dialog);

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();
		assertFalse(dialog.isShowing());
		assertFalse(radio.showingTrackInfo);
	}

	@Test
	public void anOnDemandStreamsInfoComesFromItsTags() {
		String url = "http://ondemand.example.com/show1.wav";
		// Metadata is keyed on the URL, which is row 3's location.
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Show Title");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Show Artist");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Show Album");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		trackInfo(3);
		assertInfo("Show Title | Show Artist | Show Album | 2024 | null | A placeholder on-demand show", ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
		Dialog progress;
		// A station that never answers keeps the fetch running until the socket closes
		try (ServerSocket silent = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
			contextMenu(radio, 0, "Track info");
			progress = ShadowDialog.getLatestDialog();
			progress.cancel();
			host.run();
			// Cancelling clears the loader and the pending item within one run, while the blocked
			// fetch is still going.
			assertNull(radio.trackInfoLoader);
			assertNull(radio.pendingItem);
		}
		// Half a second of runs, 50 times 10 ms, lets the fetch end once the socket is closed, and
		// checks that its late result opens no dialog.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(10);
			host.run();
		}
		assertFalse(radio.showingTrackInfo);
		assertFalse(progress.isShowing());
	}

	@Test
	public void withoutAnAnswerTheItemsOwnDetailsShowAndAMissingAssetIsToldOf() throws IOException {
		PlaylistTest.cutOffStations();
		trackInfo(0);
		assertInfo("Placeholder Live | null | null | null | null | A placeholder live station", ShadowAlertDialog.getLatestAlertDialog());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The list's item is replaced by an asset that is not there, so the fetch fails within one
		// run and a toast names its location.
		radio.playlist = new PlaylistBuilder("Radio73219/assets", "Assets").addTracks(new String[] { "missing.mp3" },
				new String[] { "Missing" }, new String[] { "" }, new String[] { "ASSET" }).build();
		contextMenu(radio, 0, "Track info");
		Dialog progress = ShadowDialog.getLatestDialog();
		host.run();
		assertFalse(progress.isShowing());
		assertEquals("Could not get the selected item: missing.mp3", ShadowToast.getTextOfLatestToast());
		assertFalse(radio.showingTrackInfo);
	}

	@Test
	public void theInfoDialogSurvivesARotation() {
		trackInfo(0);
		controller.recreate();
		radio = controller.get();
		host.run();
		assertTrue(radio.showingTrackInfo);
		// Android shows again the managed dialog that was showing; Robolectric's showDialog keeps
		// no record of it, so the test does what Android would
		radio.showDialog(2);
		assertInfo("Placeholder Artist - Song 1 | null | null | null | Placeholder Live (Jazz) | "
				+ "Placeholder Live, a placeholder station of the station stand-in", ShadowDialog.getLatestDialog());

		// An asset's info is still being fetched at a rotation, and the list has not loaded again
		radio.pendingItem = new AudioItem("Missing", null, null, null, null, "missing.mp3", PlaybackSource.ASSET, false);
		// pendingItem is set by hand, as a fetch still under way would leave it; showDialog(3)
		// after the recreate then ends in the same toast as before.
		controller.recreate();
		controller.get().showDialog(3);
		host.run();
		assertEquals("Could not get the selected item: missing.mp3", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theStreamTitleFollowsMetaIntBytesOfAudio() throws IOException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write("abcd".getBytes("UTF-8"));
		stream.write(2);
		stream.write("StreamTitle='A - B';StreamUrl='';".getBytes("UTF-8"));
		// "abcd" is 4 bytes of audio for metaint 4. The length byte 2 then means a 32-byte block,
		// one byte short of the 33-byte text. The closing ';' falls outside, and the title is
		// still found.
		assertEquals("A - B", RemoteInfoTask.readStreamTitle(new ByteArrayInputStream(stream.toByteArray()), 4));

		// No title in the block, or an empty block
		assertNull(RemoteInfoTask.readStreamTitle(new ByteArrayInputStream(new byte[] { 'a', 1, 'S', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }), 1));
		// Two audio bytes, then length 0, an empty block.
		assertNull(RemoteInfoTask.readStreamTitle(new ByteArrayInputStream(new byte[] { 'a', 'b', 0 }), 2));
	}
}
