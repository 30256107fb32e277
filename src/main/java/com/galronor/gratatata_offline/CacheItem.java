package com.galronor.gratatata_offline;

/**
 * One entry of the offline cache, keyed by the track's URI.
 */
public class CacheItem {

	public enum Status {
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	public final String key;
	public Status status = Status.READY;
	public int size;
	/** True while the downloaded file is recorded under fileName in the cache directory. */
	public boolean downloaded;
	public String fileName = "";

	CacheItem(String key) {
		this.key = key;
	}

	/**
	 * The item given for a key that is not in the cache.
	 */
	public static CacheItem empty() {
		return new CacheItem("");
	}
}
