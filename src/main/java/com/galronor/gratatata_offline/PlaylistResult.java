package com.galronor.gratatata_offline;

import java.util.List;

/**
 * A stream playlist resolved by PlaylistRequest: the stream URLs it lists, none when it could not
 * be resolved.
 */
final class PlaylistResult {
	final List<String> streams;

	PlaylistResult(List<String> streams) {
		this.streams = streams;
	}
}
