/*
 * Robolectric tests of playback through the activity: tapping rows, the control bar, the options
 * menu, the mode indicators, track ends and a failing station, plus direct checks of Playlist
 * movement and TimeFormat. JUnit creates a fresh instance for each test, so the fields launch a
 * new activity every time. The helpers read views, click rows and advance the main looper's clock,
 * then run the host so queued work settles.
 */
package com.mivorio.dev258918.app241386;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private final Host host = new Host();
	/**
	 * Fields are initialized in declaration order, so the launch happens before the audio service
	 * is read from the host.
	 */
	private final Radio73219 radio = host.launch().get();
	private final AudioService player = host.audioService;

	private String text(int id) {
		return ((TextView) radio.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return radio.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void tap(int row) {
		// performItemClick passes the row as both position and id. The wait ends once the player
		// plays or stops, which also covers a station that fails.
		radio.getListView().performItemClick(null, row, row);
		host.runUntil(() -> player.getState() == PlayerState.Playing || player.getState() == PlayerState.Stopped);
	}

	private void idle(int seconds) {
		// Moving the fake clock forward fires posted ticks and track ends, then the host runs the
		// work they queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		host.run();
	}

	@Test
	public void tappingAStationPlaysIt() {
		tap(1);

		assertEquals(PlayerState.Playing, player.getState());
		assertEquals("Placeholder Stations One", text(R.id.track_title));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		View row = radio.getListView().getAdapter().getView(1, null, radio.getListView());
		assertEquals("Playing", ((TextView) row.findViewById(R.id.state)).getText().toString());
		// Three seconds of ticks must move the time off its start.
		idle(3);
		assertNotEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void controlBarPausesResumesAndStops() {
		tap(0);
		idle(2);
		radio.findViewById(R.id.pause).performClick();
		host.run();
		assertEquals(PlayerState.Paused, player.getState());
		assertTrue(shown(R.id.play));
		// While paused, the time stays at two seconds however long the clock runs on.
		idle(5);
		assertEquals("0:02", text(R.id.time_current));

		// Play resumes the same station where it paused
		radio.findViewById(R.id.play).performClick();
		host.run();
		assertEquals(PlayerState.Playing, player.getState());
		assertEquals(0, player.getPlaylist().getCurrentIndex());
		// At least the two seconds played before the pause remain, so play resumed rather than
		// restarted.
		assertTrue(player.getPosition() >= 2000);

		radio.findViewById(R.id.stop).performClick();
		host.run();
		assertEquals(PlayerState.Stopped, player.getState());
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(shown(R.id.play));
		// Nothing ticks on once stopped
		idle(2);
		// A zero next-task time means the main looper has nothing queued, so the ticker has
		// stopped.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void optionsMenuStopsShufflesRepeatsAndGoesToTheCurrentTrack() {
		tap(2);
		shadowOf(radio).clickMenuItem(R.id.stop);
		host.run();
		assertEquals(PlayerState.Stopped, player.getState());

		// The activity keeps its modes in this preferences file under PLAYLIST_MODE and
		// REPEAT_MODE, stored by enum name.
		SharedPreferences preferences = radio.getSharedPreferences("com.mivorio.dev258918.app241386.AudioActivity", Context.MODE_PRIVATE);
		shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
		assertEquals(PlaylistOrder.SHUFFLE, player.getOrder());
		shadowOf(radio).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(PlaylistOrder.SEQUENTIAL, player.getOrder());

		shadowOf(radio).clickMenuItem(R.id.repeat_mode_single);
		assertEquals("ONE_TRACK", preferences.getString("REPEAT_MODE", null));
		assertEquals(RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
		shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
		shadowOf(radio).clickMenuItem(R.id.repeat_mode_off);
		assertEquals(RepeatMode.OFF, player.getPlaylist().repeatMode);

		shadowOf(radio).clickMenuItem(R.id.goto_current_track);
		// After a stop there is no current track, so this menu item only shows a toast.
		assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theIndicatorsCycleTheModesAndARefreshKeepsThem() {
		View repeat = new View(radio);
		repeat.setId(R.id.indicator_repeat_box);
		View shuffle = new View(radio);
		shuffle.setId(R.id.indicator_shuffle_box);
		// Each repeat click steps OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Each shuffle click
		// toggles the order.
		radio.onClick(repeat);
		assertEquals(RepeatMode.ONE_TRACK, radio.playlist.repeatMode);
		radio.onClick(repeat);
		assertEquals(RepeatMode.ALL_TRACKS, radio.playlist.repeatMode);
		radio.onClick(shuffle);
		assertEquals(PlaylistOrder.SHUFFLE, radio.playlist.getOrder());
		radio.onClick(shuffle);
		assertEquals(PlaylistOrder.SEQUENTIAL, radio.playlist.getOrder());
		// A third toggle leaves SHUFFLE on before the refresh.
		radio.onClick(shuffle);

		Playlist before = radio.playlist;
		shadowOf(radio).clickMenuItem(R.id.refresh);
		// The refresh swaps in a new playlist object, so a change of identity shows when it has
		// arrived.
		host.runUntil(() -> radio.playlist != before);
		assertEquals(PlaylistOrder.SHUFFLE, radio.playlist.getOrder());
		assertEquals(RepeatMode.ALL_TRACKS, radio.playlist.repeatMode);
		radio.onClick(repeat);
		// One more click wraps ALL_TRACKS to OFF, so the cycle continues from the mode that was
		// carried over.
		assertEquals(RepeatMode.OFF, radio.playlist.repeatMode);
	}

	@Test
	public void atATracksEndThePlayerFollowsTheRepeatMode() {
		// Each source plays for a minute
		shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
		// Row 3 is the last row, so under ALL_TRACKS its end wraps to row 0. Sixty-one seconds
		// passes the one-minute end.
		tap(3);
		idle(61);
		assertEquals(0, player.getPlaylist().getCurrentIndex());
		assertEquals(PlayerState.Playing, player.getState());

		shadowOf(radio).clickMenuItem(R.id.repeat_mode_single);
		// ONE_TRACK replays row 0 instead of moving on.
		idle(61);
		assertEquals(0, player.getPlaylist().getCurrentIndex());
		assertEquals(PlayerState.Playing, player.getState());

		shadowOf(radio).clickMenuItem(R.id.repeat_mode_off);
		tap(3);
		idle(61);
		// With repeat off, the end of the last row stops the player.
		assertEquals(PlayerState.Stopped, player.getState());
	}

	@Test
	public void aStationThatFailsShowsWhyAndTheAppGoesOn() {
		// The shadow player throws when it is given row 0's source, so tapping that row fails.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://live.example.com/radio1"), new IOException("No such station"));
		tap(0);
		assertEquals(PlayerState.Stopped, player.getState());
		// The failure shows in the title, and the next tap still plays.
		assertEquals("Can't play Placeholder Live", text(R.id.track_title));

		tap(1);
		assertEquals(PlayerState.Playing, player.getState());
	}

	@Test
	public void rowsMoveByOrderAndRepeatMode() {
		// The builder never ran addTracks and is still PENDING, so build returns an empty playlist
		// that is filled by hand.
		Playlist playlist = new PlaylistBuilder("Radio73219/rules", "Rules").build();
		for (String location : new String[] { "a", "b", "c" }) {
			playlist.items.add(new AudioItem(location, null, null, null, null, location, PlaybackSource.STREAM, false));
		}
		playlist.setCurrentIndex(2);
		// At the last row in the default mode, a track end does not advance. A manual move wraps
		// to row 0, and moving back from row 0 stays there.
		assertFalse(playlist.moveNext(AdvanceReason.TRACK_ENDED));
		assertTrue(playlist.moveNext(AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.movePrevious();
		assertEquals(0, playlist.getCurrentIndex());

		playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
		// With ALL_TRACKS both directions wrap: back from row 0 to row 2, and a track end at row 2
		// to row 0.
		playlist.movePrevious();
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(playlist.moveNext(AdvanceReason.TRACK_ENDED));
		assertEquals(0, playlist.getCurrentIndex());

		playlist.setRepeatMode(RepeatMode.ONE_TRACK);
		// ONE_TRACK keeps the row on a track end, but a manual move still goes on to row 1.
		assertTrue(playlist.moveNext(AdvanceReason.TRACK_ENDED));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.moveNext(AdvanceReason.MANUAL));
		assertEquals(1, playlist.getCurrentIndex());

		playlist.setOrder(PlaylistOrder.SHUFFLE);
		// Each of twenty shuffled moves lands on a different row from the one before.
		for (int i = 0; i < 20; i++) {
			int before = playlist.getCurrentIndex();
			assertTrue(playlist.moveNext(AdvanceReason.MANUAL));
			assertNotEquals(before, playlist.getCurrentIndex());
		}
	}

	@Test
	public void timesReadAsMinutesAndSeconds() {
		// Positions are rounded down to whole seconds, so 59999 ms shows 0:59.
		assertEquals("0:00", TimeFormat.format(0));
		assertEquals("0:59", TimeFormat.format(59999));
		assertEquals("12:05", TimeFormat.format(725000));
		assertEquals("1:02:03", TimeFormat.format(3723000));
	}
}
