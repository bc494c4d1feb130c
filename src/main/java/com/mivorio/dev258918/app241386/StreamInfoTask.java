/*
 * Runs readMetadata on the first URL in the background and passes its bundle on.
 */
package com.mivorio.dev258918.app241386;

import android.os.Bundle;

/**
 * Reads the tags of an on-demand stream, given its URL
 */
final class StreamInfoTask extends InfoFetchTask<String> {
	StreamInfoTask(TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	protected Bundle doInBackground(String... urls) {
		return readMetadata(urls[0]);
	}
}
