package com.galronor.gratatata_offline;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The offline cache's items keyed by URI, least recently used first. Past the capacity the least
 * recently used item is pushed out, and its downloaded file is deleted and reported to the
 * deleteListener. Saved to and loaded from a JSON file in the app's files.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDeleteResult(String key, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public volatile AudioCacheApi.StatusListener statusListener;
	public volatile DeleteListener deleteListener;

	private final Map<String, CacheItem> items;

	public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				if (size() <= capacity) {
					return false;
				}
				pushedOut(eldest.getValue());
				return true;
			}
		};
	}

	private void pushedOut(final CacheItem item) {
		if (!item.downloaded || item.fileName.isEmpty()) {
			return;
		}
		final String path = getDirectory() + File.separator + item.fileName;
		new DeleteFileTask(new DeleteFileTask.Callback() {
			@Override
			public void onComplete(boolean success) {
				DeleteListener listener = deleteListener;
				if (listener != null) {
					listener.onDeleteResult(item.key, path, success);
				}
			}
		}).execute(path);
	}

	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem(key);
			items.put(key, item);
		}
		return item;
	}

	/**
	 * Puts every item of other here, replacing an item under the same key.
	 */
	public synchronized void merge(AudioCacheMap other) {
		if (other == null || other == this) {
			return;
		}
		synchronized (other) {
			items.putAll(other.items);
		}
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Null for a key that is not in the cache.
	 */
	public synchronized CacheItem.Status getStatus(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.status : null;
	}

	public void setItemStatus(String key, CacheItem.Status status) {
		synchronized (this) {
			obtain(key).status = status;
		}
		AudioCacheApi.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	public void setItemStatus(String key, int size, CacheItem.Status status) {
		setItemSize(key, size);
		setItemStatus(key, status);
	}

	public synchronized void setItemSize(String key, int size) {
		obtain(key).size = size;
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		obtain(key).downloaded = downloaded;
	}

	/**
	 * True when a downloaded file is recorded for key; whether it is still on disk is not checked.
	 */
	public synchronized boolean hasFile(String key) {
		CacheItem item = items.get(key);
		return item != null && item.downloaded && !item.fileName.isEmpty();
	}

	public synchronized String getFilePath(String key) {
		String fileName = getFileName(key);
		return fileName.isEmpty() ? "" : getDirectory() + File.separator + fileName;
	}

	public synchronized String getFileName(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.fileName : "";
	}

	public synchronized void setFileName(String key, String fileName) {
		obtain(key).fileName = fileName != null ? fileName : "";
	}

	/**
	 * A name not yet taken in the directory: a hash of the URI, numbered when that is taken, with
	 * the extension of its last segment.
	 */
	public String generateFileName(String key) {
		String base = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
		String segment = key.substring(key.lastIndexOf('/') + 1).split("[?#]", 2)[0];
		int dot = segment.lastIndexOf('.');
		String extension = dot >= 0 && segment.length() - dot <= 6 ? segment.substring(dot) : "";
		String name = base + extension;
		for (int i = 1; new File(getDirectory(), name).exists(); i++) {
			name = base + "-" + i + extension;
		}
		return name;
	}

	/**
	 * Where downloads go, on the external storage.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
				"gratatata_offline").getAbsolutePath();
	}

	/**
	 * Writes every item to filename in the app's files.
	 */
	public void save(Context context, String filename) throws IOException {
		JSONArray array = new JSONArray();
		try {
			synchronized (this) {
				for (CacheItem item : items.values()) {
					array.put(new JSONObject()
							.put("key", item.key)
							.put("status", item.status.name())
							.put("size", item.size)
							.put("downloaded", item.downloaded)
							.put("fileName", item.fileName));
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		File file = context.getFileStreamPath(filename);
		File part = new File(file.getPath() + ".part");
		try (FileOutputStream out = new FileOutputStream(part)) {
			out.write(array.toString().getBytes(StandardCharsets.UTF_8));
		}
		if (!part.renameTo(file)) {
			throw new IOException("Unable to write " + file);
		}
	}

	/**
	 * Reads the items that save wrote to filename in the app's files.
	 *
	 * @throws java.io.FileNotFoundException when there is no such file.
	 */
	public static AudioCacheMap load(Context context, String filename, int capacity)
			throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (FileInputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
		}
		AudioCacheMap map = new AudioCacheMap(capacity, null);
		try {
			JSONArray array = new JSONArray(bytes.toString("UTF-8"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				CacheItem item = map.obtain(o.getString("key"));
				item.status = CacheItem.Status.valueOf(o.getString("status"));
				item.size = o.getInt("size");
				item.downloaded = o.getBoolean("downloaded");
				item.fileName = o.getString("fileName");
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
		return map;
	}
}
