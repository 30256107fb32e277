package com.galronor.gratatata_offline;

/**
 * Told by the playlist managers, on their worker threads, of each playlist they load or expand.
 * It keeps the playlist that playback goes on from.
 */
final class AudioService {

	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
