package com.galronor.gratatata_offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Resolves a stream playlist (.m3u or .pls) on a worker thread: fetches it over HTTP and lists the
 * streams in it. The callback hears onError first when that fails, then onResult in every case.
 */
final class PlaylistRequest implements Runnable {

	interface PlaylistCallback {
		void onResult(PlaylistResult result);

		void onError(String message, int code);
	}

	/** The list could not be fetched. */
	static final int ERROR_FETCH = -1;
	/** The list names no streams. */
	static final int ERROR_NO_STREAMS = -3;

	private final String url;
	private final PlaylistCallback callback;

	PlaylistRequest(String url, PlaylistCallback callback) {
		this.url = url;
		this.callback = callback;
	}

	void start() {
		new Thread(this, "PlaylistRequest").start();
	}

	@Override
	public void run() {
		List<String> streams = new ArrayList<>();
		try {
			streams = parse(new URL(url), fetch(url));
			if (streams.isEmpty()) {
				callback.onError("No streams in " + url, ERROR_NO_STREAMS);
			}
		} catch (IOException e) {
			callback.onError(e.toString(), ERROR_FETCH);
		}
		callback.onResult(new PlaylistResult(streams));
	}

	private static String fetch(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			int code = connection.getResponseCode();
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					bytes.write(buffer, 0, n);
				}
			}
			return bytes.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The stream URLs of a .pls list (File1=…, File2=… under [playlist]) or of an .m3u list (every
	 * line that is not blank or a # comment), resolved against the list's own URL.
	 */
	static List<String> parse(URL base, String text) {
		List<String> streams = new ArrayList<>();
		boolean pls = text.trim().toLowerCase(Locale.ROOT).startsWith("[playlist]");
		for (String line : text.split("\r?\n")) {
			line = line.trim();
			if (pls) {
				int equals = line.indexOf('=');
				if (equals < 0 || !line.toLowerCase(Locale.ROOT).startsWith("file")) {
					continue;
				}
				line = line.substring(equals + 1).trim();
			}
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			try {
				streams.add(new URL(base, line).toString());
			} catch (IOException e) {
				// Not a URL: not a stream.
			}
		}
		return streams;
	}
}
