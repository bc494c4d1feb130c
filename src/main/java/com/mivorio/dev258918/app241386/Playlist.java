/*
 * A playlist's details and rows plus the play position. currentIndex is -1 until a row is chosen
 * and then moves through setCurrentIndex, movePrevious and moveNext, which follow the order and
 * the repeat mode. The builders fill in the package-private fields, and the player service writes
 * the player state that the adapter reads for the current row. Identity goes by id: isSamePlaylist
 * compares ids, and isIdentical also compares every row.
 */
package com.mivorio.dev258918.app241386;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A list of audio items with a current row, the order and repeat mode that decide which row plays
 * next, and the player's state for the rows to show. PlaylistBuilder and PlaylistFile fill in the
 * fields.
 */
public class Playlist {
	// The track type of an entry that is a PLS file, to be fetched and replaced by its streams
	static final String TYPE_PLS = "PLS";

	/**
	 * One generator, shared by all playlists, makes the shuffle picks.
	 */
	private static final Random random = new Random();

	String id;
	String title;
	String description;
	String imageUrl;
	String author;
	String category;
	String owner;
	PlaylistRefreshPolicy refreshPolicy;
	final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 means no row has been chosen; setCurrentIndex can only move it to a valid row, never back
	 * to -1.
	 */
	int currentIndex = -1;
	PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Volatile, so a state written on one thread is seen by a read on another.
	 */
	private volatile PlayerState playerState = PlayerState.Idle;

	/**
	 * True when an entry of the arrays is a PLS file, so the playlist has to be fetched before it
	 * can be shown.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		// Only indexes that both arrays have are checked, so the shorter array limits the scan.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TYPE_PLS.equals(types[i]) && !TextUtils.isEmpty(files[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Playlists are built on the manager's worker thread and handed to the main thread through a
	 * static field. PlaylistBuilder.build and PlaylistFile.getPlaylist hand them out under this
	 * lock, so taking it here makes all their fields visible before they are compared.
	 */
	public static void prepareSync() {
		synchronized (Playlist.class) {
			// Nothing more to do
		}
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getAuthor() {
		return author;
	}

	public String getCategory() {
		return category;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	// An index outside the playlist is ignored
	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isCurrentIndex(int index) {
		// -1 never counts as current, even while no row has been chosen.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	// Steps back one row; from the first row to the last one only when repeating all tracks
	public void movePrevious() {
		if (currentIndex > 0) {
			currentIndex--;
		}
		else if (!items.isEmpty()) {
			// This branch also covers -1, when no row has been chosen: it lands on row 0, or on
			// the last row when repeating all tracks.
			currentIndex = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
		}
	}

	/**
	 * Moves to the row that plays next and says whether there is one. When a track has ended,
	 * ONE_TRACK plays it again and OFF stops after the last row; SHUFFLE picks any other row.
	 */
	public boolean moveNext(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// ONE_TRACK replays only a track that ended; a manual next still moves on.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		int next;
		if (order == PlaylistOrder.SHUFFLE && items.size() > 1) {
			boolean hasCurrent = isValidIndex(currentIndex);
			// For example, five rows with row 2 current draw a number from 0 to 3, and a 2 or 3
			// becomes 3 or 4, so rows 0, 1, 3 and 4 are equally likely and the current row is
			// never picked again.
			next = random.nextInt(hasCurrent ? items.size() - 1 : items.size());
			if (hasCurrent && next >= currentIndex) {
				// Skip over the current row
				next++;
			}
		}
		else {
			next = currentIndex + 1;
			if (next >= items.size()) {
				// Only an ended track with repeat off stops at the end; a manual next, or any
				// other repeat mode, wraps to row 0.
				if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
					return false;
				}
				next = 0;
			}
		}
		currentIndex = next;
		return true;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.isSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfLocation(String location) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).getLocation(), location)) {
				return i;
			}
		}
		return -1;
	}

	// Two versions of one playlist share its id
	public boolean isSamePlaylist(Playlist other) {
		// Two playlists with null ids count as the same.
		return other != null && TextUtils.equals(id, other.id);
	}

	// The same playlist with the same items in the same order
	public boolean isIdentical(Playlist other) {
		if (other == this) {
			return true;
		}
		// Different ids or row counts rule out a match before any row is compared.
		if (!isSamePlaylist(other) || other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.isSame(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	// The key under which AudioCacheService keeps the row's download
	public String getCacheKey(int position) {
		AudioItem item = getItem(position);
		return (item != null) ? item.getLocation() : null;
	}

	// The id's part before the first '/', for example "Radio73219"
	public String getAssetFolder() {
		int slash = (id != null) ? id.indexOf('/') : -1;
		// A slash at index 0 also gives an empty folder, and so does an id without a slash or a
		// null id.
		return (slash > 0) ? id.substring(0, slash) : "";
	}

	public PlaylistOrder getOrder() {
		return order;
	}

	public void setOrder(PlaylistOrder order) {
		this.order = order;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public void setPlayerState(PlayerState playerState) {
		this.playerState = playerState;
	}
}
