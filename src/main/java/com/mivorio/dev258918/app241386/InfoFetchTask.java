/*
 * Base of the track info tasks: a subclass reads tags in doInBackground, for example through
 * readMetadata, and onPostExecute hands the resulting Bundle to the callback on the main thread.
 */
package com.mivorio.dev258918.app241386;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;

/**
 * Fetches track info off the main thread and hands it to its callback on the main thread, unless
 * it was cancelled. A fetch that fails gives an empty Bundle, so the callback falls back to the
 * item's own details.
 */
abstract class InfoFetchTask<P> extends AsyncTask<P, Void, Bundle> implements TrackInfoTask {
	private final TrackInfoCallback callback;

	InfoFetchTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(Bundle info) {
		// Runs only for a task that was not cancelled, because AsyncTask calls onCancelled
		// instead.
		callback.onTrackInfo(info);
	}

	// The title, artist, album and year tags of a URL or an AssetFileDescriptor
	static Bundle readMetadata(Object source) {
		Bundle info = new Bundle();
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (source instanceof AssetFileDescriptor) {
				AssetFileDescriptor afd = (AssetFileDescriptor) source;
				retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			}
			else {
				// Any source that is not a descriptor is cast to a String URL; a source of another
				// type fails the cast, and the catch below turns that into an empty Bundle.
				retriever.setDataSource((String) source, new HashMap<String, String>());
			}
			// A tag the file lacks is stored as a null string, so its key is present with a null
			// value.
			info.putString(TrackInfoCallback.TITLE, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
			info.putString(TrackInfoCallback.ARTIST, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
			info.putString(TrackInfoCallback.ALBUM, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
			info.putString(TrackInfoCallback.YEAR, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
		}
		catch (RuntimeException e) {
			// The source could not be read
			e.printStackTrace();
		}
		finally {
			try {
				retriever.release();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		return info;
	}
}
