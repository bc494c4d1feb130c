/*
 * Assembles a Playlist from parallel string arrays of files, titles, descriptions and types. Each
 * PLS entry is expanded by downloading it and adding one live stream row for every file it lists.
 * The setters fill the playlist's metadata fluently. addTracks moves the inherited task state from
 * RUNNING to DONE, or to FAILED on a fetch error, and checks that state between entries so a
 * cancel from another thread stops it. build hands out the playlist only when the task was neither
 * cancelled nor failed, under the same class lock that PlaylistFile.getPlaylist takes.
 */
package com.mivorio.dev258918.app241386;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Builds a playlist from the app's track arrays. A PLS entry is fetched over HTTP and replaced by
 * its streams, so addTracks may block: the manager runs it on its worker thread.
 */
public class PlaylistBuilder extends PlaylistLoadTask {
	/**
	 * Every setter and add call fills this object in place, and build returns this same instance,
	 * so later changes through the builder show in a playlist already returned.
	 */
	private final Playlist playlist = new Playlist();

	// A playlist of this app, titled with its name
	public PlaylistBuilder(Context context) {
		// The id is left null here and stays null unless setId is called.
		this(null, context.getString(R.string.app_name));
	}

	public PlaylistBuilder(String id, String title) {
		playlist.id = id;
		playlist.title = title;
	}

	public PlaylistBuilder setId(String id) {
		playlist.id = id;
		return this;
	}

	public PlaylistBuilder setDescription(String description) {
		playlist.description = description;
		return this;
	}

	public PlaylistBuilder setImageUrl(String imageUrl) {
		playlist.imageUrl = imageUrl;
		return this;
	}

	public PlaylistBuilder setAuthor(String author) {
		playlist.author = author;
		return this;
	}

	public PlaylistBuilder setCategory(String category) {
		playlist.category = category;
		return this;
	}

	public PlaylistBuilder setOwner(String owner) {
		playlist.owner = owner;
		return this;
	}

	public PlaylistBuilder setRefreshPolicy(PlaylistRefreshPolicy refreshPolicy) {
		playlist.refreshPolicy = refreshPolicy;
		return this;
	}

	public PlaylistBuilder setOrder(PlaylistOrder order) {
		playlist.order = order;
		return this;
	}

	public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
		playlist.repeatMode = repeatMode;
		return this;
	}

	/**
	 * All four arrays are read from resources and passed to addTracks, so each resource must hold
	 * at least as many entries as the files array.
	 */
	public PlaylistBuilder setTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
		Resources res = context.getResources();
		return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes), res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
	}

	/**
	 * Adds one row an entry of the parallel arrays. A type is a PlaybackSource name, or PLS for a
	 * PLS file, which is fetched and gives one live stream a file entry. A failed fetch fails the
	 * whole build.
	 */
	public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		// RUNNING makes the isRunning checks below true. On a cancelled task setState does
		// nothing, so the loop never starts.
		setState(PlaylistFileState.RUNNING);
		// isRunning is read on each pass, so a cancel or a failed fetch ends the loop before the
		// next entry; rows added before that stay in the playlist.
		for (int i = 0; i < files.length && isRunning(); i++) {
			if (Playlist.TYPE_PLS.equals(types[i])) {
				try {
					addPlsTracks(files[i], titles[i], descriptions[i]);
				}
				catch (IOException e) {
					e.printStackTrace();
					// FAILED also stops the loop and makes build return null. For example, a bad
					// fetch on the second of three entries leaves the third unread.
					setState(PlaylistFileState.FAILED);
				}
			}
			else {
				// PlaybackSource.valueOf throws IllegalArgumentException for a type that names no
				// constant, and nothing here catches it.
				playlist.items.add(new AudioItem(titles[i], null, null, null, descriptions[i], files[i], PlaybackSource.valueOf(types[i]), false));
			}
		}
		// Only a run that was neither cancelled nor failed reaches DONE.
		if (isRunning()) {
			setState(PlaylistFileState.DONE);
		}
		return this;
	}

	// Null when the build was cancelled or a fetch failed
	public Playlist build() {
		// This lock is shared with PlaylistFile.getPlaylist. A builder that never ran addTracks is
		// still PENDING, so build returns its playlist with no items.
		synchronized (Playlist.class) {
			return (isCancelled() || hasFailed()) ? null : playlist;
		}
	}

	// The streams are headed by the entry's own title
	private void addPlsTracks(String url, String heading, String description) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Any status other than 200 becomes an IOException, which addTracks treats as a failed
			// build.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			}
			// The body is decoded as UTF-8, whatever charset the server declares.
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			for (String[] entry : parsePls(reader)) {
				// With a TitleN line, the stream keeps its own title and the entry's title becomes
				// its heading. For example, heading X with Title1=A gives title A under heading X.
				if (entry[1] != null) {
					playlist.items.add(new AudioItem(entry[1], heading, null, null, description, entry[0], PlaybackSource.LIVE_STREAM, false));
				}
				else {
					// Without a TitleN line, the entry's own title names the stream and no heading
					// is set.
					playlist.items.add(new AudioItem(heading, null, null, null, description, entry[0], PlaybackSource.LIVE_STREAM, false));
				}
			}
		}
		finally {
			// The connection is disconnected on every path, including a bad status and a read
			// error.
			connection.disconnect();
		}
	}

	/**
	 * The entries of a PLS file as {file, title}, in the order of their numbers. For example
	 * "File2=http://a/b" and "Title2=B" give {"http://a/b", "B"}; an entry without a FileN line is
	 * left out, one without a TitleN line has a null title.
	 */
	static List<String[]> parsePls(BufferedReader reader) throws IOException {
		// Entries are keyed by their number, so they come out in numeric order: File10 follows
		// File2 whatever their order in the file.
		TreeMap<Integer, String[]> entries = new TreeMap<Integer, String[]>();
		String line;
		while ((line = reader.readLine()) != null) {
			int equals = line.indexOf('=');
			// Keys are compared case-insensitively. A line with no '=', or one that starts with
			// it, gets an empty key and is skipped.
			String key = (equals > 0) ? line.substring(0, equals).trim().toLowerCase(Locale.US) : "";
			int field = key.startsWith("file") ? 0 : (key.startsWith("title") ? 1 : -1);
			if (field != -1) {
				try {
					// The digits follow the four letters of file or the five of title, so file12
					// gives 12. Keys such as filename fail to parse, and NumberOfEntries matches
					// neither prefix, so both are ignored.
					int number = Integer.parseInt(key.substring(field == 0 ? 4 : 5));
					String[] entry = entries.get(number);
					if (entry == null) {
						entry = new String[2];
						entries.put(number, entry);
					}
					// A later line with the same key and number replaces the earlier value.
					entry[field] = line.substring(equals + 1).trim();
				}
				catch (NumberFormatException e) {
					// Not a numbered entry
				}
			}
		}
		List<String[]> result = new ArrayList<String[]>();
		for (String[] entry : entries.values()) {
			// An entry with only a TitleN line has no stream and is dropped.
			if (entry[0] != null) {
				result.add(entry);
			}
		}
		return result;
	}
}
