/*
 * Tests PlaylistRequest outside Robolectric: the static parse on M3U and PLS text, and a
 * synchronous run against a loopback server for failure codes. resolve calls run() on the test
 * thread and records each callback, an error code or a result's stream count, in the order heard.
 */
package com.galronor.gratatata_offline;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * How PlaylistRequest reads stream playlists, and the codes of its failures.
 */
public class PlaylistRequestTest {

	@Test
	public void readsPlsAndM3uLists() throws Exception {
		URL base = new URL("http://radio.test/lists/a.m3u");
		// Comments, #EXTINF lines and blank lines are skipped and CRLF endings accepted; relative
		// live.mp3 resolves against the base URL's directory, /lists/.
		assertEquals(Arrays.asList("http://radio.test/lists/live.mp3", "http://other.test/b.aac"),
				PlaylistRequest.parse(base, "#EXTM3U\r\n#EXTINF:-1,Live\r\nlive.mp3\r\n\r\nhttp://other.test/b.aac\r\n"));
		// PLS File keys are matched regardless of case and spaces around "="; Title,
		// NumberOfEntries and Version give no streams.
		assertEquals(Arrays.asList("http://one.test/s", "http://two.test/s"),
				PlaylistRequest.parse(base, "[playlist]\nNumberOfEntries=2\nFile1=http://one.test/s\n"
						+ "Title1=One\nfile2 = http://two.test/s\nVersion=2\n"));
	}

	@Test
	public void reportsAListThatCannotBeFetchedOrHasNoStreams() throws Exception {
		HttpServer server = Host.http(exchange -> {
			if (exchange.getRequestURI().getPath().equals("/empty.m3u")) {
				Host.reply(exchange, 200, "audio/x-mpegurl", "#EXTM3U\n".getBytes());
			} else {
				Host.reply(exchange, 404, "text/plain", "".getBytes());
			}
		});
		try {
			// A 404 gives code -1, and a result with zero streams still follows the error.
			assertEquals(Arrays.asList("-1", "result 0"), resolve(Host.url(server, "/missing.m3u")));
			// A list that fetches but holds no entries gives -3, again followed by an empty
			// result.
			assertEquals(Arrays.asList("-3", "result 0"), resolve(Host.url(server, "/empty.m3u")));
		} finally {
			server.stop(0);
		}
	}

	/**
	 * What the callback hears: each error's code, then the number of streams found.
	 */
	private static List<String> resolve(String url) {
		final List<String> heard = new ArrayList<>();
		new PlaylistRequest(url, new PlaylistRequest.PlaylistCallback() {
			@Override
			public void onResult(PlaylistResult result) {
				heard.add("result " + result.streams.size());
			}

			@Override
			public void onError(String message, int code) {
				heard.add(String.valueOf(code));
			}
		}).run();
		return heard;
	}
}
