package com.galronor.gratatata_offline;

import java.util.List;

/**
 * A stream playlist resolved by PlaylistRequest: its URL and the stream URLs it lists, none when it
 * could not be resolved.
 */
final class PlaylistResult {
	final String url;
	final List<String> streams;

	PlaylistResult(String url, List<String> streams) {
		this.url = url;
		this.streams = streams;
	}
}
