/*
 * Keeps downloaded copies of on-demand streams in the cache directory's audio folder, each file
 * named by its URI's hash. Every download runs on one worker thread in the order asked. A state
 * per URI, kept in a concurrent map, is both what callers read and the switch that stops a
 * download, because fetch checks it before writing each buffer. A finished file can go straight to
 * AudioService as a play intent. onDestroy shuts the worker down at once and drops jobs still
 * queued.
 */
package com.mivorio.dev258918.app241386;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads on-demand streams into cache files, one at a time on a worker thread, and deletes
 * them. Started with the DOWNLOAD and DELETE actions, or bound.
 */
public class AudioCacheService extends Service {
	/**
	 * Per-URI states: none, in progress, or a whole file in the cache.
	 */
	static final int CACHE_NONE = 0;
	static final int CACHE_DOWNLOADING = 1;
	static final int CACHE_DONE = 2;
	private static final String ACTION_DOWNLOAD = "com.mivorio.dev258918.app241386.AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE = "com.mivorio.dev258918.app241386.AudioCache.action.DELETE";
	private static final String EXTRA = "com.mivorio.dev258918.app241386.extra.";

	private final IBinder binder = new AudioCacheBinder();
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	// By URI; a download goes on only while its state is CACHE_DOWNLOADING
	private final Map<String, Integer> cacheStates = new ConcurrentHashMap<String, Integer>();

	public class AudioCacheBinder extends Binder {
		AudioCacheService getService() {
			return AudioCacheService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// FROM_URI names the stream for both actions; an intent with neither action is ignored.
		String uri = intent.getStringExtra(EXTRA + "FROM_URI");
		if (ACTION_DOWNLOAD.equals(intent.getAction())) {
			download(uri, false, intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		}
		else if (ACTION_DELETE.equals(intent.getAction())) {
			delete(uri);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		executor.shutdownNow();
		super.onDestroy();
	}

	/**
	 * A file already cached is fetched again only with overwrite. With autoplay the finished file
	 * goes to AudioService's play action.
	 */
	void download(final String uri, final boolean overwrite, final boolean autoplay) {
		// The state is set before the job is queued, so it reads as downloading even while the job
		// waits behind earlier ones.
		setCacheState(uri, CACHE_DOWNLOADING);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				File file = new File(getCacheFilePath(uri));
				try {
					// An existing file counts as done without fetching; a cancelled fetch returns
					// here and leaves the state that the canceller set.
					if ((overwrite || !file.exists()) && !fetch(uri, file)) {
						return;
					}
					setCacheState(uri, CACHE_DONE);
					if (autoplay) {
						startService(new Intent(AudioService.ACTION_PLAY, Uri.fromFile(file), AudioCacheService.this, AudioService.class));
					}
				}
				catch (IOException e) {
					e.printStackTrace();
					// A failed download goes back to none, so it is no longer shown as in
					// progress.
					setCacheState(uri, CACHE_NONE);
				}
			}
		});
	}

	void cancelDownload(String uri) {
		setCacheState(uri, CACHE_NONE);
	}

	void delete(String uri) {
		cancelDownload(uri);
		// Cancelling first makes a running fetch delete its partial file at its next buffer; this
		// line only removes the finished file.
		new File(getCacheFilePath(uri)).delete();
	}

	// Any state but CACHE_DOWNLOADING stops a running download of that key
	void setCacheState(String key, int state) {
		cacheStates.put(key, state);
	}

	String getCacheFilePath(String uri) {
		// The file name is the URI's hashCode in hex: for example, a hash of 255 gives the name
		// ff.
		return new File(new File(getCacheDir(), "audio"), Integer.toHexString(uri.hashCode())).getPath();
	}

	// Into a partial file first, so that a cache file is always whole; false when cancelled
	private boolean fetch(String uri, File file) throws IOException {
		File partial = new File(file.getPath() + ".part");
		file.getParentFile().mkdirs();
		InputStream in = new URL(uri).openStream();
		try {
			OutputStream out = new FileOutputStream(partial);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					// A cancel between buffers deletes the partial file and returns false, so no
					// finished file appears.
					if (cacheStates.get(uri) != CACHE_DOWNLOADING) {
						partial.delete();
						return false;
					}
					out.write(buffer, 0, count);
				}
			}
			finally {
				out.close();
			}
		}
		finally {
			in.close();
		}
		// Only the rename makes the file appear under its cache name, and its result is what
		// download sees.
		return partial.renameTo(file);
	}
}
