/*
 * Fetches a live stream's station details in the background. It opens the URL, copies three icy
 * headers into a bundle and, when the server announces a metadata interval, reads one metadata
 * block to find the current title. Errors are logged and whatever was gathered is still returned,
 * so the callback always gets a bundle.
 */
package com.mivorio.dev258918.app241386;

import android.os.Bundle;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's Shoutcast or Icecast server for the station's name, genre and description
 * (its icy-* headers) and, when the server puts metadata into the stream, the title playing now.
 */
final class RemoteInfoTask extends InfoFetchTask<String> {
	static final String NAME = "icy-name";
	static final String GENRE = "icy-genre";
	static final String DESCRIPTION = "icy-description";
	static final String STREAM_TITLE = "StreamTitle";

	RemoteInfoTask(TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	protected Bundle doInBackground(String... urls) {
		Bundle info = new Bundle();
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			// Each timeout is 15 seconds, so an unresponsive server fails into the catch below
			// instead of hanging the fetch.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// The request property must be set before the first header read, because reading
			// headers opens the connection.
			connection.setRequestProperty("Icy-MetaData", "1");
			for (String header : new String[] { NAME, GENRE, DESCRIPTION }) {
				// A header the server does not send is stored as null.
				info.putString(header, connection.getHeaderField(header));
			}
			// The number of audio bytes before each metadata block
			int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
			// With no interval the audio body is never read. A cancel also skips the read.
			if (metaInt > 0 && !isCancelled()) {
				info.putString(STREAM_TITLE, readStreamTitle(connection.getInputStream(), metaInt));
			}
		}
		catch (IOException e) {
			// The exception is only logged, and the bundle keeps any headers already copied.
			e.printStackTrace();
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return info;
	}

	/**
	 * Skips metaInt bytes of audio and reads the metadata block after them: a length byte that
	 * counts 16-byte units, then text such as "StreamTitle='Artist - Song';" padded with zeros.
	 * Null when the block names no title.
	 */
	static String readStreamTitle(InputStream in, int metaInt) throws IOException {
		DataInputStream data = new DataInputStream(in);
		// readFully throws EOFException when the stream ends before the requested count.
		data.readFully(new byte[metaInt]);
		// A length byte of 3 gives a 48-byte block. A byte of 0 gives an empty block, and the
		// title is then null.
		byte[] block = new byte[data.readUnsignedByte() * 16];
		data.readFully(block);
		String metadata = new String(block, "UTF-8");
		int start = metadata.indexOf(STREAM_TITLE + "='");
		int end = (start != -1) ? metadata.indexOf("';", start) : -1;
		// The offset skips the key and its =' to reach the text, so StreamTitle='A - B'; yields A
		// - B.
		return (end != -1) ? metadata.substring(start + STREAM_TITLE.length() + 2, end) : null;
	}
}
