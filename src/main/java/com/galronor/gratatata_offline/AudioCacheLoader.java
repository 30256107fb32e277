package com.galronor.gratatata_offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME, registers its map with AudioCacheService under that name, and
 * broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's extras (FILENAME and
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
	private static final String BROADCAST_PREFIX = "com.galronor.gratatata_offline.AudioCacheLoader.broadcast.";
	private static final String EXTRA_FILENAME = "com.galronor.gratatata_offline.extra.FILENAME";

	/**
	 * Set when the service is destroyed, so a load that ends afterwards is reported as cancelled.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheMap.load(this, filename, AudioCacheService.getCacheCapacity());
			if (cancelled) {
				result = "CANCELLED";
			} else {
				AudioCacheService.registerCache(filename, map);
				result = "LOADED";
			}
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
