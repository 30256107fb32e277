/*
 * Robolectric tests that drive AudioCacheService through started intents, its bound API and its
 * local broadcasts, against an HTTP server whose track responses are stretched over time. setUp
 * registers the cache filenames, starts the server and binds the service. Each test then listens
 * for broadcasts before triggering the step that sends them, and waits on them with host.await.
 * The tests cover downloading, already-cached and overwritten tracks, cancelling, deleting,
 * saving, loading and merging cache files, failures, and eviction from a full AudioCacheMap.
 */
package com.galronor.gratatata_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each job of the offline cache through AudioCacheService, started and bound as Android does, with
 * its helper services and an HTTP server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String ACTION = "com.galronor.gratatata_offline.AudioCache.action.";
	private static final String BROADCAST = "com.galronor.gratatata_offline.AudioCache.broadcast.";
	private static final String EXTRA = "com.galronor.gratatata_offline.extra.";

	private final Host host = new Host();
	private HttpServer server;
	private AudioCacheService service;
	/**
	 * Written by the test thread and read by the server's handler thread, so volatile makes a
	 * change visible to the next request.
	 */
	private volatile byte trackByte;

	@Before
	public void setUp() throws Exception {
		// Downloads need writable external storage; failuresAreReported later switches it to
		// read-only.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every cache filename the tests use is registered before the service is created.
		for (String name : new String[] { "index.cache", "saved.cache", "other.cache", "late.cache" }) {
			AudioCacheService.registerCache(name, null);
		}
		// A track /name-N.mp3 is sent as N chunks of 1 KiB of trackByte, ten chunks a second; an
		// .html path answers with a web page.
		server = Host.http(exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.endsWith(".html")) {
				Host.reply(exchange, 200, "text/html; charset=utf-8", "<html></html>".getBytes());
				return;
			}
			// "/first-3.mp3" splits on - and . into "/first", "3" and "mp3", so element 1 gives 3
			// chunks.
			int chunks = Integer.parseInt(path.split("[-.]")[1]);
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// The declared length is exact, 3 chunks giving 3072 bytes, so the downloader knows
			// the total.
			exchange.sendResponseHeaders(200, chunks * 1024L);
			try (OutputStream out = exchange.getResponseBody()) {
				byte[] chunk = new byte[1024];
				Arrays.fill(chunk, trackByte);
				for (int i = 0; i < chunks; i++) {
					out.write(chunk);
					out.flush();
					// The pause lets a test see DOWNLOADING and cancel in time: /long-100.mp3
					// takes about ten seconds.
					Thread.sleep(100);
				}
			} catch (Exception e) {
				// The download was cancelled.
			}
		});
		// The service is taken from its binder, the way a bound client gets it, so tests can call
		// its methods directly.
		service = (AudioCacheService) ((ServiceBinder<?>) host.service(AudioCacheService.class)
				.onBind(new Intent(Host.app(), AudioCacheService.class))).getService();
	}

	@After
	public void tearDown() {
		// Stops at once, with no delay for open exchanges.
		server.stop(0);
	}

	private static Intent action(String name, String uri) {
		return new Intent(ACTION + name, null, Host.app(), AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", uri);
	}

	private void download(String uri) {
		// Listening before the start keeps a fast DOWNLOADED broadcast from being missed.
		List<Intent> downloaded = Host.listen(BROADCAST + "DOWNLOADED");
		Host.app().startService(action("DOWNLOAD", uri));
		host.await(() -> !downloaded.isEmpty());
	}

	@Test
	public void downloadsTwoTracksWithProgressAndSavesTheCacheAtTheEnd() throws Exception {
		service.switchCache("index.cache");
		String first = Host.url(server, "/first-3.mp3");
		String second = Host.url(server, "/second-2.mp3");
		List<Intent> changes = Host.listen(BROADCAST + "STATUS_CHANGE");
		List<Intent> downloaded = Host.listen(BROADCAST + "DOWNLOADED");
		List<Intent> saved = Host.listen(BROADCAST + "SAVED");
		Host.app().startService(action("DOWNLOAD", first));
		// The second track is queued through the bound API while the first is started by intent.
		assertTrue(service.queueDownload(second));

		NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// A progress maximum of 3072 shows the notification follows the first track's declared
		// length.
		host.await(() -> {
			Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
			return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 3072;
		});
		host.await(() -> downloaded.size() == 2 && saved.size() == 1);

		List<String> statuses = new ArrayList<>();
		for (Intent change : changes) {
			if (first.equals(change.getStringExtra(EXTRA + "FILE"))) {
				statuses.add(change.getStringExtra(EXTRA + "STATUS"));
			}
		}
		// Only the first track's changes are kept; it moves through these three states in this
		// order.
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
		assertEquals(3072, new File(service.getFilePath(first)).length());
		assertEquals(2048, new File(service.getFilePath(second)).length());
		assertTrue(service.isItemCached(second));
		assertTrue(service.hasCachedFile(second));
		assertTrue(service.getCacheItem(second).downloaded);
		// One SAVED after both downloads names the current cache file, and the file on disk
		// already lists the first track.
		assertEquals("index.cache", saved.get(0).getStringExtra(EXTRA + "FILENAME"));
		assertTrue(AudioCacheMap.load(Host.app(), "index.cache", 10).hasFile(first));
	}

	@Test
	public void aTrackWhoseFileIsThereIsAlreadyInCache() {
		String uri = Host.url(server, "/track-1.mp3");
		download(uri);
		List<Intent> already = Host.listen(BROADCAST + "ALREADY_IN_CACHE");
		Host.app().startService(action("DOWNLOAD", uri));
		host.await(() -> already.size() == 1);
		// The repeat request is answered without a new download, with the same path and the item
		// left READY.
		assertEquals(service.getFilePath(uri), already.get(0).getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).status);
		// Nothing is downloading, so no download notification stays.
		NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
	}

	@Test
	public void overwriteFetchesATrackThatChangedOnTheServer() throws Exception {
		String uri = Host.url(server, "/track-1.mp3");
		download(uri);
		// A served byte of 7 instead of the default 0 shows the file was fetched again rather than
		// kept.
		trackByte = 7;
		List<Intent> downloaded = Host.listen(BROADCAST + "DOWNLOADED");
		Host.app().startService(action("DOWNLOAD", uri).putExtra(EXTRA + "OVERWRITE", true));
		host.await(() -> !downloaded.isEmpty());
		assertEquals(7, Files.readAllBytes(new File(service.getFilePath(uri)).toPath())[0]);
	}

	@Test
	public void cancelDownloadStopsARunningDownload() {
		String uri = Host.url(server, "/long-100.mp3");
		Host.app().startService(action("DOWNLOAD", uri));
		// Cancelling only once the item is DOWNLOADING tests stopping a transfer in progress, not
		// a queued one.
		host.await(() -> service.getCacheItem(uri).status == CacheItem.Status.DOWNLOADING);
		service.cancelDownload(uri);
		host.await(() -> service.getCacheItem(uri).status == CacheItem.Status.CANCELLED);
		// Neither the target file nor a cache record of it may remain.
		assertFalse(new File(service.getFilePath(uri)).exists());
		assertFalse(service.hasCachedFile(uri));
	}

	@Test
	public void deleteRemovesADownloadedTrack() {
		String uri = Host.url(server, "/track-1.mp3");
		download(uri);
		String path = service.getFilePath(uri);
		List<Intent> deleted = Host.listen(BROADCAST + "DELETED");
		Host.app().startService(action("DELETE", uri));
		host.await(() -> deleted.size() == 1);
		assertFalse(new File(path).exists());
		// After deletion the item reads READY and has no cached file.
		assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).status);
		assertFalse(service.hasCachedFile(uri));
	}

	@Test
	public void aSavedCacheComesBackInANewService() {
		service.switchCache("saved.cache");
		service.setItemStatus("http://tracks/kept.mp3", 1234, CacheItem.Status.READY);
		List<Intent> saved = Host.listen(BROADCAST + "SAVED");
		Host.app().startService(new Intent(ACTION + "SAVE_CACHE", null, Host.app(), AudioCacheService.class));
		host.await(() -> saved.size() == 1);

		// A new service instance has to load saved.cache itself, so the 1234 size can only come
		// from the file.
		host.stop(AudioCacheService.class);
		AudioCacheService.registerCache("saved.cache", null);
		AudioCacheService fresh = host.service(AudioCacheService.class);
		List<Intent> loaded = Host.listen(BROADCAST + "LOADED");
		fresh.switchCache("saved.cache");
		host.await(() -> loaded.size() == 1);
		assertEquals(1234, fresh.getCacheItem("http://tracks/kept.mp3").size);
	}

	@Test
	public void theFirstSwitchKeepsTheItemsGatheredSoFar() throws Exception {
		// Both tracks are downloaded before any switchCache call.
		String first = Host.url(server, "/first-1.mp3");
		String second = Host.url(server, "/second-1.mp3");
		download(first);
		download(second);
		List<Intent> errors = Host.listen(BROADCAST + "ERROR");
		service.switchCache("late.cache");
		// The loader finds no such file yet.
		host.await(() -> errors.size() == 1);
		// The ERROR from the missing file does not drop the items gathered before the first
		// switch.
		assertTrue(service.hasCachedFile(first) && service.hasCachedFile(second));

		List<Intent> saved = Host.listen(BROADCAST + "SAVED");
		Host.app().startService(new Intent(ACTION + "SAVE_CACHE", null, Host.app(), AudioCacheService.class));
		host.await(() -> saved.size() == 1);
		// Saving then writes those items into late.cache.
		AudioCacheMap file = AudioCacheMap.load(Host.app(), "late.cache", 10);
		assertTrue(file.hasFile(first) && file.hasFile(second));
	}

	@Test
	public void requestLoadMergesAnotherCacheFileAndDeletesIt() throws Exception {
		// other.cache is written directly through AudioCacheMap, bypassing the service, with
		// capacity 10 and no listener.
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setItemStatus("http://tracks/other.mp3", 99, CacheItem.Status.READY);
		other.save(Host.app(), "other.cache");
		service.switchCache("index.cache");
		service.setItemStatus("http://tracks/mine.mp3", CacheItem.Status.READY);
		List<Intent> loaded = Host.listen(BROADCAST + "LOADED");
		service.requestLoad("other.cache");
		// Waiting also for other.cache to disappear checks that the merged file is deleted after
		// loading.
		host.await(() -> loaded.size() == 1 && !Host.app().getFileStreamPath("other.cache").exists());
		assertEquals("other.cache", loaded.get(0).getStringExtra(EXTRA + "FILENAME"));
		assertEquals(99, service.getCacheItem("http://tracks/other.mp3").size);
		// The item set before the merge survives it.
		assertTrue(service.isItemCached("http://tracks/mine.mp3"));
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
		service.switchCache("index.cache");
		String uri = "http://tracks/elsewhere.mp3";
		String path = new File(Environment.getExternalStorageDirectory(), "elsewhere.mp3").getPath();
		List<Intent> downloaded = Host.listen(BROADCAST + "DOWNLOADED");
		// The broadcast is faked as if FileDownloader had finished a download meant for
		// other.cache, not the current index.cache.
		LocalBroadcastManager.getInstance(Host.app()).sendBroadcast(
				new Intent("com.galronor.gratatata_offline.FileDownloader.broadcast.DOWNLOADED")
						.putExtra(EXTRA + "FROM_URI", uri)
						.putExtra(EXTRA + "TO_PATH", path)
						.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.cache"));
		host.await(() -> downloaded.size() == 1);
		assertEquals(path, downloaded.get(0).getStringExtra(EXTRA + "TO_PATH"));
		AudioCacheMap recorded = AudioCacheMap.load(Host.app(), "other.cache", 10);
		assertTrue(recorded.hasFile(uri));
		// The record goes into other.cache under the last name in the path, and the current cache
		// gains nothing.
		assertEquals("elsewhere.mp3", recorded.getFileName(uri));
		assertFalse(service.isItemCached(uri));
	}

	@Test
	public void failuresAreReported() throws Exception {
		String page = Host.url(server, "/page.html");
		List<Intent> errors = Host.listen(BROADCAST + "ERROR");
		// The server answers .html paths with text/html, and the download ends in ERROR status
		// with no file.
		Host.app().startService(action("DOWNLOAD", page));
		host.await(() -> service.getCacheItem(page).status == CacheItem.Status.ERROR && errors.size() == 1);
		assertFalse(new File(service.getFilePath(page)).exists());

		// A cache file that cannot be read.
		Files.write(Host.app().getFileStreamPath("index.cache").toPath(), "{".getBytes());
		// A lone { is not valid JSON, so loading it sends the second ERROR.
		Host.app().startService(new Intent(ACTION + "LOAD_CACHE", null, Host.app(), AudioCacheService.class)
				.putExtra(EXTRA + "FILENAME", "index.cache"));
		host.await(() -> errors.size() == 2);

		// A track never in the cache cannot be deleted.
		assertFalse(service.deleteCachedFile("http://tracks/never.mp3"));
		// This comes last so the read-only state does not affect the earlier steps; setUp mounts
		// storage writable again for the next test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertFalse(service.startDownload(Host.url(server, "/track-1.mp3"), false, false, null));
	}

	@Test
	public void anItemPushedOutPastTheCapacityHasItsFileDeleted() throws Exception {
		final List<String> deleted = new ArrayList<>();
		// Capacity 2, with a listener that records the key and result of each file deletion.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
		new File(map.getDirectory()).mkdirs();
		for (String key : new String[] { "a", "b", "c" }) {
			map.setFileName(key, key + ".mp3");
			// An empty file is created at each item's path before it is marked downloaded.
			new FileOutputStream(map.getFilePath(key)).close();
			map.setDownloaded(key, true);
		}
		File first = new File(map.getDirectory(), "a.mp3");
		// The third item pushes a out past capacity 2; the wait allows for the deletion finishing
		// later.
		host.await(() -> deleted.size() == 1);
		assertEquals("a true", deleted.get(0));
		assertFalse(first.exists());
		assertFalse(map.contains("a"));
		assertTrue(map.hasFile("c"));
	}
}
