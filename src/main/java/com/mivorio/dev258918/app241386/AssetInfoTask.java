/*
 * Background task that reads an asset's tags through readMetadata and closes the descriptor
 * afterwards.
 */
package com.mivorio.dev258918.app241386;

import android.content.res.AssetFileDescriptor;
import android.os.Bundle;

import java.io.IOException;

/**
 * Reads the tags of an asset, given its open file, which it closes
 */
final class AssetInfoTask extends InfoFetchTask<AssetFileDescriptor> {
	AssetInfoTask(TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	protected Bundle doInBackground(AssetFileDescriptor... files) {
		try {
			// Only the first descriptor is read, and the finally block closes it whether reading
			// succeeded or not; a failed close is only logged.
			return readMetadata(files[0]);
		}
		finally {
			try {
				files[0].close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
