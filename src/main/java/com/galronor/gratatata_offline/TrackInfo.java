package com.galronor.gratatata_offline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * What the media framework reports of a track.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String genre;

	TrackInfo(String artist, String album, String genre) {
		this.artist = artist != null ? artist : "";
		this.album = album != null ? album : "";
		this.genre = genre != null ? genre : "";
	}

	/**
	 * Reads the track's metadata; slow, so not on the UI thread.
	 *
	 * @return The info, or null when none can be read.
	 */
	static TrackInfo read(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (path.startsWith("http://") || path.startsWith("https://")) {
				retriever.setDataSource(path, new HashMap<String, String>());
			} else {
				retriever.setDataSource(path);
			}
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			if (artist == null && album == null && genre == null) {
				return null;
			}
			return new TrackInfo(artist, album, genre);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception ignored) {
			}
		}
	}
}
