/*
 * Saves a Playlist to a private app file, and loads it back, as a JSON object holding the save
 * time and the playlist with its items. save stamps the current time, serializes with toJson and
 * writes the bytes; load reads the whole file, parses it and rebuilds the playlist with
 * toPlaylist. Both drive the inherited task state, so a cancel from another thread stops a load
 * between reads and nothing is stored. getPlaylist shares its lock with PlaylistBuilder.build.
 */
package com.mivorio.dev258918.app241386;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A playlist saved as JSON in the app's files folder, with the time it was saved.
 */
public class PlaylistFile extends PlaylistLoadTask {
	// When the file was saved, in milliseconds since the epoch
	public long timestamp;
	/**
	 * The constructor sets this for a save, and a successful load replaces it. It stays null for a
	 * new PlaylistFile until a load finishes.
	 */
	private Playlist playlist;

	public PlaylistFile() {
	}

	public PlaylistFile(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Throws FileNotFoundException when there is no such file. A file that is not a saved playlist
	 * fails the load without throwing.
	 */
	public void load(Context context, String filename) throws IOException {
		setState(PlaylistFileState.RUNNING);
		FileInputStream in = context.openFileInput(filename);
		try {
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			// The file is read in 8 KB chunks. Reading stops early once the task is cancelled, and
			// then playlist and timestamp keep their old values.
			while ((count = in.read(buffer)) != -1 && isRunning()) {
				text.write(buffer, 0, count);
			}
			if (isRunning()) {
				// Text that is not JSON, or that lacks timestamp, playlist, currentIndex, order,
				// repeatMode, items, source or showsLocation, throws JSONException, which becomes
				// FAILED below.
				JSONObject json = new JSONObject(text.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				playlist = toPlaylist(json.getJSONObject("playlist"));
				setState(PlaylistFileState.DONE);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
			setState(PlaylistFileState.FAILED);
		}
		finally {
			// The stream is closed on every path, failures included.
			in.close();
		}
	}

	public void save(Context context, String filename) throws IOException {
		setState(PlaylistFileState.RUNNING);
		// The time is stamped before serializing, so it records when the save began.
		timestamp = System.currentTimeMillis();
		try {
			// The whole text is built before the file is opened, so a JSONException leaves any
			// existing file untouched.
			byte[] text = new JSONObject().put("timestamp", timestamp).put("playlist", toJson(playlist)).toString().getBytes("UTF-8");
			// MODE_PRIVATE replaces any earlier file of that name.
			FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(text);
			}
			finally {
				out.close();
			}
			setState(PlaylistFileState.DONE);
		}
		catch (JSONException e) {
			// The state is set to FAILED before the exception is rethrown, so callers see both.
			setState(PlaylistFileState.FAILED);
			throw new IOException(e);
		}
	}

	public Playlist getPlaylist(Context context) {
		synchronized (Playlist.class) {
			return playlist;
		}
	}

	// Null fields are left out
	private static JSONObject toJson(Playlist playlist) throws JSONException {
		// Items keep their order, so currentIndex still points at the same row after a reload.
		JSONArray items = new JSONArray();
		for (AudioItem item : playlist.items) {
			items.put(new JSONObject().put("title", item.getTitle()).put("heading", item.getHeading())
					.put("episode", item.getEpisode()).put("subtitle", item.getSubtitle())
					.put("description", item.getDescription()).put("location", item.getLocation())
					.put("source", item.getSource().name()).put("showsLocation", item.showsLocation()));
		}
		// order and repeatMode are dereferenced here, so both must be set. refreshPolicy may be
		// null, and is then absent from the JSON.
		return new JSONObject().put("id", playlist.id).put("title", playlist.title)
				.put("description", playlist.description).put("imageUrl", playlist.imageUrl)
				.put("author", playlist.author).put("category", playlist.category).put("owner", playlist.owner)
				.put("refreshPolicy", (playlist.refreshPolicy != null) ? playlist.refreshPolicy.name() : null)
				.put("currentIndex", playlist.currentIndex).put("order", playlist.order.name())
				.put("repeatMode", playlist.repeatMode.name()).put("items", items);
	}

	private static Playlist toPlaylist(JSONObject json) throws JSONException {
		Playlist playlist = new Playlist();
		// optString with a null fallback returns null for any key that toJson left out, so null
		// fields survive the round trip.
		playlist.id = json.optString("id", null);
		playlist.title = json.optString("title", null);
		playlist.description = json.optString("description", null);
		playlist.imageUrl = json.optString("imageUrl", null);
		playlist.author = json.optString("author", null);
		playlist.category = json.optString("category", null);
		playlist.owner = json.optString("owner", null);
		// The key is present only when the policy was non-null at save time.
		if (json.has("refreshPolicy")) {
			playlist.refreshPolicy = PlaylistRefreshPolicy.valueOf(json.getString("refreshPolicy"));
		}
		// These three fields are required, and a missing one fails the load.
		playlist.currentIndex = json.getInt("currentIndex");
		playlist.order = PlaylistOrder.valueOf(json.getString("order"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		JSONArray items = json.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			playlist.items.add(new AudioItem(item.optString("title", null), item.optString("heading", null),
					item.optString("episode", null), item.optString("subtitle", null),
					item.optString("description", null), item.optString("location", null),
					PlaybackSource.valueOf(item.getString("source")), item.getBoolean("showsLocation")));
		}
		return playlist;
	}
}
