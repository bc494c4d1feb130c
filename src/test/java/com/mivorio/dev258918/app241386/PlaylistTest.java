/*
 * Checks the playlist manager by the broadcasts it sends while Radio73219 runs under Host.
 * BroadcastLog records the five manager actions, and received turns each into a short name plus
 * its STATUS extra, so a test can compare the whole sequence as one string. Tests cut the stations
 * off by pointing the JVM-wide http.proxyPort at a closed port. restoreStations points it back at
 * the shared StationServer after each test, or the cut-off would carry into the next one. The
 * remaining tests call PlaylistFile and PlaylistBuilder.parsePls directly.
 */
package com.mivorio.dev258918.app241386;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Ends in a dot, so received can strip it plus "broadcast."; STATUS has another prefix,
	 * without Radio73219.
	 */
	private static final String MANAGER = "com.mivorio.dev258918.app241386.Radio73219.PlaylistManager.";
	private static final String STATUS = "com.mivorio.dev258918.app241386.PlaylistManager.extra.STATUS";

	private final Context context = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	private final BroadcastLog log = new BroadcastLog(context, MANAGER + "broadcast.PLAYLIST_LOADED", MANAGER + "broadcast.PLAYLIST_NOT_LOADED",
			MANAGER + "broadcast.PLAYLIST_EXPANDED", MANAGER + "broadcast.PLAYLIST_SAVED", MANAGER + "broadcast.ERROR");

	@After
	public void restoreStations() {
		Host.stations.useAsProxy();
	}

	// The stations stop answering
	static void cutOffStations() throws IOException {
		// Port 0 takes a free port. Once the try closes the socket, nothing listens there, so
		// requests through the proxy fail to connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
		}
	}

	private List<String> received() {
		List<String> names = new ArrayList<>();
		for (Intent intent : log.intents) {
			// For example, MANAGER + "broadcast.PLAYLIST_NOT_LOADED" with STATUS "NOT_FOUND" gives
			// "PLAYLIST_NOT_LOADED NOT_FOUND"; without the extra, the name stands alone.
			String action = intent.getAction().substring(MANAGER.length() + "broadcast.".length());
			names.add(intent.hasExtra(STATUS) ? action + " " + intent.getStringExtra(STATUS) : action);
		}
		return names;
	}

	@Test
	public void firstStartExpandsAndSavesAndALaterStartLoadsTheFile() throws IOException {
		Radio73219 radio = host.launch().get();
		// launch returns once rows show and saving comes later, hence the wait; a fresh app has no
		// file yet, hence NOT_FOUND.
		host.runUntil(() -> received().contains("PLAYLIST_SAVED"));
		assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", received().toString());
		assertTrue(new File(radio.getFilesDir(), "Radio73219_playlist.json").isFile());

		// Without the stations, the rows can only come from the file
		log.intents.clear();
		cutOffStations();
		// This launch ends only when rows appear, so its 4 rows, with PLAYLIST_LOADED first, show
		// the file was read.
		Radio73219 next = host.launch().get();
		assertEquals("PLAYLIST_LOADED", received().get(0));
		assertEquals(4, next.getListAdapter().getCount());
		assertEquals("Placeholder Stations Two", ((AudioItem) next.getListAdapter().getItem(2)).getTitle());
	}

	@Test
	public void aFileOlderThanADayIsExpandedAgain() throws Exception {
		Playlist saved = new PlaylistBuilder("Radio73219/old", "Old").build();
		new PlaylistFile(saved).save(context, "Radio73219_playlist.json");
		File file = new File(context.getFilesDir(), "Radio73219_playlist.json");
		org.json.JSONObject json = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
		// 25 hours back is one hour past a day, so the manager reports STALE. The saved playlist
		// has no items, so the 4 rows come from the new expansion.
		json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(json.toString().getBytes("UTF-8"));
		}

		Radio73219 radio = host.launch().get();
		assertEquals("PLAYLIST_NOT_LOADED STALE", received().get(0));
		assertEquals(4, radio.getListAdapter().getCount());
	}

	private static boolean spinnerShown(View view) {
		// Comparing the exact class leaves out ProgressBar subclasses such as SeekBar, and isShown
		// needs every ancestor visible. The search goes depth first and stops at the first hit.
		if (view.getClass() == ProgressBar.class && view.isShown()) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (spinnerShown(((ViewGroup) view).getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void refreshSpinsUntilTheExpandEndsWellOrBadly() throws IOException {
		Radio73219 radio = host.launch().get();
		host.runUntil(() -> received().contains("PLAYLIST_SAVED"));
		View decor = radio.getWindow().getDecorView();
		assertFalse(spinnerShown(decor));

		log.intents.clear();
		assertTrue(shadowOf(radio).clickMenuItem(R.id.refresh));
		// Checked before any run, so the spinner shows as the click is handled.
		assertTrue(spinnerShown(decor));
		host.runUntil(() -> received().contains("PLAYLIST_SAVED"));
		assertFalse(spinnerShown(decor));

		cutOffStations();
		log.intents.clear();
		shadowOf(radio).clickMenuItem(R.id.refresh);
		assertTrue(spinnerShown(decor));
		host.runUntil(() -> !log.intents.isEmpty());
		assertEquals("[ERROR ERROR_EXPANDING]", received().toString());
		assertFalse(spinnerShown(decor));
		// The list keeps what it had
		assertEquals(4, radio.getListAdapter().getCount());
	}

	@Test
	public void cancelEndsALoadOrAnExpandAsCancelled() {
		// The cancel reaches the service before the request it cancels is handled
		context.startService(new Intent(MANAGER + "action.CANCEL", null, context, Radio73219_PlaylistManager.class));
		context.startService(new Intent(MANAGER + "action.LOAD", null, context, Radio73219_PlaylistManager.class)
				.putExtra("com.mivorio.dev258918.app241386.PlaylistManager.extra.FILENAME", "Radio73219_playlist.json"));
		// Host.run delivers queued intents in order, so CANCEL is handled first; CANCELLED_LOADING
		// shows the cancel still applies to the load after it.
		host.runUntil(() -> !log.intents.isEmpty());
		assertEquals("[ERROR CANCELLED_LOADING]", received().toString());

		log.intents.clear();
		Radio73219_PlaylistManager.setCurrentPlaylist(new PlaylistBuilder(context).setId("Radio73219/radio").build());
		context.startService(new Intent(MANAGER + "action.CANCEL", null, context, Radio73219_PlaylistManager.class));
		context.startService(new Intent(MANAGER + "action.EXPAND", null, context, Radio73219_PlaylistManager.class));
		host.runUntil(() -> !log.intents.isEmpty());
		assertEquals("[ERROR CANCELLED_EXPANDING]", received().toString());
	}

	@Test
	public void aSavedPlaylistReadsBackWhole() throws IOException {
		// Every setter is used and the second item leaves its optional fields null, so the round
		// trip covers set and unset values.
		Playlist playlist = new PlaylistBuilder("Radio73219/all", "All").setDescription("d").setImageUrl("i").setAuthor("a")
				.setCategory("c").setOwner("o").setRefreshPolicy(PlaylistRefreshPolicy.AUTOMATIC).setOrder(PlaylistOrder.SHUFFLE).build();
		playlist.items.add(new AudioItem("t", "h", "e", "s", "desc", "song.mp3", PlaybackSource.ASSET, true));
		playlist.items.add(new AudioItem("t2", null, null, null, null, "http://a/b", PlaybackSource.LIVE_STREAM, false));
		playlist.setCurrentIndex(1);
		new PlaylistFile(playlist).save(context, "all.json");

		PlaylistFile file = new PlaylistFile();
		file.load(context, "all.json");
		Playlist loaded = file.getPlaylist(context);
		assertTrue(loaded.isIdentical(playlist));
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals(PlaylistOrder.SHUFFLE, loaded.getOrder());
		assertEquals("i", loaded.getImageUrl());
		assertEquals("c", loaded.getCategory());
		assertTrue(System.currentTimeMillis() - file.timestamp < 60000);

		// Not a playlist: the load fails without throwing
		try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
			out.write("not json".getBytes("UTF-8"));
		}
		PlaylistFile bad = new PlaylistFile();
		bad.load(context, "bad.json");
		// Content that isn't JSON marks the load failed and gives no playlist, while an absent
		// file throws below.
		assertTrue(bad.hasFailed());
		assertNull(bad.getPlaylist(context));
		try {
			new PlaylistFile().load(context, "absent.json");
			throw new AssertionError("loaded an absent file");
		}
		catch (FileNotFoundException expected) {
			// As the manager expects
		}
	}

	@Test
	public void plsEntriesComeInTheirNumbersOrder() throws IOException {
		String pls = "[playlist]\nNumberOfEntries=3\nTitle2=Two\nFile2=http://b\nfile1 = http://a\n"
				+ "Title3=No file\nFileX=http://x\nLength1=-1\n";
		List<String[]> entries = PlaylistBuilder.parsePls(new BufferedReader(new StringReader(pls)));
		assertEquals(2, entries.size());
		assertEquals("http://a", entries.get(0)[0]);
		assertNull(entries.get(0)[1]);
		assertEquals("http://b", entries.get(1)[0]);
		assertEquals("Two", entries.get(1)[1]);
	}
}
