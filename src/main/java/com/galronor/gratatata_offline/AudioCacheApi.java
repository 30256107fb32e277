package com.galronor.gratatata_offline;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService may ask of the offline cache.
 */
public interface AudioCacheApi {

	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}

	void setItemSize(String key, int value);

	void setItemStatus(String key, int value, CacheItem.Status status);

	void setItemStatus(String key, CacheItem.Status status);

	void setItemFlag(String key, boolean flag);

	boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
