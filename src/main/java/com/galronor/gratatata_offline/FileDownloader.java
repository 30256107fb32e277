/*
 * Downloads one HTTP resource per intent to a file on the IntentService worker thread, and reports
 * each stage as a local broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR.
 * onStartCommand runs on the main thread and marks a URI in the cancelled set as soon as a CANCEL
 * arrives. onHandleIntent checks that set before starting and after every read. Bytes go to a
 * .part file that is renamed onto TO_PATH only after the whole body is read.
 */
package com.galronor.gratatata_offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time on its worker thread, and reports
 * through local broadcasts. ACTION_CANCEL stops a queued or running download of FROM_URI.
 */
public class FileDownloader extends IntentService {
	/**
	 * Sent with FROM_URI naming the download to stop; it needs no TO_PATH.
	 */
	static final String ACTION_CANCEL = "com.galronor.gratatata_offline.FileDownloader.action.CANCEL";

	private static final String BROADCAST_PREFIX = "com.galronor.gratatata_offline.FileDownloader.broadcast.";
	private static final String EXTRA_PREFIX = "com.galronor.gratatata_offline.extra.";
	private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
	private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
	private static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";

	private static final long PROGRESS_INTERVAL_MILLISECS = 250;

	/**
	 * URIs to stop: added on the main thread in onStartCommand, read on the worker thread. The
	 * CANCEL intent itself is queued behind the download it stops, and clears the entry.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			if (uri != null) {
				cancelled.add(uri);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String uri = intent.getStringExtra(EXTRA_FROM_URI);
		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.remove(uri);
			return;
		}
		final String path = intent.getStringExtra(EXTRA_TO_PATH);
		if (uri == null || path == null) {
			broadcastError(intent, "Nothing to download");
			return;
		}
		// A CANCEL that came while this request waited in the queue is consumed here, so the
		// download never starts.
		if (cancelled.remove(uri)) {
			broadcast("CANCELLED", intent);
			return;
		}
		final File file = new File(path);
		// An existing target is reported as DOWNLOADED without any request, unless the OVERWRITE
		// extra is true.
		if (file.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
			broadcastDownloaded(intent);
			return;
		}
		broadcast("DOWNLOADING", intent);
		// Writing to a sibling .part file keeps a partial body from ever appearing under TO_PATH.
		final File part = new File(path + ".part");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			try {
				int code = connection.getResponseCode();
				// Integer division accepts the whole 2xx range: 206 / 100 is 2, while 304 / 100 is
				// 3 and counts as an error.
				if (code / 100 != 2) {
					broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
					return;
				}
				String type = connection.getContentType();
				List<String> unacceptable =
						intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
				// Only the media type is compared: "Text/HTML; charset=utf-8" becomes "text/html"
				// before the lookup, so the list must hold lowercase types.
				if (type != null && unacceptable != null
						&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
					broadcastError(intent, "Unacceptable content type " + type);
					return;
				}
				// This is -1 when the server sends no length; PROGRESS then carries a negative
				// total until the final broadcast.
				final long total = connection.getContentLengthLong();
				long done = 0;
				long lastProgress = 0;
				try (InputStream in = connection.getInputStream();
						OutputStream out = new FileOutputStream(part)) {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0; ) {
						// Checked after each read, so a cancel takes effect at the next read that
						// returns data.
						if (cancelled.remove(uri)) {
							out.close();
							part.delete();
							broadcast("CANCELLED", intent);
							return;
						}
						out.write(buffer, 0, n);
						done += n;
						long now = System.currentTimeMillis();
						// lastProgress starts at 0, so the first chunk always broadcasts; later
						// chunks broadcast only once 250 ms have passed since the last one.
						if (now - lastProgress >= PROGRESS_INTERVAL_MILLISECS) {
							lastProgress = now;
							broadcastProgress(intent, done, total);
						}
					}
				}
				// Removing an old target first lets an overwrite replace it. If either step fails,
				// the IOException reaches the catch below, which deletes the .part file.
				if ((file.exists() && !file.delete()) || !part.renameTo(file)) {
					throw new IOException("Unable to write " + path);
				}
				// With no length given, the total is set to the bytes read, e.g. 3072 of 3072, so
				// receivers see completion.
				broadcastProgress(intent, done, total < 0 ? done : total);
				broadcastDownloaded(intent);
			} finally {
				// Also runs on the early returns for a bad status or content type.
				connection.disconnect();
			}
		} catch (IOException e) {
			part.delete();
			broadcastError(intent, e.toString());
		}
	}

	/**
	 * Every broadcast echoes FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME from the request, so a
	 * receiver can match it to its download.
	 */
	private Intent broadcastIntent(String name, Intent request) {
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
		intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
		intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
		return intent;
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void broadcast(String name, Intent request) {
		send(broadcastIntent(name, request));
	}

	private void broadcastProgress(Intent request, long bytes, long total) {
		Intent intent = broadcastIntent("PROGRESS", request);
		intent.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", bytes);
		intent.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
		send(intent);
	}

	private void broadcastDownloaded(Intent request) {
		Intent intent = broadcastIntent("DOWNLOADED", request);
		// The autoplay extras are copied only onto DOWNLOADED; AUTOPLAY defaults to false when the
		// request lacks it.
		intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
		Parcelable autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
		if (autoplayIntent != null) {
			intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
		}
		send(intent);
	}

	private void broadcastError(Intent request, String message) {
		Intent intent = broadcastIntent("ERROR", request);
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
		send(intent);
	}
}
