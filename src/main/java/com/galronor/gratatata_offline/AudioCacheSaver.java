package com.galronor.gratatata_offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to that file, in the
 * foreground, and broadcasts SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
	private static final String BROADCAST_PREFIX = "com.galronor.gratatata_offline.AudioCacheSaver.broadcast.";
	private static final String EXTRA_FILENAME = "com.galronor.gratatata_offline.extra.FILENAME";

	/**
	 * Set when the service is destroyed, so a request not yet written is reported as cancelled.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService, so it must go to the foreground at once.
		startForeground(R.id.audio_download_notification,
				new NotificationCompat.Builder(this, "audio_cache")
						.setSmallIcon(android.R.drawable.stat_sys_download).build());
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
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String result = "ERROR";
		if (cancelled) {
			result = "CANCELLED";
		} else if (map != null) {
			try {
				map.save(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
