/*
 * Keeps a map of audio URIs to cached files. It starts downloads of those files and saves and
 * loads the map through helper services that it drives with intents. Requests arrive as
 * onStartCommand actions or through the bound AudioCacheApi methods. Work goes to FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, and their results come back as local
 * broadcasts to four inner receivers registered in onCreate. Those receivers update the current
 * map, the pending-download set and the foreground count, then rebroadcast AudioCache events. The
 * fields cache, currentFilename, savingFilename, loadingFilename, lastChangeTime and lastSavedTime
 * hold the state that all of these paths share.
 */
package com.galronor.gratatata_offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Every AudioCacheMap built in this class gets this capacity, and getCacheCapacity exposes it
	 * to the rest of the package.
	 */
	private static final int CACHE_CAPACITY = 1024;

	/**
	 * An empty value means no cache file has been chosen yet. In that case switchCache merges the
	 * entries gathered so far into the first file's map instead of saving them under a name.
	 */
	private String currentFilename = "";
	/**
	 * Names the file with a save in flight, or is empty when idle; onCreate and onDestroy set it
	 * to empty. saveCache uses it to avoid starting a second save of the same file. The saver
	 * receiver acts only on results whose filename matches it.
	 */
	private String savingFilename;
	/**
	 * Stamped when the saver reports SAVED. isDirty compares it with lastChangeTime.
	 */
	private long lastSavedTime;
	/**
	 * Stamped on every item status change and after each load or merge. A value newer than
	 * lastSavedTime means the map has changes that are not yet saved.
	 */
	private long lastChangeTime;

	/**
	 * Names the file with a load in flight, or is empty when idle. loadCache uses it to drop
	 * duplicate requests, and the loader receiver clears it on LOADED, CANCELLED, FILE_NOT_FOUND
	 * or ERROR for that file.
	 */
	private String loadingFilename;
	/**
	 * A non-empty value is loaded once the current save ends, whatever the saver reports. It is
	 * cleared as soon as loadCache starts it.
	 */
	private String queuedLoadFilename = "";

	/**
	 * Set in onCreate. Every event this service sends or receives goes through this local
	 * broadcast manager.
	 */
	LocalBroadcastManager localBroadcast;

	/**
	 * Holds the URIs whose downloads are in flight. It is null instead of empty:
	 * removePendingDownload drops the set when the last key leaves, and addPendingDownload creates
	 * it again.
	 */
	private Set<String> pendingDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Counts downloads holding the foreground notification. Each showForegroundNotification adds
	 * one, and each onDownloadFinished takes one away. Foreground mode ends only when the count
	 * reaches zero.
	 */
	private int activeDownloads;

	/**
	 * These receivers are non-null only between onCreate and onDestroy, and the null checks there
	 * keep each one registered at most once.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Given to every AudioCacheMap built here. A successful delete becomes a DELETED broadcast; a
	 * failed one becomes an ERROR broadcast whose message names the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public final void onDeleteResult(String key, String path, boolean success)
		{
			if (success)
			{
				AudioCacheService.this.broadcastDeleted(key, path);

				return;
			}

			AudioCacheService.this.broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
		}
	};
	/**
	 * The starting map. onCreate replaces it only when it is null or AudioCacheMap.EMPTY, then
	 * attaches statusListener to it.
	 */
	private AudioCacheMap cache = new AudioCacheMap(CACHE_CAPACITY, deleteListener);
	/**
	 * When non-null, this also receives each status change, after the STATUS_CHANGE broadcast has
	 * gone out.
	 */
	private AudioCacheApi.StatusListener callback;
	/**
	 * Attached to whichever map is current. Each status change stamps lastChangeTime, which makes
	 * isDirty true, and is announced as a STATUS_CHANGE broadcast carrying the status name and the
	 * key.
	 */
	private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener()
	{
		@Override
		public final void onStatusChanged(String key, CacheItem.Status status)
		{
			// Without this stamp, saveIfChanged and the ONLY_IF_CHANGED save would treat the
			// change as already saved.
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

			Intent localIntent = new Intent();
			localIntent.setAction("com.galronor.gratatata_offline.AudioCache.broadcast.STATUS_CHANGE");
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra("com.galronor.gratatata_offline.extra.STATUS", status.name());
			localIntent.putExtra("com.galronor.gratatata_offline.extra.FILE", key);

			localBroadcast.sendBroadcast(localIntent);

			if (AudioCacheService.this.callback != null) {
				AudioCacheService.this.callback.onStatusChanged(key, status);
			}
		}
	};

	static int getCacheCapacity()
	{
		return CACHE_CAPACITY;
	}

	/**
	 * Every call has to be matched by one onDownloadFinished, or foreground mode never ends.
	 * Repeated startForeground calls with the same id replace the shown notification rather than
	 * adding one.
	 */
	private void showForegroundNotification(Notification notification)
	{
		this.activeDownloads += 1;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Used for a download whose result belongs to a cache file other than the current one. Nothing
	 * is started unless all three strings are non-empty.
	 */
	private void startUpdater(String cacheFilename, String key, String path, Intent intent)
	{
		if ((cacheFilename == null) || (cacheFilename.isEmpty())) {
			return;
		}
		if ((key == null) || (key.isEmpty())) {
			return;
		}
		if ((path == null) || (path.isEmpty())) {
			return;
		}

		// The explicit component makes the intent go to AudioCacheUpdater, which is started as a
		// foreground service.
		Intent localIntent = new Intent("com.galronor.gratatata_offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

		if (intent != null) {
			// The downloader broadcast's extras, such as AUTOPLAY and AUTOPLAY_INTENT, are copied
			// so they travel on to the updater.
			localIntent.putExtras(intent.getExtras());
		}
		// These three are put after the copied extras, so they override any extras of the same
		// name in the downloader broadcast.
		localIntent.putExtra("com.galronor.gratatata_offline.extra.AUDIO_CACHE_FILENAME", cacheFilename);
		localIntent.putExtra("com.galronor.gratatata_offline.extra.KEY", key);
		localIntent.putExtra("com.galronor.gratatata_offline.extra.PATH", path);

		ContextCompat.startForegroundService(this, localIntent);
	}

	/**
	 * A static registry from cache filename to map, shared by every instance of this service. It
	 * stays null until the first registerCache call.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * A null map removes the entry for that filename, and an empty filename is ignored. saveCache
	 * registers a map here before it starts the saver, because the saver's intent carries only the
	 * filename.
	 */
	public static void registerCache(String filename, AudioCacheMap audioCacheMap)
	{
		if ((filename == null) || (filename.length() <= 0)) {
			return;
		}

		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<>();
		}
		if (cacheMaps == null) {
			return;
		}
		if (audioCacheMap != null)
		{
			cacheMaps.put(filename, audioCacheMap);

			return;
		}

		cacheMaps.remove(filename);
	}

	/**
	 * Returns null for an empty or null filename, before anything has been registered, or when no
	 * map is stored under that name.
	 */
	public static AudioCacheMap getCache(String filename)
	{
		if ((filename == null) || (filename.length() <= 0) || (cacheMaps == null)) {
			return null;
		}
		return cacheMaps.get(filename);
	}

	/**
	 * Writes a boolean key "notfound_" plus the filename into the private "AudioCacheService"
	 * preferences; for "old.cache" the key is "notfound_old.cache". requestLoad reads the same key
	 * and never loads that file again.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if ((filename == null) || (filename.length() <= 0)) {
			return;
		}

		SharedPreferences localSharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		
		if (localSharedPreferences == null) {
			return;
		}
		SharedPreferences.Editor localEditor = localSharedPreferences.edit();
		
		if (localEditor == null) {
			return;
		}
		localEditor.putBoolean("notfound_" + filename, true);
		// apply writes in the background, so a requestLoad that runs right away may still see the
		// old value.
		localEditor.apply();
	}

	/**
	 * Only one save per filename can be in flight. Example: while "a" is saving, saveCache("a")
	 * does nothing. saveCache("b") does start, and it sets savingFilename to "b", so the later
	 * SAVED for "a" no longer matches and is ignored by the saver receiver.
	 */
	private void saveCache(String filename, AudioCacheMap audioCacheMap)
	{
		if ((filename == null) || (filename.length() <= 0)) {
			return;
		}
		if (audioCacheMap == null) {
			return;
		}
		if (!filename.equals(this.savingFilename))
		{
			Intent localIntent = new Intent(this, AudioCacheSaver.class);
			// The map is registered before the saver starts, so it can be found by the filename in
			// the intent.
			registerCache(filename, audioCacheMap);
			localIntent.putExtra("com.galronor.gratatata_offline.extra.FILENAME", filename);
			this.savingFilename = filename;
			
			ContextCompat.startForegroundService(this, localIntent);
		}
	}

	/**
	 * With no registered map for filename, a new map, holding the current entries when merge is
	 * set, becomes current at once and the loader is started. When LOADED arrives for this file,
	 * this runs again with merge=true.
	 */
	private void setCurrentCache(String filename, boolean merge)
	{
		AudioCacheMap localAudioCacheMap = getCache(filename);

		if (localAudioCacheMap == null)
		{
			// The outgoing map is kept so its entries can be merged into the new one when merge is
			// set.
			AudioCacheMap gathered = cache;
			cache = new AudioCacheMap(CACHE_CAPACITY, deleteListener);
			// The new map needs statusListener, or its changes would neither stamp lastChangeTime
			// nor be broadcast.
			cache.statusListener = statusListener;
			if (merge) {
				cache.merge(gathered);
			}

			// The new map is registered before the load starts, so getCache finds a map for this
			// name when LOADED comes back.
			registerCache(filename, cache);
			loadCache(filename);
		}
		else
		{
			// A map taken from the registry may have been built without this service's listeners,
			// so they are attached again here.
			localAudioCacheMap.deleteListener = deleteListener;
			localAudioCacheMap.statusListener = statusListener;

			// The identity check skips merging a map into itself, which happens when LOADED
			// returns the same map that the first call registered.
			if ((merge) && (cache != null) && (localAudioCacheMap != cache)) {
				localAudioCacheMap.merge(cache);
			}
			cache = localAudioCacheMap;
		}
		// currentFilename is updated in both branches. The downloader and loader receivers compare
		// incoming filenames against it.
		currentFilename = filename;
	}

	// Merges a loaded cache file into the current cache, then deletes the file and marks it as gone.
	private boolean mergeCache(String filename)
	{
		// The current file is refused, so the file that backs the live cache is never deleted
		// here.
		if ((filename == null) || (filename.length() <= 0) || (filename.equals(currentFilename))) {
			return false;
		}
		AudioCacheMap localAudioCacheMap = getCache(filename);

		if (localAudioCacheMap == null) {
			return false;
		}
		if (localAudioCacheMap != null)
		{
			localAudioCacheMap.deleteListener = deleteListener;
			localAudioCacheMap.statusListener = statusListener;

			// The current entries are pulled into the loaded map, which then takes the place of
			// the current map.
			if ((localAudioCacheMap != cache) && (cache != null)) {
				localAudioCacheMap.merge(cache);
			}

			this.cache = localAudioCacheMap;

			// Re-registering under currentFilename makes the next save of the current file write
			// the merged entries.
			registerCache(this.currentFilename, this.cache);
		}

		// getFileStreamPath resolves the name inside the app's private files directory, where the
		// cache file is deleted.
		File localFile = getFileStreamPath(filename);
		String path = localFile.getAbsolutePath();

		if (localFile.exists())
		{
			// The result of the delete is ignored. The file is marked as gone whether or not the
			// delete succeeds.
			DeleteFileTask localDeleteFileAsyncTask = new DeleteFileTask(new DeleteFileTask.Callback() {
				@Override
				public void onComplete(boolean success) {}

			});
			localDeleteFileAsyncTask.execute(path);
		}
		// After this, requestLoad skips the file, and the registry no longer holds a map for it.
		markNotFound(this, filename);
		registerCache(filename, null);

		return true;
	}

	/**
	 * Called when the last download finishes and from onDestroy. It saves the current map under
	 * currentFilename only if there are unsaved changes.
	 */
	private void saveIfChanged()
	{
		if (isDirty())
		{
			saveCache(currentFilename, cache);
		}
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.galronor.gratatata_offline.AudioCache.broadcast.ALREADY_IN_CACHE");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.galronor.gratatata_offline.extra.FROM_URI", fromUri);
		localIntent.putExtra("com.galronor.gratatata_offline.extra.TO_PATH", toPath);

		this.localBroadcast.sendBroadcast(localIntent);
	}

	/**
	 * Example: a change at time 1000 with the last save at 900 is dirty. A SAVED at 1200 makes it
	 * clean until the next change.
	 */
	private boolean isDirty()
	{
		return this.lastChangeTime > this.lastSavedTime;
	}

	/**
	 * Built once and reused, so each progress update only replaces the text and the progress bar.
	 * It posts to the "audio_cache" channel that onCreate creates on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (this.notificationBuilder == null) {
			this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		}
		return this.notificationBuilder;
	}

	/**
	 * The set is dropped when it becomes empty, which is why isDownloadPending checks for null
	 * first.
	 */
	private void removePendingDownload(String key)
	{
		if (this.pendingDownloads == null) {
			return;
		}
		this.pendingDownloads.remove(key);
		if (this.pendingDownloads.isEmpty()) {
			this.pendingDownloads = null;
		}
	}

	/**
	 * Example: two downloads bring the count to 2. The first finish leaves 1 and returns. The
	 * second reaches 0, saves any changes, and removes the notification through
	 * stopForeground(true).
	 */
	private void onDownloadFinished()
	{
		this.activeDownloads -= 1;
		if (this.activeDownloads > 0) {
			return;
		}
		// Resetting to 0 keeps the count from going negative when more finishes arrive than
		// starts.
		this.activeDownloads = 0;
		saveIfChanged();
		stopForeground(true);
	}

	/**
	 * Returns the text after the last '/', or after the last '\' when there is no '/'. Example:
	 * "/data/audio/song.mp3" gives "song.mp3", a path with no separator comes back unchanged, and
	 * null gives "".
	 */
	private static String getFileName(String path)
	{
		if (path == null) {
			return "";
		}
		int i = path.lastIndexOf('/');
		
		if (i < 0) {
			i = path.lastIndexOf('\\');
		}
		if (i < 0) {
			return path;
		}
		return path.substring(i + 1);
	}

	/**
	 * The setItem methods forward to the current map and do nothing after onDestroy has cleared
	 * it.
	 */
	@Override
	public final void setItemSize(String key, int value)
	{
		if (this.cache != null) {
			this.cache.setItemSize(key, value);
		}
	}
	@Override
	public final void setItemStatus(String key, int value, CacheItem.Status status)
	{
		if (this.cache != null) {
			this.cache.setItemStatus(key, value, status);
		}
	}
	@Override
	public final void setItemStatus(String key, CacheItem.Status status)
	{
		if (this.cache != null) {
			this.cache.setItemStatus(key, status);
		}
	}
	/**
	 * The flag is stored as the item's downloaded state.
	 */
	@Override
	public final void setItemFlag(String key, boolean flag)
	{
		if (this.cache != null) {
			this.cache.setDownloaded(key, flag);
		}
	}
	/**
	 * Returns true when the download was started or is already in flight, and also when a file
	 * already on disk satisfies the request. Returns false for a null or empty URI, a missing map
	 * or unwritable storage.
	 */
	@Override
	public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// A URI that is already pending returns early, so it never takes a second foreground
		// count.
		if (isDownloadPending(uri)) {
			return true;
		}
		if ((this.cache == null) || (uri == null) || (uri.length() <= 0)) {
			return false;
		}
		// A cached entry is reused only if its file still exists on disk. Otherwise control falls
		// through and the file is downloaded again under a newly generated name.
		if ((!overwrite) && (this.cache.hasFile(uri)))
		{
			String path = this.cache.getFilePath(uri);
			if (new File(path).exists())
			{
				this.cache.setItemStatus(uri, CacheItem.Status.READY);

				broadcastAlreadyInCache(uri, path);

				return true;
			}
		}
		// Storage is checked before the notification, so a refusal here leaves activeDownloads
		// unchanged.
		if (!StorageUtils.isStorageWritable()) {
			return false;
		}
		// This adds one to activeDownloads. The DOWNLOADED, CANCELLED or ERROR broadcast for this
		// URI takes it away again.
		showForegroundNotification(getNotificationBuilder().setContentText("").build());
		this.cache.setItemStatus(uri, CacheItem.Status.QUEUED);

		// The result of mkdirs is ignored; an existing directory is not a problem.
		new File(this.cache.getDirectory()).mkdirs();

		// The generated name is stored before getFilePath is called, so TO_PATH points at the new
		// file.
		String fileName = this.cache.generateFileName(uri);
		this.cache.setFileName(uri, fileName);

		Intent localIntent = new Intent(this, FileDownloader.class);
		localIntent.putExtra("com.galronor.gratatata_offline.extra.FROM_URI", uri);
		localIntent.putExtra("com.galronor.gratatata_offline.extra.TO_PATH", this.cache.getFilePath(uri));
		localIntent.putExtra("com.galronor.gratatata_offline.extra.ACCEPT_HEADER", "audio/*");
		localIntent.putExtra("com.galronor.gratatata_offline.extra.AUTOPLAY", autoplay);
		// The current cache filename travels with the download, so the receiver can tell whether
		// the result belongs to the current map or has to go through the updater.
		localIntent.putExtra("com.galronor.gratatata_offline.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
		localIntent.putExtra("com.galronor.gratatata_offline.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) {
			localIntent.putExtra("com.galronor.gratatata_offline.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		localIntent.putExtra("com.galronor.gratatata_offline.extra.OVERWRITE", false);

		// text/html is sent to the downloader as an unacceptable MIME type.
		ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
		unacceptableMimeTypes.add("text/html");
		localIntent.putStringArrayListExtra("com.galronor.gratatata_offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		startService(localIntent);

		// The DOWNLOADING broadcast adds the URI again, but a set holds it only once.
		addPendingDownload(uri);

		return true;
	}

	private void addPendingDownload(String key)
	{
		if (this.pendingDownloads == null) {
			this.pendingDownloads = new ArraySet<>();
		}
		this.pendingDownloads.add(key);
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.galronor.gratatata_offline.AudioCache.broadcast.DOWNLOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.galronor.gratatata_offline.extra.FROM_URI", fromUri);
		localIntent.putExtra("com.galronor.gratatata_offline.extra.TO_PATH", toPath);

		this.localBroadcast.sendBroadcast(localIntent);
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.galronor.gratatata_offline.AudioCache.broadcast.DELETED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.galronor.gratatata_offline.extra.FROM_URI", fromUri);
		localIntent.putExtra("com.galronor.gratatata_offline.extra.TO_PATH", toPath);

		this.localBroadcast.sendBroadcast(localIntent);
	}

	/**
	 * This error carries an empty FILE extra and no message, so listeners cannot tell which item
	 * failed.
	 */
	final void broadcastError()
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.galronor.gratatata_offline.AudioCache.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.galronor.gratatata_offline.extra.FILE", "");

		this.localBroadcast.sendBroadcast(localIntent);
	}

	final void broadcastErrorFor(String file, String errorMessage)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.galronor.gratatata_offline.AudioCache.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.galronor.gratatata_offline.extra.ERROR_MESSAGE", errorMessage);
		localIntent.putExtra("com.galronor.gratatata_offline.extra.FILE", file);

		this.localBroadcast.sendBroadcast(localIntent);
	}

	/**
	 * Each action is read from the intent's action string. Unknown actions, START and SET_ITEM do
	 * nothing, and every path returns START_NOT_STICKY.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals("com.galronor.gratatata_offline.AudioCache.action.START")) {
		
		}
		else if (action.equals("com.galronor.gratatata_offline.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.galronor.gratatata_offline.extra.FILENAME");
			// When FILENAME is missing or empty, the current cache file is used instead, if there
			// is one.
			if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
				filename = currentFilename;
			}
			// With ONLY_IF_CHANGED set, the save is skipped unless isDirty reports unsaved
			// changes.
			if ((!intent.getBooleanExtra("com.galronor.gratatata_offline.extra.ONLY_IF_CHANGED", false)) || (isDirty())) {
				saveCacheFile(filename);
			}
		}
		else if (action.equals("com.galronor.gratatata_offline.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.galronor.gratatata_offline.extra.FILENAME");
			if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
				filename = currentFilename;
			}
			// If no filename could be found, loadCache ignores the empty name.
			loadCache(filename);
		}
		else if (action.equals("com.galronor.gratatata_offline.AudioCache.action.SET_ITEM"))
		{

		}
		else if (action.equals("com.galronor.gratatata_offline.AudioCache.action.DOWNLOAD"))
		{
			String uri = intent.getStringExtra("com.galronor.gratatata_offline.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.galronor.gratatata_offline.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.galronor.gratatata_offline.extra.AUTOPLAY", false);
			PendingIntent localPendingIntent = intent.getParcelableExtra("com.galronor.gratatata_offline.extra.AUTOPLAY_INTENT");
			// The DOWNLOAD extras map directly onto startDownload's parameters. A missing
			// OVERWRITE or AUTOPLAY counts as false.
			startDownload(uri, overwrite, autoplay, localPendingIntent);
			
		}
		else if (action.equals("com.galronor.gratatata_offline.AudioCache.action.DELETE"))
		{
			String uri = intent.getStringExtra("com.galronor.gratatata_offline.extra.FROM_URI");
			deleteCachedFile(uri);
			
			return START_NOT_STICKY;
		}

		return START_NOT_STICKY;
	}

	/**
	 * Makes another cache file current. The old map is saved under its own name first, unless no
	 * name has been chosen yet, in which case its entries move into the new file's map.
	 */
	public final void switchCache(String filename)
	{
		if (filename.length() <= 0) {
			return;
		}
		if (this.cache != null)
		{
			if (filename.equals(this.currentFilename)) {
				return;
			}
			// With no name chosen, the entries collected so far are merged into the new map
			// instead of being lost.
			if ((this.currentFilename == null) || (this.currentFilename.length() <= 0))
			{
				setCurrentCache(filename, true);
				return;
			}
			
			// Registering before saving lets the saver find the outgoing map by its name. The call
			// without merge that follows keeps the two files' entries apart.
			registerCache(this.currentFilename, this.cache);
			saveCache(this.currentFilename, this.cache);
		}
		// This is also reached when there is no current map at all, for example after onDestroy.
		setCurrentCache(filename, false);
	}

	/**
	 * Loads another cache file so it can be merged into the current one and then deleted. Files
	 * marked not found and the current file are skipped. Unlike loadCache, this does not check or
	 * set loadingFilename.
	 */
	public final void requestLoad(String filename)
	{
		if (filename.length() <= 0) {
			return;
		}

		boolean notFound = false;
		if (filename.length() > 0)
		{
			SharedPreferences localSharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (localSharedPreferences != null) {
				notFound = localSharedPreferences.getBoolean("notfound_" + filename, false);
			}
		}
		if (notFound) {
			return;
		}
		if (filename.equals(this.currentFilename)) {
			return;
		}
		Intent localIntent = new Intent(this, AudioCacheLoader.class);
		localIntent.putExtra("com.galronor.gratatata_offline.extra.FILENAME", filename);
		// The LOADED, FILE_NOT_FOUND and ERROR handlers branch on this flag: they merge, mark the
		// file not found, or ignore the error.
		localIntent.putExtra("com.galronor.gratatata_offline.extra.MERGE_AND_DELETE", true);

		startService(localIntent);
	}

	/**
	 * A second request for the file already loading is dropped until the loader receiver clears
	 * loadingFilename.
	 */
	final void loadCache(String filename)
	{
		if ((filename == null) || (filename.length() <= 0)) {
			return;
		}
		if (filename.equals(this.loadingFilename)) {
			return;
		}
		Intent localIntent = new Intent(this, AudioCacheLoader.class);
		localIntent.putExtra("com.galronor.gratatata_offline.extra.FILENAME", filename);
		this.loadingFilename = filename;
		startService(localIntent);

		// A queued request for this same file is cleared, since it has now been started.
		if (filename.equals(this.queuedLoadFilename)) {
			this.queuedLoadFilename = "";
		}
	}

	private void saveCacheFile(String filename)
	{
		saveCache(filename, this.cache);
	}

	/**
	 * False when nothing is pending or the key is null.
	 */
	final boolean isDownloadPending(String key)
	{
		return (this.pendingDownloads != null) && (key != null) && (this.pendingDownloads.contains(key));
	}

	final void broadcastLoaded(String filename)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.galronor.gratatata_offline.AudioCache.broadcast.LOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.galronor.gratatata_offline.extra.FILENAME", filename);

		this.localBroadcast.sendBroadcast(localIntent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.galronor.gratatata_offline.AudioCache.broadcast.CANCELLED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.galronor.gratatata_offline.extra.FILENAME", filename);

		this.localBroadcast.sendBroadcast(localIntent);
	}

	/**
	 * Starts a plain download with no overwrite and no autoplay.
	 */
	public final boolean queueDownload(String uri)
	{
		return startDownload(uri, false, false, null);
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The item's status changes later, when the
	 * downloader broadcasts CANCELLED.
	 */
	public final void cancelDownload(String uri)
	{
		if ((this.cache == null) || (uri == null) || (uri.length() <= 0)) {
			return;
		}
		CacheItem.Status localStatus = this.cache.getStatus(uri);
		if ((localStatus == CacheItem.Status.QUEUED) || (localStatus == CacheItem.Status.DOWNLOADING))
		{
			Intent localIntent = new Intent("com.galronor.gratatata_offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			localIntent.putExtra("com.galronor.gratatata_offline.extra.FROM_URI", uri);
			localIntent.putExtra("com.galronor.gratatata_offline.extra.TIMESTAMP", System.currentTimeMillis());
			localIntent.putExtra("com.galronor.gratatata_offline.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
			startService(localIntent);
		}
	}

	/**
	 * Returns false if there is no map, the URI is empty, storage is not writable, or the entry
	 * has no file. Returns true when the delete has started or the entry has been reset, not when
	 * it has succeeded.
	 */
	public final boolean deleteCachedFile(final String uri)
	{
		if ((this.cache == null) || (uri == null) || (uri.length() <= 0) || (!StorageUtils.isStorageWritable()) || (!this.cache.hasFile(uri))) {
			return false;
		}

		final String path = this.cache.getFilePath(uri);
		// An empty path returns true and leaves the entry as it is.
		if ((path == null) || (path.length() <= 0)) {
			return true;
		}
		if (new File(path).exists())
		{
			// The delete runs as a background task. Only on success does the item lose its
			// downloaded state and go back to READY; a failure broadcasts an error that names the
			// path.
			DeleteFileTask localDeleteTask = new DeleteFileTask(new DeleteFileTask.Callback()
			{
				@Override
				public final void onComplete(boolean success)
				{
					if (success)
					{
						AudioCacheService.this.cache.setDownloaded(uri, false);
						AudioCacheService.this.cache.setItemStatus(uri, CacheItem.Status.READY);
						AudioCacheService.this.broadcastDeleted(uri, path);

						return;
					}

					AudioCacheService.this.broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
				}
			});
			localDeleteTask.execute(path);
		}
		else
		{
			// When the file is already gone, the entry is reset right away and no DELETED
			// broadcast is sent.
			this.cache.setDownloaded(uri, false);
			this.cache.setItemStatus(uri, CacheItem.Status.READY);
		}

		return true;
	}

	public final CacheItem getCacheItem(String key)
	{
		if (this.cache != null) {
			return this.cache.getItem(key);
		}
		// Returns CacheItem.empty() when the map has been cleared by onDestroy.
		return CacheItem.empty();
	}

	public final boolean isItemCached(String key)
	{
		if (this.cache != null) {
			return this.cache.contains(key);
		}
		return false;
	}

	public final boolean hasCachedFile(String key)
	{
		if (this.cache != null) {
			return this.cache.hasFile(key);
		}
		return false;
	}

	public final String getCacheDirectory()
	{
		if (this.cache != null) {
			return this.cache.getDirectory();
		}
		return "";
	}

	public final String getFilePath(String key)
	{
		if (this.cache != null) {
			return this.cache.getFilePath(key);
		}
		return "";
	}

	public final String getCacheFileName(String key)
	{
		if (this.cache != null) {
			return this.cache.getFileName(key);
		}
		return "";
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Clients that bind get this service as an AudioCacheApi through the binder.
		return new ServiceBinder<AudioCacheApi>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		this.localBroadcast = LocalBroadcastManager.getInstance(this);
		this.notificationManager = ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE));
		// Android O and later need a channel before the download notification can be shown. Low
		// importance, no lights, no vibration and secret lockscreen visibility keep it quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel localNotificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			localNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			localNotificationChannel.setShowBadge(false);
			localNotificationChannel.enableLights(false);
			localNotificationChannel.enableVibration(false);
			this.notificationManager.createNotificationChannel(localNotificationChannel);
		}
		// The initial map is kept unless it is missing or the shared EMPTY map. Either way,
		// statusListener is attached next.
		if ((this.cache == null) || (this.cache == AudioCacheMap.EMPTY)) {
			this.cache = new AudioCacheMap(CACHE_CAPACITY, deleteListener);
		}
		this.cache.statusListener = statusListener;
		// Each receiver is created and registered only if it does not already exist. The saver and
		// loader markers start empty, so the first save and load are not mistaken for duplicates.
		if (this.downloaderReceiver == null)
		{
			IntentFilter downloaderFilter = new IntentFilter("com.galronor.gratatata_offline.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.galronor.gratatata_offline.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.galronor.gratatata_offline.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.galronor.gratatata_offline.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.galronor.gratatata_offline.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null) {
				this.localBroadcast.registerReceiver(this.downloaderReceiver, downloaderFilter);
			}
		}
		if (this.saverReceiver == null)
		{
			IntentFilter saverFilter = new IntentFilter("com.galronor.gratatata_offline.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.galronor.gratatata_offline.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.galronor.gratatata_offline.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null)
			{
				this.localBroadcast.registerReceiver(this.saverReceiver, saverFilter);
				this.savingFilename = "";
			}
		}
		if (this.loaderReceiver == null)
		{
			IntentFilter loaderFilter = new IntentFilter("com.galronor.gratatata_offline.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.galronor.gratatata_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.galronor.gratatata_offline.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.galronor.gratatata_offline.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null)
			{
				this.localBroadcast.registerReceiver(this.loaderReceiver, loaderFilter);
				this.loadingFilename = "";
			}
		}
		if (this.updaterReceiver == null)
		{
			IntentFilter updaterFilter = new IntentFilter("com.galronor.gratatata_offline.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.galronor.gratatata_offline.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.galronor.gratatata_offline.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null) {
				this.localBroadcast.registerReceiver(this.updaterReceiver, updaterFilter);
			}
		}
	}

	/**
	 * The receivers are unregistered first, so no result arrives after the map is cleared. Pending
	 * changes are saved while the map is still set.
	 */
	@Override
	public void onDestroy()
	{
		if (this.downloaderReceiver != null)
		{
			this.localBroadcast.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null)
		{
			this.localBroadcast.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.savingFilename = "";
		}
		if (this.loaderReceiver != null)
		{
			this.localBroadcast.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFilename = "";
		}
		if (this.updaterReceiver != null)
		{
			this.localBroadcast.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}
		saveIfChanged();
		if (this.cache != null)
		{
			// The map may still be held in the static registry. Detaching the listeners stops it
			// from calling into this destroyed service.
			this.cache.statusListener = null;
			this.cache.deleteListener = null;
		}
		this.cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}

	/**
	 * Returning true makes Android call onRebind when a client binds again.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	/**
	 * Turns FileDownloader broadcasts into item status changes, foreground count updates and
	 * AudioCache broadcasts. Results are applied to the current map when they belong to the
	 * current cache file or to a URI the current map already holds.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String cacheFilename = intent.getStringExtra("com.galronor.gratatata_offline.extra.AUDIO_CACHE_FILENAME");
			// The cache filename that startDownload placed on the download decides whether this
			// result belongs to the current map.
			boolean isCurrentCache = (cacheFilename != null) && (cacheFilename.equals(AudioCacheService.this.currentFilename));
			if ("com.galronor.gratatata_offline.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.galronor.gratatata_offline.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && ((isCurrentCache) || (AudioCacheService.this.cache.contains(uri))))
				{
					String toPath = intent.getStringExtra("com.galronor.gratatata_offline.extra.TO_PATH");
					AudioCacheService.this.cache.setItemStatus(uri, CacheItem.Status.DOWNLOADING);
					// The URI is added to the pending set here too, so a download started
					// elsewhere is tracked as well.
					AudioCacheService.this.addPendingDownload(uri);

					Intent localIntent = new Intent();
					localIntent.setAction("com.galronor.gratatata_offline.AudioCache.broadcast.DOWNLOADING");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.galronor.gratatata_offline.extra.FROM_URI", uri);
					localIntent.putExtra("com.galronor.gratatata_offline.extra.TO_PATH", toPath);

					localBroadcast.sendBroadcast(localIntent);
				}
			}
			boolean wasPending;

			if ("com.galronor.gratatata_offline.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fileKey = intent.getStringExtra("com.galronor.gratatata_offline.extra.FROM_URI");
				if ((fileKey != null) && (fileKey.length() > 0))
				{
					if ((isCurrentCache) || (AudioCacheService.this.cache.contains(fileKey)))
					{
						String toPath = intent.getStringExtra("com.galronor.gratatata_offline.extra.TO_PATH");
						// The downloaded flag is set before the status change, so listeners that
						// react to DOWNLOADED see the flag already set.
						AudioCacheService.this.cache.setDownloaded(fileKey, true);
						AudioCacheService.this.cache.setItemStatus(fileKey, CacheItem.Status.DOWNLOADED);
						if (intent.getBooleanExtra("com.galronor.gratatata_offline.extra.AUTOPLAY", false))
						{
							PendingIntent localPendingIntent = intent.getParcelableExtra("com.galronor.gratatata_offline.extra.AUTOPLAY_INTENT");
							if (localPendingIntent != null) {
								try
								{
									localPendingIntent.send();
								}
								catch (PendingIntent.CanceledException localCanceledException) {}
							}
						}
						// This is read before the removal below, which would make
						// isDownloadPending false. The count is lowered only for a download that
						// was current or pending, which keeps it matched to
						// showForegroundNotification.
						wasPending = (isCurrentCache) || (AudioCacheService.this.isDownloadPending(fileKey));
						AudioCacheService.this.removePendingDownload(fileKey);
						AudioCacheService.this.broadcastDownloaded(fileKey, toPath);

						if (wasPending) {
							AudioCacheService.this.onDownloadFinished();
						}
					}
					// Downloads for another cache file are recorded in that file by the updater service.
					if (!isCurrentCache)
					{
						// When the result belongs to another cache file but the current map holds
						// the URI, both branches run: the current map is updated and the updater
						// records the download in that file.
						String toPath = intent.getStringExtra("com.galronor.gratatata_offline.extra.TO_PATH");
						AudioCacheService.this.startUpdater(cacheFilename, fileKey, toPath, intent);
					}

					return;
				}
			}
			else if ("com.galronor.gratatata_offline.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fileKey = intent.getStringExtra("com.galronor.gratatata_offline.extra.FROM_URI");
				if ((fileKey != null) && (fileKey.length() > 0) && ((isCurrentCache) || (AudioCacheService.this.cache.contains(fileKey))))
				{
					long downloadedBytes = intent.getLongExtra("com.galronor.gratatata_offline.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.galronor.gratatata_offline.extra.TOTAL_BYTES", 0L);
					String toPath = intent.getStringExtra("com.galronor.gratatata_offline.extra.TO_PATH");
					String fileName = "";
					if (toPath != null) {
						fileName = AudioCacheService.getFileName(toPath);
					}
					// Updates the shared notification with the file name and the byte counts.
					// Example: TO_PATH "/x/a.mp3" with 512 of 2048 bytes shows "a.mp3" and a bar a
					// quarter full.
					Notification localNotification = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int)totalBytes, (int)downloadedBytes, false).build();
					AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, localNotification);

					return;
				}
			}
			else if ("com.galronor.gratatata_offline.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fileKey = intent.getStringExtra("com.galronor.gratatata_offline.extra.FROM_URI");
				if ((fileKey != null) && (fileKey.length() > 0) && ((isCurrentCache) || (AudioCacheService.this.cache.contains(fileKey))))
				{
					AudioCacheService.this.cache.setItemStatus(fileKey, CacheItem.Status.CANCELLED);
					// The item is always marked CANCELLED, but the foreground count is lowered
					// only if this download was counted.
					if ((isCurrentCache) || (AudioCacheService.this.isDownloadPending(fileKey)))
					{
						AudioCacheService.this.removePendingDownload(fileKey);
						AudioCacheService.this.onDownloadFinished();

						return;
					}
				}
			}
			else if ("com.galronor.gratatata_offline.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fileKey = intent.getStringExtra("com.galronor.gratatata_offline.extra.FROM_URI");
				if ((fileKey != null) && (fileKey.length() > 0) && ((isCurrentCache) || (AudioCacheService.this.cache.contains(fileKey))))
				{
					AudioCacheService.this.cache.setItemStatus(fileKey, CacheItem.Status.ERROR);
					String errorMessage = intent.getStringExtra("com.galronor.gratatata_offline.extra.ERROR_MESSAGE");
					// A non-empty downloader message is passed on with the key. Otherwise the
					// generic error without a file is sent.
					if ((errorMessage != null) && (errorMessage.length() > 0))
					{

						Intent localIntent = new Intent();
						localIntent.setAction("com.galronor.gratatata_offline.AudioCache.broadcast.ERROR");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra("com.galronor.gratatata_offline.extra.ERROR_MESSAGE", errorMessage);
						localIntent.putExtra("com.galronor.gratatata_offline.extra.FILE", fileKey);

						localBroadcast.sendBroadcast(localIntent);
					}
					else
					{
						AudioCacheService.this.broadcastError();
					}
					if ((isCurrentCache) || (AudioCacheService.this.isDownloadPending(fileKey)))
					{
						AudioCacheService.this.removePendingDownload(fileKey);
						AudioCacheService.this.onDownloadFinished();

						return;
					}
				}
			}
		}
	}

	/**
	 * Handles saver results only for the file named in savingFilename. Each of the three outcomes
	 * clears it and then starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.galronor.gratatata_offline.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.galronor.gratatata_offline.extra.FILENAME");
				if ((filename != null) && (filename.equals(AudioCacheService.this.savingFilename)))
				{
					// Stamping the save time makes isDirty false until the next status change.
					AudioCacheService.this.lastSavedTime = System.currentTimeMillis();
					
					Intent localbroadcastIntent = new Intent();
					localbroadcastIntent.setAction("com.galronor.gratatata_offline.AudioCache.broadcast.SAVED");
					localbroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localbroadcastIntent.putExtra("com.galronor.gratatata_offline.extra.FILENAME", filename);

					localBroadcast.sendBroadcast(localbroadcastIntent);

					AudioCacheService.this.savingFilename = "";
					if ((AudioCacheService.this.queuedLoadFilename != null) && (AudioCacheService.this.queuedLoadFilename.length() > 0))
					{
						AudioCacheService.this.loadCache(AudioCacheService.this.queuedLoadFilename);
						AudioCacheService.this.queuedLoadFilename = "";
					}
				}
				return;
			}
			if ("com.galronor.gratatata_offline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.galronor.gratatata_offline.extra.FILENAME");
				if ((filename != null) && (filename.equals(AudioCacheService.this.savingFilename)))
				{
					AudioCacheService.this.broadcastCancelled(filename);
					AudioCacheService.this.savingFilename = "";
					if ((AudioCacheService.this.queuedLoadFilename != null) && (AudioCacheService.this.queuedLoadFilename.length() > 0))
					{
						AudioCacheService.this.loadCache(AudioCacheService.this.queuedLoadFilename);
						AudioCacheService.this.queuedLoadFilename = "";
					}
				}
				return;
			}
			if ("com.galronor.gratatata_offline.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.galronor.gratatata_offline.extra.FILENAME");
				if ((filename != null) && (filename.equals(AudioCacheService.this.savingFilename)))
				{
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.savingFilename = "";
					if ((AudioCacheService.this.queuedLoadFilename != null) && (AudioCacheService.this.queuedLoadFilename.length() > 0))
					{
						AudioCacheService.this.loadCache(AudioCacheService.this.queuedLoadFilename);
						AudioCacheService.this.queuedLoadFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader results. Loads started by requestLoad carry MERGE_AND_DELETE and are merged
	 * into the current map. Loads started by loadCache make the loaded map current. A LOADED for
	 * any other file changes nothing.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.galronor.gratatata_offline.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.galronor.gratatata_offline.extra.FILENAME");
				if ((filename != null) && (filename.length() > 0)) {
					if (intent.getBooleanExtra("com.galronor.gratatata_offline.extra.MERGE_AND_DELETE", false))
					{
						// A merge load never set loadingFilename, so it is not cleared here. The
						// stamp marks the merged entries as unsaved.
						if (AudioCacheService.this.mergeCache(filename))
						{
							AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(filename);
						}
					}
					else if (filename.equals(AudioCacheService.this.currentFilename))
					{
						// Called with merge=true, so entries that changed while the file was
						// loading are kept in the loaded map.
						AudioCacheService.this.setCurrentCache(filename, true);
						if (filename.equals(AudioCacheService.this.queuedLoadFilename)) {
							AudioCacheService.this.queuedLoadFilename = "";
						}
						AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
						AudioCacheService.this.broadcastLoaded(filename);
						AudioCacheService.this.loadingFilename = "";
					}
				}
				return;
			}
			if ("com.galronor.gratatata_offline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.galronor.gratatata_offline.extra.FILENAME");
				if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFilename)))
				{
					AudioCacheService.this.broadcastCancelled(filename);
					AudioCacheService.this.loadingFilename = "";
				}
				return;
			}
			if ("com.galronor.gratatata_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.galronor.gratatata_offline.extra.FILENAME");
				if (intent.getBooleanExtra("com.galronor.gratatata_offline.extra.MERGE_AND_DELETE", false))
				{
					// Marking the file stops requestLoad from asking for it again. No error is
					// broadcast for a missing merge file.
					AudioCacheService.markNotFound(AudioCacheService.this, filename);

					return;
				}
				if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFilename)))
				{
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.loadingFilename = "";
				}
				return;
			}
			if ("com.galronor.gratatata_offline.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.galronor.gratatata_offline.extra.FILENAME");
				// Errors from merge loads, and errors for files other than the one loading, are
				// dropped.
				if ((intent.getBooleanExtra("com.galronor.gratatata_offline.extra.MERGE_AND_DELETE", false)) || (filename == null) || (!filename.equals(AudioCacheService.this.loadingFilename))) {
					return;
				}
				AudioCacheService.this.broadcastError();
				AudioCacheService.this.loadingFilename = "";
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads recorded in a non-current cache file. SAVED
	 * sends any autoplay intent and broadcasts DOWNLOADED. Each outcome lowers the foreground
	 * count only if the key is still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.galronor.gratatata_offline.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.galronor.gratatata_offline.extra.KEY");
				if ((key != null) && (key.length() > 0))
				{
					String localFilePath = intent.getStringExtra("com.galronor.gratatata_offline.extra.PATH");
					if (intent.getBooleanExtra("com.galronor.gratatata_offline.extra.AUTOPLAY", false))
					{
						PendingIntent localPendingIntent = intent.getParcelableExtra("com.galronor.gratatata_offline.extra.AUTOPLAY_INTENT");
						if (localPendingIntent != null) {
							try
							{
								localPendingIntent.send();
							}
							catch (PendingIntent.CanceledException localCanceledException) {}
						}
					}
					// If the downloader receiver has already removed this key, only the broadcast
					// is sent, so the count is not lowered twice.
					if (AudioCacheService.this.isDownloadPending(key))
					{
						AudioCacheService.this.removePendingDownload(key);
						AudioCacheService.this.broadcastDownloaded(key, localFilePath);
						AudioCacheService.this.onDownloadFinished();
					}
					else
					{
						AudioCacheService.this.broadcastDownloaded(key, localFilePath);
					}
				}
				return;
			}
			
			if ("com.galronor.gratatata_offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.galronor.gratatata_offline.extra.KEY");
				// Cancels and errors from the updater send no broadcast; they only release the
				// pending entry and its foreground count.
				if ((key != null) && (key.length() > 0) && (AudioCacheService.this.isDownloadPending(key)))
				{
					AudioCacheService.this.removePendingDownload(key);
					AudioCacheService.this.onDownloadFinished();
				}
				return;
			}
			if ("com.galronor.gratatata_offline.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.galronor.gratatata_offline.extra.KEY");
				if ((key != null) && (key.length() > 0) && (AudioCacheService.this.isDownloadPending(key)))
				{
					AudioCacheService.this.removePendingDownload(key);
					AudioCacheService.this.onDownloadFinished();
				}
			}
		}
	}
}
