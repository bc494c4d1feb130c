/*
 * Owns the one MediaPlayer and the playlist it plays. Start intents drive it (play, pause, stop,
 * previous, next), while holders of the binder hand it a playlist in two steps, setPlaylist and
 * then applyPlaylist, and read its state and position. Every state change goes through setState,
 * which mirrors it into the playlist for its rows and broadcasts it with the player type; opening
 * a track also broadcasts the track change and the new title. Playback is asynchronous: open
 * prepares the player, onPrepared starts it, and completion either advances the playlist or stops.
 */
package com.mivorio.dev258918.app241386;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a playlist's rows with MediaPlayer. Activities bind to it to hand it their playlist and
 * read its state, start it with the play, pause, stop, previous and next actions, and follow it
 * through its broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	static final String ACTION_PLAY = "com.mivorio.dev258918.app241386.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.mivorio.dev258918.app241386.audio.action.PAUSE";
	static final String ACTION_STOP = "com.mivorio.dev258918.app241386.audio.action.STOP";
	static final String ACTION_PREVIOUS = "com.mivorio.dev258918.app241386.audio.action.PREVIOUS";
	static final String ACTION_NEXT = "com.mivorio.dev258918.app241386.audio.action.NEXT";
	private static final String BROADCAST = "com.mivorio.dev258918.app241386.broadcast.";
	private static final String EXTRA = "com.mivorio.dev258918.app241386.extra.";

	private final IBinder binder = new AudioBinder();
	private MediaPlayer player;
	private Playlist playlist;
	private Playlist pendingPlaylist;
	private AudioItem currentItem;
	private PlayerState state = PlayerState.Idle;
	/**
	 * Set by pause and setResume, and cleared whenever a track is opened, stopped or reset.
	 */
	private boolean resume;
	/**
	 * Sent with every state broadcast; a bind or play intent without the extra keeps the old
	 * value.
	 */
	private int playerType;

	public class AudioBinder extends Binder {
		AudioService getService() {
			return AudioService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
			play(intent.getData(), intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
		}
		else if (ACTION_PAUSE.equals(action)) {
			pause();
		}
		else if (ACTION_STOP.equals(action)) {
			stop();
		}
		else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
			// Previous always plays after moving. From the first row it replays that row unless
			// the mode repeats all tracks.
			playlist.movePrevious();
			playCurrent();
		}
		else if (ACTION_NEXT.equals(action) && playlist != null && playlist.moveNext(AdvanceReason.MANUAL)) {
			playCurrent();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	String getPlayAction() {
		return ACTION_PLAY;
	}

	String getPauseAction() {
		return ACTION_PAUSE;
	}

	String getStopAction() {
		return ACTION_STOP;
	}

	String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	String getNextAction() {
		return ACTION_NEXT;
	}

	// Takes effect with applyPlaylist
	void setPlaylist(Playlist playlist) {
		pendingPlaylist = playlist;
	}

	// Makes the playlist from setPlaylist the one that play, previous and next use
	void applyPlaylist() {
		if (pendingPlaylist != null) {
			playlist = pendingPlaylist;
			pendingPlaylist = null;
			// The new playlist takes on the current state at once, so its rows show that state
			// before the next change.
			playlist.setPlayerState(state);
		}
	}

	Playlist getPlaylist() {
		return playlist;
	}

	// Whether the next play action continues the paused track rather than starting it again
	void setResume(boolean resume) {
		this.resume = resume;
	}

	// Stops and forgets the current track
	void reset() {
		release();
		currentItem = null;
		resume = false;
		setState(PlayerState.Idle);
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	PlayerState getState() {
		return state;
	}

	// This player never starts by itself: it plays only what it is asked to
	boolean shouldAutoPlay() {
		return false;
	}

	boolean isIdle() {
		return state == PlayerState.Idle || state == PlayerState.Stopped;
	}

	void setRepeatMode(RepeatMode mode) {
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
	}

	PlaylistOrder getOrder() {
		return (playlist != null) ? playlist.getOrder() : PlaylistOrder.SEQUENTIAL;
	}

	boolean hasCurrentTrack() {
		return currentItem != null;
	}

	String getNowPlayingText() {
		return (currentItem != null) ? currentItem.getTitle() : getString(R.string.no_track);
	}

	// In milliseconds, -1 while nothing is prepared
	int getPosition() {
		// Only Playing and Paused read the MediaPlayer; Preparing, Stopped and Idle give -1.
		return (isPlaying() || state == PlayerState.Paused) ? player.getCurrentPosition() : -1;
	}

	int getDuration() {
		return (isPlaying() || state == PlayerState.Paused) ? player.getDuration() : -1;
	}

	boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	/**
	 * A Uri (a downloaded file) is played on its own. Otherwise a paused track resumes when asked
	 * to, or the row at index starts; an index outside the playlist starts its current row, or
	 * the first.
	 */
	private void play(Uri data, int index) {
		if (data != null) {
			// The file is wrapped as a one-off stream item, titled by its last path segment and
			// kept outside the playlist, so its completion stops playback instead of advancing.
			open(new AudioItem(data.getLastPathSegment(), null, null, null, null, data.toString(), PlaybackSource.STREAM, false));
		}
		else if (resume && state == PlayerState.Paused && (playlist == null || index == -1 || playlist.isCurrentIndex(index))) {
			player.start();
			setState(PlayerState.Playing);
		}
		else if (playlist != null) {
			// An invalid index keeps the current row, and a current row of -1 becomes 0: with
			// current -1 and index 7 in a three-row list, row 0 plays.
			playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : Math.max(playlist.getCurrentIndex(), 0));
			playCurrent();
		}
	}

	private void playCurrent() {
		AudioItem item = playlist.getCurrentItem();
		if (item != null) {
			open(item);
		}
	}

	private void open(AudioItem item) {
		// Only one MediaPlayer exists at a time, because the old one is freed before the new one
		// is made.
		release();
		// Set before the broadcasts so that getNowPlayingText already gives the new title.
		currentItem = item;
		resume = false;
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// The location names a file in the playlist's asset folder
				String folder = (playlist != null) ? playlist.getAssetFolder() : "";
				// With folder Radio73219 and location a.mp3 this opens Radio73219/a.mp3; with no
				// folder the location is used on its own.
				AssetFileDescriptor afd = getAssets().openFd(folder.length() > 0 ? folder + "/" + item.getLocation() : item.getLocation());
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
				finally {
					afd.close();
				}
			}
			else {
				player.setDataSource(item.getLocation());
			}
			// Preparing is broadcast before prepareAsync, and onPrepared then moves the state to
			// Playing.
			setState(PlayerState.Preparing);
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e) {
			e.printStackTrace();
			fail();
		}
	}

	private void pause() {
		// Pausing in any other state does nothing; resume is set so that a later play without a
		// new row continues from here.
		if (state == PlayerState.Playing) {
			player.pause();
			resume = true;
			setState(PlayerState.Paused);
			// The position is read after the state becomes Paused, so getPosition still asks the
			// player.
			broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getPosition()));
		}
	}

	private void stop() {
		release();
		resume = false;
		setState(PlayerState.Stopped);
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	// The player stops, then tells why, so the message stays as the title
	private void fail() {
		stop();
		String title = (currentItem != null) ? currentItem.getTitle() : "";
		broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing, title)));
	}

	// The playlist keeps the state too, for its rows to show
	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			playlist.setPlayerState(newState);
		}
		broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()).putExtra(EXTRA + "PLAYER_TYPE", playerType));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		mediaPlayer.start();
		setState(PlayerState.Playing);
	}

	// A row of the playlist goes on by its rules; a file played on its own just stops
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// Playback also stops when moveNext finds no next row, which happens after the last row
		// when repeat is off.
		if (playlist != null && AudioItem.isSame(currentItem, playlist.getCurrentItem()) && playlist.moveNext(AdvanceReason.TRACK_ENDED)) {
			playCurrent();
		}
		else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}
}
