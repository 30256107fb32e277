package com.galronor.gratatata_offline;

/**
 * One track of a playlist.
 */
public class AudioItem {
	/** Track type of an item whose path is a stream playlist (.m3u or .pls) to resolve. */
	static final String TYPE_STREAM_PLAYLIST = "playlist";

	public final String path;
	public final String title;
	public final String description;
	public final String trackType;

	public AudioItem(String path, String title, String description, String trackType) {
		this.path = path;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	boolean isStreamPlaylist() {
		return TYPE_STREAM_PLAYLIST.equals(trackType);
	}
}
