/*
 * Shows a radio playlist in a list and controls playback of it through the bound AudioService,
 * mirroring the player's state, position and now-playing text as they arrive by broadcast. The
 * playlist is either built at once from resource arrays or, when it is expandable, loaded,
 * expanded and saved by Radio73219_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns
 * into syncServicePlaylist and refreshList calls. onStart binds the player service and registers
 * three receivers, and onStop unbinds, unregisters them and saves an expandable playlist, so they
 * live only between those two calls. Long-pressing a row offers setting it as a sound, sharing it,
 * showing its details in a dialog, or driving the download cache. Shuffle and repeat choices are
 * kept in shared preferences and pushed to both the local playlist and the player's.
 */
package com.mivorio.dev258918.app241386;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the View.OnClickListener that onCreate attaches to the play, pause and stop buttons;
 * onClick dispatches on the clicked view's id.
 */
public class Radio73219 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Ids passed to showDialog: onCreateDialog builds each dialog once, and onPrepareDialog fills
	 * it in or starts its work every time it is shown.
	 */
	private static final int DIALOG_INFO = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	int themeColor = -1;	// not initialized
	/**
	 * Re-read from PodcastPreferences on every onStart, so a preference change takes effect the
	 * next time the screen becomes visible.
	 */
	private PlaybackSource playbackMode = PlaybackSource.STREAM;
	Playlist playlist;
	private Toast toast = null;
	AudioService audioService;
	/**
	 * serviceBound and serviceBinding together stop onStart from calling bindService again while a
	 * bind is already done or under way; onStop clears both only when the service was bound.
	 */
	boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioReceiver;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private ImageButton stopButton;
	SeekBar seekBar;
	/**
	 * The ticker and the position runnable both keep a reference to this activity;
	 * updatePlaybackUi posts positionRunnable one second ahead while the player is playing.
	 */
	ProgressTicker positionTicker = new ProgressTicker(new TickRunnable(this));
	Runnable positionRunnable = new PositionRunnable(this);
	TextView timeCurrentView;
	private TextView trackTitleView;
	String statusText;
	private ImageView backgroundImage;

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = false;
	private SetRingtoneReceiver ringtoneReceiver;

	private static boolean firstRun = true;
	/**
	 * Static, so every instance of this screen reads its list setting from the same AdManager.
	 */
	private static AdManager adManager = new AdManager();
	
	boolean pendingFlag = false;
	private final Handler handler = new Handler();
	private ServiceConnection audioConnection = new AudioServiceConnection(this);
	PlaylistLoadTask loadTask;
	/**
	 * True only when onCreate ran without saved state; refreshList uses it to decide once whether
	 * to start playback and then clears it.
	 */
	boolean initialLoadPending;
	/**
	 * Set to true in onRetainNonConfigurationInstance and back to false in each onPause.
	 */
	private boolean retainingConfig;
	private int rotation = -1;
	
	/**
	 * List scroll state written by onSaveInstanceState, read back by onRestoreInstanceState and
	 * applied once by onResume.
	 */
	private Parcelable listState;
	boolean playlistLoaded;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean playlistExpandable;
	private InfoFetchTask infoTask;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	private View trackInfoView;
	private boolean needRefreshAction;
	private MenuItem refreshItem;
	/**
	 * Records that a refresh spinner was asked for before the options menu existed, so
	 * onCreateOptionsMenu can start it once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	
	/**
	 * Details of the track shown in the info dialog; onPrepareDialog displays them and
	 * onSaveInstanceState and onCreate carry them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose details are being fetched; it must be set before showDialog for the fetch
	 * dialog, because onPrepareDialog reads it to choose and start the fetch task.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoLoader;
	AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);
	/**
	 * Added to every list row position to get a playlist index, both when a row is clicked and
	 * when a context menu item comes back.
	 */
	private int positionOffset;
	
	/**
	 * Builds the share text for one item as the title followed by any of heading, episode and
	 * subtitle in brackets, then the location when the item shows it; without a title only the
	 * location is used. The result is always passed through the listening_to string, so a null
	 * item still yields that string wrapped around an empty label.
	 */
	private String buildTrackLabel(AudioItem item) {
		String trackLabel = "";
		
		if (item != null) {
			trackLabel = item.getTitle();
			
			if (trackLabel != null && trackLabel.length() > 0) {
				String heading = item.getHeading();
				String episode = item.getEpisode();
				String subtitle = item.getSubtitle();
				boolean hasHeading = (heading != null && heading.length() > 0);
				boolean hasEpisode = (episode != null && episode.length() > 0);
				boolean hasSubtitle = (subtitle != null && subtitle.length() > 0);
				
				// For title "Song", heading "Live", an empty episode and subtitle "Part 2" the
				// label becomes "Song (Live, Part 2)"; with only an episode "E3" it becomes "Song
				// (E3)"; with none of the three no brackets are added.
				if (hasHeading || hasEpisode || hasSubtitle) {
					trackLabel += " (";
					if (hasHeading) {
						trackLabel += heading;
						if (hasEpisode) {
							trackLabel += ", " + episode;
						}
						if (hasSubtitle) {
							trackLabel += ", " + subtitle;
						}
					}
					else if (hasEpisode) {
						trackLabel += episode;
						if (hasSubtitle) {
							trackLabel += ", " + subtitle;
						}
					}
					else if (hasSubtitle) {
						trackLabel += subtitle;
					}
					
					trackLabel += ")";
				}
				
				// The location is appended after a space, so an item showing its location gives
				// for example "Song (E3) " followed by the location.
				if (item.showsLocation()) {
					if (trackLabel.length() > 0) {
						trackLabel += " ";
					}
					trackLabel += item.getLocation();
				}
			}
			else {
				// Fall back to the track location
				String location = item.getLocation();
				if (location != null && location.length() > 0) {
					trackLabel = item.getLocation();
				}
				else {
					trackLabel = "";
				}
			}
		}
		
		// The label is formatted into the listening_to resource, which is why callers never
		// receive a raw title.
		return getString(R.string.listening_to, trackLabel);
	}

	/**
	 * The checks run in this order: mounted external storage, a playlist, a valid index, not a
	 * live stream, then telephony. Telephony is only required for the ringtone type. The sound
	 * type must be a RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM value, or
	 * getSoundTypeLabel throws.
	 */
	private void setAsSound(int position, int soundType) {
		// With no mounted external storage nothing else is checked, and the sound type's label is
		// looked up only to word the message.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				else {
					item = null;
				}
				if (item != null) {
					// Live streams are refused before the telephony check, so even notification
					// and alarm requests for a stream get this message.
					if (item.getSource().isLiveStream()) {
						// Can't set a live stream as ringtone
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
					}
					else {
						// Without telephony a ringtone can't be set
						TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A device whose TelephonyManager is missing or reports PHONE_TYPE_NONE
						// can still set notification and alarm sounds; only TYPE_RINGTONE is
						// refused on it.
						boolean hasTelephony = (telManager != null && telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
						if (!hasTelephony && soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							// The work is handed to SetRingtoneService with the item, the
							// playlist's asset folder and the sound type as extras; its results
							// come back as broadcasts caught by SetRingtoneReceiver.
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.mivorio.dev258918.app241386.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("com.mivorio.dev258918.app241386.SetRingtoneService.AUDIO_FOLDER", playlist.getAssetFolder());
							serviceIntent.putExtra("com.mivorio.dev258918.app241386.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(serviceIntent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		AdController.onBackPressed(this);
		
		super.onBackPressed();
	}

	/**
	 * Each branch needs audioService to be bound; play, pause and stop silently do nothing while
	 * it is null.
	 */
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			
			if (id == R.id.play) {
				// Start Service
				if (audioService != null) {
					// The play action starts at the playlist's current index, or 0 when there is
					// no playlist, and carries the same PLAYER_TYPE value of 3 that onStart sends
					// when binding.
					audioService.setPlaylist(playlist);
					audioService.applyPlaylist();
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.mivorio.dev258918.app241386.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.mivorio.dev258918.app241386.extra.PLAYER_TYPE", 3);
					startService(serviceIntent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// When the player is working on this playlist the step goes through the service;
				// otherwise only the local playlist's current index moves and the list is redrawn
				// so the highlighted row follows it.
				if (isServicePlayingPlaylist()) {
					// Execute service action
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					// Only change playlist
					playlist.movePrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter(); 
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					// Show toast
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					// Execute service action
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					// Only change playlist
					playlist.moveNext(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter(); 
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					// Show toast
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				// Toggle shuffle
				if (getPlaylistMode() == PlaylistOrder.SEQUENTIAL) {
					// Turn it on
					setPlaylistMode(PlaylistOrder.SHUFFLE, "Shuffle is on.");
				}
				else {
					// Turn it off
					setPlaylistMode(PlaylistOrder.SEQUENTIAL, "Shuffle is off.");
				}
			}
			else if (id == R.id.indicator_repeat_box) {
				// The repeat mode is read from shared preferences rather than from the player, and
				// cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				RepeatMode mode = getRepeatMode();
				
				// Cycle through modes
				switch (mode) {
				case OFF:
					// Repeat One
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
					// Repeat All
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS:
					// Turn it off
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
					
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		
		// The item id is the adapter row that onCreateContextMenu stored; an id of -1 is left to
		// the default handler. With an offset of 2, row 3 maps to playlist index 5.
		int position = item.getItemId();
		if (position != -1) {
			handled = true;
			// Adjust position for the list offset
			position = position + positionOffset;
			
			// Get menu item group
			switch (item.getGroupId()) {
			case 1:		// Ringtone
				if (ringtoneEnabled) {
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				
			case 2:		// Notification sound
				if (notificationEnabled) {
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				
			case 3:		// Alarm sound
				if (alarmEnabled) {
					setAsSound(position, RingtoneManager.TYPE_ALARM);
				}
				break;
				
			case 4:		// Share
				if (shareEnabled) {
					// The share intent stays null whenever the playlist or the item is missing, so
					// the toast is the only result in those cases.
					Intent shareIntent = null;
					
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(position);
						if (shareItem != null) {
							// Get the text
							String shareText = buildTrackLabel(shareItem);
							
							// If shareText is blank we'll use the app label
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, ActionBarUtils.getAppLabel(this, themeColor));
							}
							
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (shareIntent != null) {
						// Share the message
						startActivity(shareIntent);
					}
				}
				break;
				
			case 6:		// Show track info
				if (playlist != null) {
					AudioItem infoItem = playlist.getItem(position);
					if (infoItem != null) {
						// The track info is fetched when the progress dialog is prepared
						pendingItem = infoItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
				
			case 11:	// Download and play
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(position);
					// Items that are not downloadable, and live streams, are skipped without any
					// message. The bound cache service is called directly; otherwise the DOWNLOAD
					// action is sent to AudioCacheService with autoplay set to true.
					if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.getSource().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(cacheItem.getLocation(), false, true);
						}
						else {
							Intent serviceIntent = new Intent("com.mivorio.dev258918.app241386.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev258918.app241386.extra.FROM_URI", cacheItem.getLocation());
							serviceIntent.putExtra("com.mivorio.dev258918.app241386.extra.AUTOPLAY", true);
							startService(serviceIntent);
						}
					}
				}
				break;
				
			case 12:	// Download without playing
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(position);
					// Same checks as download and play, but autoplay is false on both paths.
					if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.getSource().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(cacheItem.getLocation(), false, false);
						}
						else {
							Intent serviceIntent = new Intent("com.mivorio.dev258918.app241386.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev258918.app241386.extra.FROM_URI", cacheItem.getLocation());
							serviceIntent.putExtra("com.mivorio.dev258918.app241386.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				break;
				
			case 13:	// Cancel download
				// Cancelling needs the bound cache service; there is no intent fallback as there
				// is for download and delete.
				if (playlist != null && audioCacheService != null) {
					AudioItem cacheItem = playlist.getItem(position);
					if (cacheItem != null) {
						audioCacheService.cancelDownload(cacheItem.getLocation());
					}
				}
				break;
				
			case 14:	// Play Track
				playTrack(position);
				break;
				
			case 15:	// Play Track (Stream)
				playTrack(position);
				break;
				
			case 16:	// Pause
				if (audioService != null && playlist != null) {
					// Pause only applies when the player holds this same playlist and the chosen
					// row is its current track; the playlist is applied and resume is turned off
					// before the pause action is sent.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.applyPlaylist();
						audioService.setResume(false);
						
						// Execute service action
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
				
			case 17:	// Stop
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.applyPlaylist();
						audioService.setResume(false);

						// Execute service action
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
				
			case 18:	// Reset
				if (audioService != null && playlist != null) {
					boolean refresh = false;
					// On the player's current track the player is reset as well; on any other
					// track only that track's cache state is written as 0. The list is redrawn
					// only if one of these ran.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						// Selected track is the player's current track
						audioService.applyPlaylist();
						audioService.setResume(false);
						audioService.reset();
						
						// The cache key comes from the playlist index, not the item, so it is
						// asked of the playlist at the same offset position.
						if (audioCacheService != null) {
							// Reset just this one
							audioCacheService.setCacheState(playlist.getCacheKey(position), 0);
						}
						refresh = true;
					}
					else if (audioCacheService != null) {
						// Reset just this one
						audioCacheService.setCacheState(playlist.getCacheKey(position), 0);
						refresh = true;
					}
					if (refresh) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter(); 
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
				
			case 19:	// Delete
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(position);
					if (cacheItem != null) {
						if (audioCacheService != null) {
							audioCacheService.delete(cacheItem.getLocation());
						}
						else {
							Intent serviceIntent = new Intent("com.mivorio.dev258918.app241386.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev258918.app241386.extra.FROM_URI", cacheItem.getLocation());
							startService(serviceIntent);
						}
					}
				}
				break;
				
			default:
				// Any other group returns false here so the superclass gets a chance at the item.
				handled = false;
				break;
			}
		}
		
		// Execute default handler
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}

	/** Called when the activity is first created. */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here: the views are inflated and wired first, saved state is restored
		// next, and only then is the playlist loaded or built, because that step reads
		// showingTrackInfo and pendingItem.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		
		// Inflate radio control area
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		// The control stub is filled with radio_controls; if inflation yields nothing the stub is
		// hidden instead.
		if (controls != null) {
			controls.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID, the inflated layout keeps its own root id instead of taking one
			// from the stub.
			controls.setInflatedId(View.NO_ID);
			// The title colour is parsed from a string, and a parse failure just keeps the
			// layout's colour.
			View inflated = controls.inflate();
			if (inflated == null) {
				controls.setVisibility(View.GONE);
			}
			else {
				// Set the text colour
				TextView title = (TextView) inflated.findViewById(R.id.track_title);
				if (title != null) {
					try {
						title.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException e) {
						// Leave as default color
					}
				}
			}
		}
		
		// Each button is looked up only if not already held, then given this activity as its click
		// listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// -1 is the unset marker, so a colour already chosen is not fetched again.
		if (themeColor == -1) {
			// Get the theme color if it is not set
			themeColor = ActionBarUtils.getThemeColor(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// The action bar is set up with the ad manager's "list" setting and then coloured with
			// the theme colour.
			ActionBarUtils.setup(actionBar, false, adManager.getSetting(this, "list"));
			ActionBarUtils.applyBackgroundColor(actionBar, themeColor);
		}
		
		ListView listView = getListView();
		registerForContextMenu(listView);
			
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageUtils.setImage(backgroundImage, getResources(), R.drawable.radio73219_background_image);
		}
		
		final View imageFrosting = findViewById(R.id.background_frosting);
		if (imageFrosting != null) {
			// An ARGB colour with alpha 0x7F, laid over the background image at roughly half
			// opacity.
			imageFrosting.setBackgroundColor(0x7F333333);
		}
		
		// Becomes true when a track detail fetch was in progress at the time the state was saved;
		// it then stops automatic expansion the same way an open detail dialog does.
		boolean pendingTrackInfo = false;
		
		// If we are resuming use the saved state
		if (savedInstanceState != null) {
			// These keys must match the ones onSaveInstanceState writes; a missing key gives
			// false, null or 0.
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			pendingTrackInfo = (pendingItem != null);
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh start (no saved state) may trigger automatic playback in refreshList.
		initialLoadPending = (savedInstanceState == null);
		
		// If the service is already loading a playlist do nothing, otherwise
		// check to see if a playlist exists
		if (Radio73219_PlaylistManager.isLoadingOrExpanding(this)) {
			// While the manager is already busy no new load is started; its later broadcast
			// delivers the playlist. After recreation the flags come from saved state, so they are
			// recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio73219_track_types, R.array.Radio73219_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio73219_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		else {
			// Check to see if there's a known playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio73219_track_types, R.array.Radio73219_track_files);
			
			// An expandable playlist is never built here; it arrives later through
			// PlaylistManagerReceiver once the LOAD request finishes.
			if (playlistExpandable) {
				needRefreshAction = true;
				
				// Try to load the current playlist, which will expand it
				// too if it is out-of-date
				long maxAge = DateUtils.DAY_IN_MILLIS;
				// Normally a saved playlist up to one day old is accepted; a zero age is requested
				// while track details are shown or pending.
				if (showingTrackInfo || pendingTrackInfo) {
					// Don't expand automatically if showing details
					maxAge = 0L;
				}
				// The LOAD request names the JSON file to read and the maximum age, and the answer
				// comes back as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
				Intent serviceIntent = new Intent("com.mivorio.dev258918.app241386.Radio73219.PlaylistManager.action.LOAD", null, this, Radio73219_PlaylistManager.class);
				serviceIntent.putExtra("com.mivorio.dev258918.app241386.PlaylistManager.extra.FILENAME", "Radio73219_playlist.json");
				serviceIntent.putExtra("com.mivorio.dev258918.app241386.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(serviceIntent);
			}
			else {
				// Build a non-expandable playlist
				playlist = new PlaylistBuilder(this).setId("Radio73219/radio_playlist_241386_258918_73219")
						.setTracks(this, R.array.Radio73219_track_files, R.array.Radio73219_track_titles, R.array.Radio73219_track_descriptions, R.array.Radio73219_track_types)
						.setRefreshPolicy(PlaylistRefreshPolicy.AUTOMATIC)
						.setOrder(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner(this.getClass().getName())
						.build();
				// The fixed playlist is ready at once, so the list is filled immediately instead
				// of waiting for a broadcast.
				refreshList(listView);
			}
		}

		// Handle volume keys
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdController.onCreate(this);

		LaunchTracker.onLaunch(this);
		
		// Remember the current rotation
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The display rotation at creation is stored in rotation, which stays -1 if no display is
		// returned.
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		// Menu item ids are the raw adapter row, without positionOffset; onContextItemSelected
		// adds the offset back when the item is chosen.
		super.onCreateContextMenu(menu, view, menuInfo);
		
		// Get the selected item which should be the index into the adapter
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// An invalid index or a missing playlist leaves the menu without header or items.
		int offsetPosition = info.position + positionOffset;
		
		// Check to see if the index is valid for playlist
		if (playlist == null || !playlist.isValidIndex(offsetPosition)) {
			// Nothing is selected
			return;
		}

		// A null item still gets the sound and share entries under a generic header, but no track
		// info entry.
		AudioItem contextItem = playlist.getItem(offsetPosition);
		if (contextItem != null) {
			menu.setHeaderTitle(contextItem.getTitle());
			// Group numbers here must match the cases in onContextItemSelected: 6 for track info,
			// 1 ringtone, 2 notification, 3 alarm, 4 share.
			menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			// Undefined track
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled) {
			menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, info.position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		// Managed dialogs are created once per id; content that changes per showing is filled in
		// onPrepareDialog instead.
		switch (id) {
		case DIALOG_INFO:
			dialog = DialogFactory.createInfoDialog(this);
			break;
			
		case DIALOG_TRACK_INFO:
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
				.setOnCancelListener(new TrackInfoCancelListener(this))
				.create();
			break;
			
		case DIALOG_GETTING_TRACK_INFO:
			// The indeterminate progress dialog only shows a message; its cancel listener is the
			// way out if the fetch is abandoned.
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog) dialog).setIndeterminate(true);
			dialog.setOnCancelListener(new ProgressCancelListener(this));
			break;
			
		default:
			// Unknown ids fall back to the superclass, which can return null.
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The list options menu is inflated before the default one, so the share and refresh items
		// are found in the order they are added.
		MenuInflater inflater = getSupportMenuInflater();
		
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// When sharing is on, the provider gets a fresh share intent built from the current track
		// at the moment the menu is created.
		if (shareMenuEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				ShareActionProvider shareAction = (ShareActionProvider) share.getActionProvider();
				shareAction.setShareHistoryFileName("share_history.xml");
				shareAction.setShareIntent(createShareIntent());
			}
		}
		else {
			// Get rid of share abilities completely
			menu.removeItem(R.id.share);
		}
		
		inflater.inflate(R.menu.default_options_menu, menu);
		
		// The refresh item is kept only when the playlist can be expanded; otherwise it is removed
		// and refreshItem is cleared so the spinner code leaves it alone.
		if (needRefreshAction) {
			// Show the refresh item
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				// Already running; update animation
				showRefreshProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		AdController.onDestroy();
		
		super.onDestroy();
		
		// A running track info task is cancelled and pendingItem dropped, so no callback works on
		// a destroyed screen.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		
		pendingItem = null;
		
		this.audioService = null;
		
		// The background drawables are detached so the image view no longer holds them once the
		// activity is gone.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// The row position plus positionOffset gives the playlist index; a negative result starts
		// nothing.
		int index = position + positionOffset;
		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(list, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		// Stop, refresh, share, goto_current_track and the repeat items with a playlist mark the
		// selection handled; the shuffle items change the order but leave it unhandled, so the
		// action bar helper and the superclass still see them.
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
			
		case R.id.refresh:
			// The list position is saved before expanding so refreshList can restore it when the
			// expanded playlist arrives.
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;
			
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;
			
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistOrder.SHUFFLE, null);
			break;
			
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistOrder.SEQUENTIAL, null);
			break;
			
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
			
		// This item only shows a toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		
		// Items not claimed above go first to ActionBarUtils and then to the superclass.
		if (!handled) {
			// Check to see if action bar handles this
			if (ActionBarUtils.onMenuItemSelected(this, item)) {
				handled = true;
			}
		}
		
		if (!handled) {
			// Call the default implementation
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

	@Override
	protected void onPause() {
		AdController.suspend();
		AdController.onPause();
		
		super.onPause();
		
		// Save current position
		saveListPosition();
		
		// Cleared on every pause; onRetainNonConfigurationInstance sets it again if a
		// configuration change follows.
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Only fills the view when showingTrackInfo is set and the dialog view exists; otherwise
		// the dialog keeps whatever it showed before.
		if (id == DIALOG_TRACK_INFO) {
			// Set the fields from our saved values to
			// the dialog view
			if (showingTrackInfo && trackInfoView != null) {
				// Set the text fields
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				// An empty or null title shows the track_has_no_title string rather than a blank
				// line.
				if (title != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title.setText(trackInfoTitle);
					}
					else {
						title.setText(getString(R.string.track_has_no_title));
					}
				}
				
				// Hide these fields if they are empty
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistDiv = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional field is handled alike: with text, its heading, divider and value
				// are shown; when empty, all three are hidden so no bare heading remains.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistDiv != null) {
						artistDiv.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistDiv != null) {
						artistDiv.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumDiv = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumDiv != null) {
						albumDiv.setVisibility(View.VISIBLE);
					}
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumDiv != null) {
						albumDiv.setVisibility(View.GONE);
					}
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearDiv = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearDiv != null) {
						yearDiv.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearDiv != null) {
						yearDiv.setVisibility(View.GONE);
					}
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastDiv = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastDiv != null) {
						shoutcastDiv.setVisibility(View.VISIBLE);
					}
					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastDiv != null) {
						shoutcastDiv.setVisibility(View.GONE);
					}
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionDiv = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
				// A non-empty description also scrolls the view, posting ScrollToEndRunnable so it
				// runs after the dialog has been laid out.
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionDiv != null) {
						descriptionDiv.setVisibility(View.VISIBLE);
					}
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new ScrollToEndRunnable(this, scrollView));
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionDiv != null) {
						descriptionDiv.setVisibility(View.GONE);
					}
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Try to get the pending item information
			final AudioItem item = pendingItem;
			// A null pendingItem means nothing to fetch; NullItemRunnable is posted instead of run
			// here, so it runs after preparation has returned.
			if (item != null) {
				// The fetch task is chosen by source: live streams use RemoteInfoTask, assets
				// AssetInfoTask, and other locations StreamInfoTask; each is kept in
				// trackInfoLoader so onDestroy can cancel it.
				if (item.getSource().isLiveStream()) {
					// Live stream
					RemoteInfoCallback callback = new RemoteInfoCallback(this, item);
					RemoteInfoTask task = new RemoteInfoTask(callback);
					this.trackInfoLoader = task;
					task.execute(item.getLocation());
				}
				else {
					// Show this info after getting it
					TrackInfoCallback callback = new TrackInfoCallback(this, item);
					// Asset tracks are read from the APK through an AssetFileDescriptor rather
					// than by location string.
					if (item.isAsset()) {
						// Do a local asset fetch
						AssetInfoTask task = new AssetInfoTask(callback);
						this.trackInfoLoader = task;
						AssetFileDescriptor afd = null;
						try {
							// The location is just the name of the asset,
							// so add the playlist's asset folder.
							String assetName = item.getLocation();
							// Before the playlist has loaded again the folder is not known
							String assetFolder = (playlist != null) ? playlist.getAssetFolder() : null;
							String assetPath = assetName;
							// With asset folder "sounds" and location "a.mp3" the path is
							// "sounds/a.mp3"; a null or empty folder leaves it as "a.mp3".
							if (assetFolder != null && !"".equals(assetFolder)) {
								assetPath = assetFolder + "/" + assetName;
							}
							// openFd throws IOException when the asset is not found, which drops
							// both the task and pendingItem and posts AssetErrorRunnable for the
							// item.
							afd = getAssets().openFd(assetPath);
							task.execute(afd);
						}
						catch (IOException e) {
							e.printStackTrace();
							
							// Asset not found
							this.trackInfoLoader = null;
							this.pendingItem = null;
							if (handler != null) {
								handler.post(new AssetErrorRunnable(this, item));
							}
						}
					}
					else {
						// Fetch the track info on streaming url
						StreamInfoTask task = new StreamInfoTask(callback);
						this.trackInfoLoader = task;
						task.execute(item.getLocation());
					}
				}
			}
			else if (handler != null) {
				// Posted for a later turn of the message loop, not run during preparation.
				handler.post(new NullItemRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// AdController.onRestart is only called for an expandable playlist.
		if (playlistExpandable) {
			AdController.onRestart();
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Only the list state is read here; everything else from the bundle is restored in
		// onCreate.
		super.onRestoreInstanceState(savedInstanceState);

		// Restore the listView state
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Restore the list position
		if (listState != null) {
			// Applied once and then cleared, so later resumes do not jump back to the saved scroll
			// position.
			getListView().onRestoreInstanceState(listState);
			// Only restore it once
			listState = null;
		}
		
		AdController.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; the superclass
		// value is still returned.
		this.retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Save the playlist scroll position
		ListView listView = getListView();
		// The list state is also kept in the field, and onResume would apply and clear it if this
		// instance resumes.
		listState = listView.onSaveInstanceState();
		outState.putParcelable("listState", listState);
		
		// Save whether or not we are getting track info
		if (pendingItem != null) {
			// Written only when a fetch is pending; onCreate then reads null for the key and
			// treats the fetch as not pending.
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		// Save whether or not we are showing track info
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is refreshed only while the details dialog is showing; otherwise the
		// last stored value is saved again.
		if (showingTrackInfo && trackInfoView != null) {
			// Store the scroll position
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		// Save the track info
		outState.putString("TrackInfoTitle", trackInfoTitle);
		// Written even when null, so onCreate reads back exactly what the fields held.
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		// Save the refresh progress state
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		
		// Saved so that after recreation the refresh item and the expandable flag are known before
		// the playlist manager answers.
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		// The final updatePlaybackUi call does nothing while audioService is still null, so before
		// the connection has supplied the service the buttons and timer keep their earlier state.
		super.onStart();
		AdController.onStart();

		// Apply the theme color
		ActionBarUtils.applyThemeColor(getSupportActionBar(), themeColor);
		
		// Read before binding so the value is current for this visible period.
		playbackMode = PodcastPreferences.getPlaybackSource(this);
		
		// Bind to the player service
		if (!serviceBound && !serviceBinding) {
			// The flag is set before bindService so a second onStart in the same period does not
			// bind again.
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev258918.app241386.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev258918.app241386.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Register for player broadcasts
		if (audioReceiver == null) {
			// Each receiver is created and registered only if its field is null; onStop
			// unregisters it and sets the field back to null, so each start registers a fresh one.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev258918.app241386.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev258918.app241386.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev258918.app241386.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev258918.app241386.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev258918.app241386.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Processes the broadcasts sent by the Audio Service 
			audioReceiver = new AudioServiceReceiver(this);
			// The receiver reacts only while the player is working on this playlist, as
			// AudioServiceReceiver checks first.
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
		}
		
		if (ringtoneReceiver == null) {
			// Listen for ringtone results
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev258918.app241386.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev258918.app241386.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			// Listen for playlist loading
			IntentFilter loadFilter = new IntentFilter("com.mivorio.dev258918.app241386.Radio73219.PlaylistManager.broadcast.PLAYLIST_LOADED");
			loadFilter.addAction("com.mivorio.dev258918.app241386.Radio73219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			loadFilter.addAction("com.mivorio.dev258918.app241386.Radio73219.PlaylistManager.broadcast.PLAYLIST_SAVED");
			loadFilter.addAction("com.mivorio.dev258918.app241386.Radio73219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			loadFilter.addAction("com.mivorio.dev258918.app241386.Radio73219.PlaylistManager.broadcast.ERROR");
			loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, loadFilter);
			}
		}
		
		// Check state of player
		updatePlaybackUi();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved on stop only if it is expandable and the manager is not already
		// saving or expanding it.
		if (playlistExpandable && !Radio73219_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// A running info task is cancelled here rather than in onDestroy.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		
		// Unbinding happens only after a bind has completed; a bind still in progress leaves
		// serviceBinding set.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing the cached views forces fresh lookups; updatePlaybackUi only writes the
		// now-playing title when trackTitleView is null, so the next start shows the current text
		// again.
		trackTitleView = null;
		seekBar = null;

		// The spinner is stopped on every stop; it is shown again only if a later expand call or a
		// restored flag asks for it.
		hideRefreshProgress();
		
		AdController.onStop();
	}
	
	/**
	 * Starts a playlist expansion: an empty playlist carrying this screen's id, order and owner is
	 * handed to the manager, and the manager fills it from the resource arrays and saves it.
	 */
	final void expandPlaylist() {
		// Fetch playlist from URL then parse meta data
		Intent serviceIntent = new Intent("com.mivorio.dev258918.app241386.Radio73219.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio73219_PlaylistManager.class);
		// Built without tracks; the manager receives the resource array ids in the intent, and the
		// result arrives as a PLAYLIST_EXPANDED broadcast.
		Playlist newPlaylist = new PlaylistBuilder(this).setId("Radio73219/radio_playlist_241386_258918_73219").setRefreshPolicy(PlaylistRefreshPolicy.AUTOMATIC).setOrder(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(this.getClass().getName()).build();
		if (newPlaylist != null) {
			// The playlist is passed through a static field on the manager, so it has to be set
			// before the EXPAND intent is started.
			Radio73219_PlaylistManager.setCurrentPlaylist(newPlaylist);

			serviceIntent.putExtra("com.mivorio.dev258918.app241386.PlaylistManager.extra.FILES_RES_ID", R.array.Radio73219_track_files);
			serviceIntent.putExtra("com.mivorio.dev258918.app241386.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio73219_track_titles);
			serviceIntent.putExtra("com.mivorio.dev258918.app241386.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio73219_track_descriptions);
			serviceIntent.putExtra("com.mivorio.dev258918.app241386.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio73219_track_types);
			serviceIntent.putExtra("com.mivorio.dev258918.app241386.PlaylistManager.extra.FILENAME", "Radio73219_playlist.json");
			// Always save after expanding
			serviceIntent.putExtra("com.mivorio.dev258918.app241386.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			// Progress is shown right after sending; PLAYLIST_EXPANDED or an ERROR_EXPANDING
			// status hides it again.
			startService(serviceIntent);

			// Show progress
			showRefreshProgress();
		}
		else {
			// Without a new playlist the current one is shown again.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * Saves the list's first visible row and that row's pixel offset: row 12 scrolled 30 pixels up
	 * gives listIndex 12 and listTop -30, which refreshList restores with setSelectionFromTop.
	 */
	private void saveListPosition() {
		// Save the current position
		int listIndex = getListView().getFirstVisiblePosition();
		// With no child views yet, for example before the list has items, the offset is taken as
		// 0.
		View firstChild = getListView().getChildAt(0);
		int listTop;
		if (firstChild == null) {
			listTop = 0;
		}
		else {
			listTop = firstChild.getTop();
		}
		
		// Save in shared preferences
		SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				// These keys live in this activity's private preferences, apart from the shared
				// AudioActivity file used for the shuffle and repeat modes.
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				
				if (playlist != null) {
					// The player state is stored by enum name, and the current index is stored
					// with it.
					String state = playlist.getPlayerState().name();
					editor.putString("playerState", state);
					
					// Save the index also
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True means the bound player holds the same playlist as this screen, not that it is playing;
	 * it is false whenever the service is unbound or no playlist is loaded.
	 */
	final boolean isServicePlayingPlaylist() {
		// See if player's current playlist is the same as this playlist
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Selects the track and asks the player to play it; the index is used both as the playlist
	 * index and as the adapter position.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			// The playlist's current index is moved even when the service is not yet bound, so the
			// row is selected for a later play.
			playlist.setCurrentIndex(index);
		}
		// Nothing is sent when the adapter returns no item or the service is unbound.
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if (item != null && audioService != null) {
			// Start the service
			audioService.setPlaylist(playlist);
			audioService.applyPlaylist();
			audioService.setResume(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev258918.app241386.extra.TRACK_INDEX", index);
			startService(serviceIntent);
			
			// Reset the track title view
			trackTitleView = null;

			// Check state of player
			if (!serviceBound) {
				// If not yet bound, the same play intent is used to bind; otherwise the controls
				// are refreshed straight away.
				serviceBinding = true;
				bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	// Hands the new playlist to the player, keeping the player's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the player while keeping its current track: when the player's old
		// playlist is the same list but not identical, the playing track is located in the new
		// list and selected there.
		if (audioService != null && newPlaylist != null) {
			Playlist previousPlaylist = audioService.getPlaylist();
			if (previousPlaylist != null) {
				// Playlist.prepareSync is called before any comparison is made.
				Playlist.prepareSync();
				// The identity check is made against this screen's playlist field, which the
				// receiver has just set to newPlaylist; an identical list needs no index matching.
				if (!previousPlaylist.isIdentical(playlist)) {
					// If the player is on some other playlist, the method returns without giving
					// it the new one.
					if (!previousPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentTrackNum = previousPlaylist.getCurrentIndex();
					// The old index is trusted only if it still points at the item the player
					// reports as current; -1 or a mismatch triggers a search.
					if (currentTrackNum == -1 || !AudioItem.isSame(previousPlaylist.getItem(currentTrackNum), audioService.getCurrentItem())) {
						// Find the playing track in the new playlist
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							// The track is looked up first as an item and then by location alone;
							// if the track moved from index 4 to 6 after an expansion, the search
							// gives 6.
							currentTrackNum = newPlaylist.indexOf(currentTrack);
							if (currentTrackNum == -1) {
								// Try again with just the location
								currentTrackNum = newPlaylist.indexOfLocation(currentTrack.getLocation());
							}
						}
						else {
							currentTrackNum = -1;
						}
					}
					
					// Now set the new index
					if (newPlaylist.isValidIndex(currentTrackNum)) {
						// An index that is not valid in the new list, such as -1 when the track is
						// gone, leaves the new list's own index unchanged.
						newPlaylist.setCurrentIndex(currentTrackNum);
					}
				}
				// The player's state is copied onto the new list whenever the player had a
				// previous playlist, identical or not.
				newPlaylist.setPlayerState(audioService.getState());
			}
			
			// Reached whenever the service is bound and newPlaylist is not null, except when the
			// early return above leaves the player on its other playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.applyPlaylist();
		}
	}
	
	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
	 * the saved scroll position.
	 */
	private void refreshList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				final PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio73219);
				setListAdapter(adapter);
			}
			else {
				// Just notify this ListView of changes to playlist
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
		
			// Restore the list index
			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				// Position values missing from the preferences default to the top of the list.
				int listIndex = sharedPreferences.getInt("listIndex", 0);
				int listTop = sharedPreferences.getInt("listTop", 0);
				
				getListView().setSelectionFromTop(listIndex, listTop);
			}
		
			// The first-load autoplay decision waits until both a playlist and the service exist;
			// until then the flag stays set and a later call can still make it.
			if (initialLoadPending && this.playlist != null && audioService != null) {
				boolean samePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts at track 0 when the service asks
				// for autoplay, or when it is idle and holds a different playlist.
				if (audioService.shouldAutoPlay() || audioService.isIdle() && !samePlaylist) {
					// Start the playlist
					playTrack(0);
				}
				
				initialLoadPending = false;
			}
		}
	}
	
	/**
	 * Applies the order to this screen's playlist and to the player's, saves it by enum name, and
	 * shows the note when one is given.
	 */
	private void setPlaylistMode(PlaylistOrder mode, String note) {
		if (playlist != null) {
			playlist.setOrder(mode);
		}
		
		// Update the player too
		AudioService service = audioService;
		// This local variable hides the field, so the second setOrder below targets the player's
		// playlist, not this screen's.
		Playlist playlist = null;
		if (service != null) {
			playlist = service.getPlaylist();
		}
		
		if (playlist != null) {
			playlist.setOrder(mode);
		}
		
		// Save it in shared preferences
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev258918.app241386.AudioActivity", Context.MODE_PRIVATE);
		// Saved in the shared AudioActivity preferences, where getPlaylistMode looks first.
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		// Menu callers pass null, so only the shuffle button produces a toast.
		if (note != null && note.length() > 0) {
			// Show the indicator
			showToast(note);
		}
	}

	private void setRepeatMode(RepeatMode mode, String note) {
		// Assign the option to the Audio Service
		AudioService service = audioService;
		// The mode is set on the service, on this screen's playlist and in preferences; each step
		// is skipped independently when its target is missing.
		if (service != null) {
			service.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev258918.app241386.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (note != null && note.length() > 0) {
			// Show the indicator
			showToast(note);
		}
	}
	
	/**
	 * One Toast is reused, so quick successive notes replace its text rather than queueing several
	 * toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
		
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		boolean enabled = false;
		// Pause is shown only when the player is playing and holds this playlist; in all other
		// cases play is shown and pause hidden.
		if (playing && isServicePlayingPlaylist()) {
			enabled = true;
		}
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(enabled ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
		}
	}

	private static boolean isTrackCachedPlaceholder() {
		return false;
	}

	// Checks whether the cache holds a file for the given location
	private boolean isTrackCached(String location) {
		// Returns false without touching storage when the cache service is unbound or the location
		// is null or empty.
		return audioCacheService != null && location != null && location.length() > 0
				&& new File(audioCacheService.getCacheFilePath(location)).exists();
	}

	/**
	 * The time view is looked up once and cached; setting text does nothing while the layout has
	 * no such view.
	 */
	private void setCurrentTime(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display label for the toast messages in setAsSound.
	 */
	private String getSoundTypeLabel(int soundType) {
		String label;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
			
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
			
		default:
			// Any value other than these three sound types is rejected with an exception.
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		
		return label;
	}
	
	/**
	 * The text is stored in statusText before the view is touched, so it survives recreation even
	 * when no title view exists.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	final RepeatMode getRepeatMode() {
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev258918.app241386.AudioActivity", Context.MODE_PRIVATE);
		// The saved value is an enum name and defaults to OFF; RepeatMode.valueOf throws
		// IllegalArgumentException for a stored string that matches no constant.
		return RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	final PlaylistOrder getPlaylistMode() {
		// The saved mode, else the playlist's or the player's
		String savedMode = getSharedPreferences("com.mivorio.dev258918.app241386.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
		// A saved name wins; only when none is saved does the order come from this playlist, then
		// the player, then SEQUENTIAL. An unknown saved name makes valueOf throw.
		PlaylistOrder orderState = (savedMode != null) ? PlaylistOrder.valueOf(savedMode) : null;
		
		if (orderState == null) {
			if (playlist != null) {
				orderState = playlist.getOrder();
			}
			else if (audioService != null) {
				orderState = audioService.getOrder();
			}
			else {
				orderState = PlaylistOrder.SEQUENTIAL;
			}
		}

		return orderState;
	}

	/**
	 * Builds the text/plain share intent for the options menu from the player's now-playing text,
	 * else the playlist's current track, else the app label.
	 */
	private Intent createShareIntent() {
		StringBuilder builder = new StringBuilder();
		
		if (audioService != null && audioService.hasCurrentTrack()) {
			String nowPlaying = audioService.getNowPlayingText();
			// The no_track placeholder is never shared as a title.
			if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
				builder.append(getString(R.string.listening_to, nowPlaying));
			}
			AudioItem nowPlayingItem = audioService.getCurrentItem();
			// The location is appended after a space when the item asks for it, even when no
			// now-playing text was written.
			if (nowPlayingItem != null && nowPlayingItem.showsLocation()) {
				if (builder.length() > 0) {
					builder.append(" ");
				}
				builder.append(nowPlayingItem.getLocation());
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			// Describe the playlist's current track
			builder.append(buildTrackLabel(playlist.getCurrentItem()));
		}
		
		// If there is no text message to send then we'll announce the
		// application name.
		if (builder.length() == 0) {
			// Used when neither the player nor the playlist produced any text.
			builder.append(getString(R.string.listening_to, ActionBarUtils.getAppLabel(this, themeColor)));
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());

		return shareIntent;
	}

	/**
	 * If the menu item is not there yet, the request is recorded in startProgressWhenReady and
	 * started by onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Always clears the pending flag, so a spinner asked for before the menu existed will not
	 * appear later.
	 */
	final void hideRefreshProgress() {
		// Change the item back to the refresh graphic
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Does nothing until timeCurrentView has been looked up, which setCurrentTime or another view
	 * lookup must do first.
	 */
	private void startPositionTicker() {
		if (positionTicker != null && timeCurrentView != null) {
			positionTicker.start();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void pausePositionTicker() {
		if (positionTicker != null) {
			positionTicker.pause();
		}
	}

	/**
	 * Moves the seek bar to 0 and the time text to "0:00", looking the seek bar up if it was
	 * cleared by onStop.
	 */
	private void resetPosition() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Brings the controls in line with the player, but only when the player holds this playlist;
	 * otherwise nothing is changed.
	 */
	final void updatePlaybackUi() {
		if (audioService != null && isServicePlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				// A position of -1 is shown as "0:00".
				int currentPosition = audioService.getPosition();

				// Display the current time
				if (currentPosition != -1) {
					// The position is formatted by TimeFormat; the same value is used for the seek
					// bar in the position broadcasts.
					setCurrentTime(TimeFormat.format(currentPosition));
				}
				else {
					setCurrentTime("0:00");
				}

				// Restart the timer if it is currently playing
				if (audioService.isPlaying() && timeCurrentView != null) {
					// A playing player gets positionRunnable posted one second ahead on the time
					// view.
					timeCurrentView.postDelayed(positionRunnable, 1000L);
				}
			}
			else {
				setCurrentTime("0:00");
			}

			// Always update the play/pause buttons
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Asks the manager to write this playlist to the JSON file; the playlist is passed through the
	 * manager's static field.
	 */
	final void savePlaylist() {
		Intent serviceIntent = new Intent("com.mivorio.dev258918.app241386.Radio73219.PlaylistManager.action.SAVE", null, this, Radio73219_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev258918.app241386.PlaylistManager.extra.FILENAME", "Radio73219_playlist.json");
		
		// Pass in the playlist to save
		Radio73219_PlaylistManager.setCurrentPlaylist(playlist);
		// The static playlist must be set before the SAVE intent is started.
		startService(serviceIntent);
	}

	/**
	 * Updates the screen from the player's broadcasts; every broadcast is ignored unless the
	 * player holds this screen's playlist.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		final Radio73219 radio;
		
		public AudioServiceReceiver(Radio73219 targetRadio) {
			radio = targetRadio;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Handle the broadcast messages
			String action = intent.getAction();
			if (radio.isServicePlayingPlaylist()) {
				if ("com.mivorio.dev258918.app241386.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev258918.app241386.extra.STATE");
					// The STATE extra must name a PlayerState constant; valueOf throws if it is
					// null or unknown.
					switch (PlayerState.valueOf(state)) {
					// Preparing treats playback as started: title from the player, pause shown,
					// ticker started, position back to zero.
					case Preparing:
						if (radio.audioService != null) {
							// Update the text
							radio.setTrackTitle(radio.audioService.getNowPlayingText());
						}
						radio.updatePlayPauseButtons(true);
						radio.startPositionTicker();
						if (radio.seekBar != null) {
							radio.seekBar.setProgress(0);
						}
						radio.setCurrentTime("0:00");
						break;
						
					// Stopping clears the title unless it already shows the no_track text.
					case Stopped:
						radio.resetPosition();
						radio.updatePlayPauseButtons(false);
						radio.pausePositionTicker();
						
						// A null statusText also leaves the title unchanged.
						if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track))) {
							// Clear
							radio.setTrackTitle("");
						}
						break;
						
					// Playing refreshes the whole control area before forcing the pause button and
					// restarting the ticker.
					case Playing:
						radio.updatePlaybackUi();
						radio.updatePlayPauseButtons(true);
						radio.startPositionTicker();
						break;
						
					case Paused:
						radio.updatePlayPauseButtons(false);
						radio.pausePositionTicker();
						break;
						
					default:
						break;
					}
					
					// Update the list adapter if the state changes
					BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
					// Redrawn on every state change so the rows can show the new player state.
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev258918.app241386.broadcast.POSITION_CHANGED".equals(action)) {
					if (radio.seekBar != null) {
						// Set the position
						int seekPosition = intent.getIntExtra("com.mivorio.dev258918.app241386.extra.SEEK_POSITION", 0);
						// The seek position, 0 when missing, drives both the seek bar and the time
						// text.
						radio.seekBar.setProgress(seekPosition);
						radio.setCurrentTime(TimeFormat.format(seekPosition));
					}
					else {
						// Update just the timer
						int seekPosition = intent.getIntExtra("com.mivorio.dev258918.app241386.extra.SEEK_POSITION", 0);
						radio.setCurrentTime(TimeFormat.format(seekPosition));
					}
				}
				else if ("com.mivorio.dev258918.app241386.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev258918.app241386.extra.NOW_PLAYING_TEXT");
					
					// An empty text becomes no_track; once the player has stopped, any other text
					// is replaced by an empty title unless the title already shows no_track.
					if (text == null || text.length() == 0) {
						text = radio.getString(R.string.no_track);
					}
					else if (radio.audioService != null && radio.audioService.getState() == PlayerState.Stopped) {
						// Clear the text once playback has stopped
						if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track))) {
							text = "";
						}
					}
					
					radio.setTrackTitle(text);
				}
				else if ("com.mivorio.dev258918.app241386.broadcast.TRACK_CHANGED".equals(action)) {
					// Track changes need no update here
				}
				else if ("com.mivorio.dev258918.app241386.broadcast.ERROR".equals(action)) {
					// An error message replaces the title; a missing message leaves it unchanged.
					String errorMessage = intent.getStringExtra("com.mivorio.dev258918.app241386.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						radio.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}
	
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio73219 radio;

		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache broadcasts need no update here
		}
	}
	
	/**
	 * Applies the playlist manager's results: a loaded or expanded playlist replaces this
	 * screen's, a missing one starts an expansion, and an expansion error stops the spinner.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
		final Radio73219 radio;
		
		public PlaylistManagerReceiver(Radio73219 targetRadio) {
			// Keep reference to the outer activity
			radio = targetRadio;
		}

		@Override
		public void onReceive(Context context, final Intent intent) {
			// Handle the broadcast messages
			final String action = intent.getAction();
			if ("com.mivorio.dev258918.app241386.Radio73219.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Sync the player if it uses this playlist or none
				boolean sync = (radio.audioService != null && (radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().isSamePlaylist(radio.playlist))); 
				
				// The sync flag above compares the player's playlist with the screen's old one, so
				// it must be computed before radio.playlist is replaced below.
				RepeatMode repeatMode = radio.getRepeatMode();
				PlaylistOrder orderState = radio.getPlaylistMode();
				Playlist newPlaylist = Radio73219_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null) {
					// The incoming playlist takes the repeat and order modes read from
					// preferences, overriding whatever it was saved with.
					radio.playlist = newPlaylist;
					
					// Set the current playlist properties
					radio.playlist.setRepeatMode(repeatMode);
					radio.playlist.setOrder(orderState);
					
					// The player gets the new playlist with its current track matched first, and
					// only then is the list refreshed.
					radio.syncServicePlaylist(radio.playlist);
					// A first load on a fresh start can begin playback from here through
					// refreshList's autoplay check.
					radio.refreshList(radio.getListView());
					
					// Immediately save to the same location
					radio.savePlaylist();
	
					// When the player used this playlist or none, the new list is set and applied
					// again, keeping the player on it even if the sync step returned early.
					if (sync) {
						// Set the playlist without stopping it
						radio.audioService.setPlaylist(radio.playlist);
						radio.audioService.applyPlaylist();
					}
					
					radio.updatePlaybackUi();
					
					// A paused player must not have its ticker running after updatePlaybackUi.
					if (radio.audioService != null && radio.isServicePlayingPlaylist()) {
						if (radio.audioService.getState() == PlayerState.Paused) {
							radio.pausePositionTicker();
						}
					}
				}
			}
			else if ("com.mivorio.dev258918.app241386.Radio73219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Try expanding the existing playlist
				radio.expandPlaylist();
			}
			else if ("com.mivorio.dev258918.app241386.Radio73219.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Sync the player if it uses this playlist or none
				boolean sync = (radio.audioService != null && (radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().isSamePlaylist(radio.playlist))); 
				
				RepeatMode repeatMode = radio.getRepeatMode();
				PlaylistOrder orderState = radio.getPlaylistMode();
				Playlist newPlaylist = Radio73219_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null) {
					// Same handling as a load, without saving: the EXPAND request already asked
					// the manager to save afterwards.
					radio.playlist = newPlaylist;
					
					// Set the current playlist properties
					radio.playlist.setRepeatMode(repeatMode);
					radio.playlist.setOrder(orderState);
					
					radio.syncServicePlaylist(radio.playlist);
					radio.refreshList(radio.getListView());
	
					if (sync) {
						// Set the playlist without stopping it
						radio.audioService.setPlaylist(radio.playlist);
						radio.audioService.applyPlaylist();
					}
				}
				// The spinner is hidden even when the manager returned no playlist.
				radio.hideRefreshProgress();
			}
			else if ("com.mivorio.dev258918.app241386.Radio73219.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do after saving
			}
			else if ("com.mivorio.dev258918.app241386.Radio73219.PlaylistManager.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev258918.app241386.PlaylistManager.extra.STATUS");
				if (error != null) {
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// changes the screen.
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					
					switch (status) {
					case ERROR_EXPANDING:
						radio.hideRefreshProgress();
						break;
						
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Receives the SetRingtoneService result broadcasts registered in onStart; both actions are
	 * accepted without changing the screen.
	 */
	public static class SetRingtoneReceiver extends BroadcastReceiver {
		final Radio73219 radio;
		
		public SetRingtoneReceiver(Radio73219 targetRadio) {
			// Keep reference to the outer activity
			radio = targetRadio;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev258918.app241386.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to update once the ringtone is set
			}
			else if ("com.mivorio.dev258918.app241386.SetRingtoneService.ERROR".equals(action)) {
				// Errors need no update here
			}
		}
	}
}
