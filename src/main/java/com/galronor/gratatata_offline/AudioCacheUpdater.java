package com.galronor.gratatata_offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED marks KEY
 * downloaded at PATH in the cache AUDIO_CACHE_FILENAME (its registered map, else the file) and
 * saves that file, in the foreground. Broadcasts SAVED, CANCELLED or ERROR with the request's
 * extras (KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {
	static final String ACTION_SET_DOWNLOADED = "com.galronor.gratatata_offline.AudioCacheUpdater.action.SET_DOWNLOADED";

	private static final String BROADCAST_PREFIX = "com.galronor.gratatata_offline.AudioCacheUpdater.broadcast.";
	private static final String EXTRA_PREFIX = "com.galronor.gratatata_offline.extra.";

	/**
	 * Set when the service is destroyed, so a request not yet written is reported as cancelled.
	 */
	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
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
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
		String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
		String result = "ERROR";
		if (cancelled) {
			result = "CANCELLED";
		} else if (filename != null && key != null && path != null) {
			try {
				AudioCacheMap map = AudioCacheService.getCache(filename);
				if (map == null) {
					try {
						map = AudioCacheMap.load(this, filename, AudioCacheService.getCacheCapacity());
					} catch (FileNotFoundException e) {
						map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
					}
				}
				map.setFileName(key, new File(path).getName());
				map.setDownloaded(key, true);
				map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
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
