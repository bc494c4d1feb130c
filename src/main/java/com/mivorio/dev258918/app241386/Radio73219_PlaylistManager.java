/*
 * Runs playlist work on a background worker thread: loading a saved playlist file, expanding the
 * current playlist from resource string arrays, saving it, and cancelling. Intents queue through
 * onHandleIntent one at a time; results go out as broadcasts and the resulting playlist is kept in
 * a static field that later EXPAND and SAVE requests read, so a playlist must be loaded or set
 * before expanding or saving. Every status change is written to shared preferences so the static
 * query helpers can see progress from any context. CANCEL is acted on in onStartCommand, on the
 * main thread, while the worker may still be busy.
 */
package com.mivorio.dev258918.app241386;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio73219_PlaylistManager extends IntentService {

    /**
     * Action names matched in onHandleIntent and onStartCommand; an intent with any other action
     * is ignored.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev258918.app241386.Radio73219.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev258918.app241386.Radio73219.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev258918.app241386.Radio73219.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev258918.app241386.Radio73219.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent with CATEGORY_DEFAULT, so receivers must register for these exact
     * strings.
     */
    private static final String PLAYLIST_LOADED = "com.mivorio.dev258918.app241386.Radio73219.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev258918.app241386.Radio73219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "com.mivorio.dev258918.app241386.Radio73219.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "com.mivorio.dev258918.app241386.Radio73219.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR = "com.mivorio.dev258918.app241386.Radio73219.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys carry a different prefix from the action strings, so senders must use these
     * constants rather than build the keys themselves.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev258918.app241386.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev258918.app241386.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev258918.app241386.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev258918.app241386.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev258918.app241386.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_EXPAND_EXTRA_FILES_RES_ID = "com.mivorio.dev258918.app241386.PlaylistManager.extra.FILES_RES_ID";
    private static final String ACTION_EXPAND_EXTRA_TITLES_RES_ID = "com.mivorio.dev258918.app241386.PlaylistManager.extra.TITLES_RES_ID";
    private static final String ACTION_EXPAND_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev258918.app241386.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String ACTION_EXPAND_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev258918.app241386.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Preferences file holding only the persisted status name, written by setStatus and read by
     * readStatus.
     */
    private static final String SHARED_PREF_NAME = "com.mivorio.dev258918.app241386.Radio73219.PlaylistManager";
    private static final String SHARED_PREF_STATUS_ELEMENT = "STATUS";

    /**
     * LOAD uses one day when no max age extra is given, so a file written 25 hours earlier is
     * reported STALE.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND replace it, while EXPAND
     * and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /*
     * Service status, also persisted to shared preferences
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these fields
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and never reset inside this instance.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Creates an IntentService.
     */
    public Radio73219_PlaylistManager() {
        // The name is used for the worker thread.
        super("Radio73219_PlaylistManager");
    }

    /**
     * Load a playlist from the specified file
     *
     * @param filename   source of the playlist
     * @param maxAgeMillis the max permissible age of the saved playlist file in millisecs
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stays null unless the file loads, was not cancelled, did not fail and is young enough; a
        // cancelled or failed load leaves the status unchanged.
        Playlist playlist = null;
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before loading, so the time spent reading the file is not counted toward
                // its age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.timestamp;
                    // A max age of zero or less turns the age check off. A negative age, meaning
                    // the timestamp is later than now, counts as stale. With the default of
                    // 86,400,000 ms, a file 90,000,000 ms old gives STALE and null.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // Caught before IOException because it is a subclass; reversing the order would
                // not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio73219_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Save the playlist to the specified file
     *
     * @param playlist the playlist to save
     * @param filename the filename to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // test preconditions
        if (playlist == null || filename == null || "".equals(filename)) {
            // A null playlist or a null or empty filename gives ERROR_SAVING and an error
            // broadcast carrying the filename, which may be null.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING makes onDestroy leave the running save alone.
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new PlaylistFile(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.save(this, filename);
                // SAVED is stored before the broadcast, so a receiver that reads the status sees
                // the final state.
                setStatus(PlaylistStatus.SAVED);

                // broadcast that we've saved the playlist
                Intent localIntent = new Intent();
                localIntent.setAction(PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(localIntent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets service status and persists it as a flag
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so readStatus on another thread sees the new value once
        // this returns.
        SharedPreferences sharedPref = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_STATUS_ELEMENT, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error if things go wrong
     *
     * @param filename   to send back to the activity
     * @param playlistId to send back to the activity
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status current at call time, so every caller sets the failure status first.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(localIntent);
    }

    /**
     * Utility method to see if service is currently expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        // These helpers report the last persisted status, not whether the service is running at
        // the moment.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Utility method to see if service is currently loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Utility method to see if service is currently saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads status from persisted shared preferences
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains(SHARED_PREF_STATUS_ELEMENT)) {
                status = PlaylistStatus.valueOf(sharedPref.getString(SHARED_PREF_STATUS_ELEMENT, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // if we're currently loading or expanding the playlist, cancel
        if (status != PlaylistStatus.SAVING) {  // don't cancel save
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = PlaylistFileState.CANCELLED;
            }
        }
        // Expansion is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // we've been asked process a local playlist file
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so callers polling
                // isLoadingOrExpanding see it at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A missing or empty filename fails immediately, without creating a PlaylistFile.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // load playlist from the file
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // don't continue if we've been asked to shutdown
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else
                    // we got it from disk
                    {
                        if (playlist != null) {
                            // broadcast that we've loaded the playlist
                            Intent localIntent = new Intent();
                            localIntent.setAction(PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so a receiver can fetch it through
                            // getCurrentPlaylist as soon as it is notified.
                            setCurrentPlaylist(playlist);
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(localIntent);
                        }

                        // the playlist doesn't exist or is not usable
                        else {
                            // broadcast that we've not been able to load the playlist
                            Intent localIntent = new Intent();
                            localIntent.setAction(PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                            // LOADING when the file was cancelled or failed without throwing.
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(localIntent);
                        }
                    }
                }
            }
            // we've been asked process a remote playlist file
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on whatever playlist LOAD or setCurrentPlaylist left behind;
                // with none, the outer else reports ERROR_EXPANDING.
                Playlist original = getCurrentPlaylist();
                String playlistId = null;
                if (original != null) {
                    playlistId = original.getId();
                    // The four resource ids default to 0 when absent, and each is passed to
                    // getStringArray, so callers must supply all of them.
                    int filesResId = intent.getIntExtra(ACTION_EXPAND_EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(ACTION_EXPAND_EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(ACTION_EXPAND_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(ACTION_EXPAND_EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // see if we were asked to shutdown - if so, then don't start expansion
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.getId());
                    } else {

                        // build complete playlist in memory
                        Resources res = getResources();
                        if (res != null) {
                            // The chained assignment also stores the builder in the field, so
                            // onStartCommand and onDestroy can cancel it while build runs.
                            PlaylistBuilder playlistExpander =
                                    expander = new PlaylistBuilder(original.getId(), original.getTitle());
                            if (playlistExpander != null) {
                                // The four arrays are handed to addTracks as parallel lists, one
                                // entry per track.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypeResId);
                                playlist = playlistExpander.setDescription(original.getDescription())
                                        .setImageUrl(original.getImageUrl())
                                        .setAuthor(original.getAuthor())
                                        .setCategory(original.getCategory())
                                        .addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // if we've been cancelled while expanding then don't save
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {

                        // we managed to get a playlist
                        setStatus(PlaylistStatus.EXPANDED);
                        // broadcast that we've created a playlist
                        Intent localIntent = new Intent();
                        localIntent.setAction(PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the shared playlist before the broadcast, so receivers and a
                        // following SAVE see the expanded version.
                        setCurrentPlaylist(playlist);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                        sendBroadcast(localIntent);
                        // save the playlist
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast, so the status then moves on to
                            // SAVING and then SAVED or ERROR_SAVING, with its own broadcast.
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            // we've been asked to save the playlist
            else if (ACTION_SAVE.equals(action)) {
                // Set here as well so isSavingOrExpanding is true even when savePlaylist rejects
                // its arguments straight away.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            // we've been asked to cancel
            else if (ACTION_CANCEL.equals(action)) {
                // do nothing - cancel is processed in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so cancellation reaches a load or
        // expansion already under way on the worker.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = PlaylistFileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service once the queue is empty; the CANCEL intent still reaches
            // onHandleIntent, which ignores it.
            stopSelf();
        }
        // The super call queues every intent, CANCEL included, and returns the IntentService
        // default start mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
