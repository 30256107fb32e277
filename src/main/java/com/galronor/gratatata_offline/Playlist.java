package com.galronor.gratatata_offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its details, the place playback reached, and its tracks.
 */
public class Playlist {
	public String id;
	public String name;
	public String description;
	public int version;
	public String author;
	public String language;
	public boolean shuffle;
	public int currentIndex;
	public boolean repeat;
	public long position;
	public String basePath;
	public String category;
	public String coverPath;
	public final List<AudioItem> tracks = new ArrayList<>();

	/**
	 * A playlist saved as JSON in the app's files, with the time it was saved. Loading runs on the
	 * caller's thread; another thread may set state to CANCELLED to stop it.
	 */
	static class PlaylistFile {
		enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		volatile LoaderState state = LoaderState.PENDING;
		/** When the playlist was saved, in milliseconds since the epoch. */
		long timestamp;
		private Playlist playlist;

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file. Content that is not a playlist leaves the FAILED state.
		 *
		 * @throws java.io.FileNotFoundException when there is no such file.
		 * @throws IOException when it cannot be read.
		 */
		void load(Context context, String filename) throws IOException {
			if (state == LoaderState.CANCELLED) {
				return;
			}
			state = LoaderState.RUNNING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0 && state != LoaderState.CANCELLED; ) {
					bytes.write(buffer, 0, n);
				}
			} catch (IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			}
			try {
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				Playlist p = new Playlist();
				p.id = json.getString("id");
				p.name = json.optString("name");
				p.description = json.optString("description");
				p.version = json.optInt("version");
				p.author = json.optString("author");
				p.language = json.optString("language");
				p.shuffle = json.optBoolean("shuffle");
				p.currentIndex = json.optInt("currentIndex");
				p.repeat = json.optBoolean("repeat");
				p.position = json.optLong("position");
				p.basePath = json.optString("basePath");
				p.category = json.optString("category");
				p.coverPath = json.optString("coverPath");
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length() && state != LoaderState.CANCELLED; i++) {
					JSONObject t = tracks.getJSONObject(i);
					p.tracks.add(new AudioItem(t.getString("path"), t.optString("title"),
							t.optString("description"), t.optString("trackType")));
				}
				timestamp = json.getLong("timestamp");
				playlist = p;
				setState(LoaderState.DONE);
			} catch (JSONException e) {
				setState(LoaderState.FAILED);
			}
		}

		/**
		 * Writes the playlist, stamped with the current time.
		 */
		void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			Playlist p = playlist;
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : p.tracks) {
					tracks.put(new JSONObject()
							.put("path", item.path)
							.put("title", item.title)
							.put("description", item.description)
							.put("trackType", item.trackType));
				}
				timestamp = System.currentTimeMillis();
				JSONObject json = new JSONObject()
						.put("timestamp", timestamp)
						.put("id", p.id)
						.put("name", p.name)
						.put("description", p.description)
						.put("version", p.version)
						.put("author", p.author)
						.put("language", p.language)
						.put("shuffle", p.shuffle)
						.put("currentIndex", p.currentIndex)
						.put("repeat", p.repeat)
						.put("position", p.position)
						.put("basePath", p.basePath)
						.put("category", p.category)
						.put("coverPath", p.coverPath)
						.put("tracks", tracks);
				try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
				state = LoaderState.DONE;
			} catch (JSONException | IOException e) {
				state = LoaderState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		/**
		 * The playlist loaded, or the one given to save.
		 */
		Playlist toPlaylist(Context context) {
			return playlist;
		}

		/** A CANCELLED state set by another thread is kept. */
		private synchronized void setState(LoaderState newState) {
			if (state != LoaderState.CANCELLED) {
				state = newState;
			}
		}

		boolean isPending() {
			return state == LoaderState.PENDING;
		}

		boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		boolean isFailed() {
			return state == LoaderState.FAILED;
		}
	}

	/**
	 * Builds a playlist with the given id and name, the details set on it, and the tracks from the
	 * parallel arrays given to expand. cancel, from another thread, stops it.
	 */
	static class PlaylistExpander {
		private final String id;
		private final String name;
		String description;
		int version;
		String author;
		String language;
		boolean shuffle;
		int currentIndex;
		boolean repeat;
		long position;
		String basePath;
		String category;
		String coverPath;
		private final List<AudioItem> tracks = new ArrayList<>();
		private volatile PlaylistFile.LoaderState state = PlaylistFile.LoaderState.PENDING;

		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Adds a track for each file; a missing title, description or type is left empty.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (state == PlaylistFile.LoaderState.CANCELLED) {
				return this;
			}
			state = PlaylistFile.LoaderState.RUNNING;
			for (int i = 0; i < files.length && state != PlaylistFile.LoaderState.CANCELLED; i++) {
				tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
			}
			synchronized (this) {
				if (state != PlaylistFile.LoaderState.CANCELLED) {
					state = PlaylistFile.LoaderState.DONE;
				}
			}
			return this;
		}

		private static String at(String[] values, int i) {
			return values != null && i < values.length ? values[i] : "";
		}

		/**
		 * The playlist, or null once cancelled.
		 */
		Playlist build() {
			if (isCancelled()) {
				return null;
			}
			Playlist p = new Playlist();
			p.id = id;
			p.name = name;
			p.description = description;
			p.version = version;
			p.author = author;
			p.language = language;
			p.shuffle = shuffle;
			p.currentIndex = currentIndex;
			p.repeat = repeat;
			p.position = position;
			p.basePath = basePath;
			p.category = category;
			p.coverPath = coverPath;
			p.tracks.addAll(tracks);
			return p;
		}

		synchronized void cancel() {
			state = PlaylistFile.LoaderState.CANCELLED;
		}

		boolean isPending() {
			return state == PlaylistFile.LoaderState.PENDING;
		}

		boolean isRunning() {
			return state == PlaylistFile.LoaderState.RUNNING;
		}

		boolean isCancelled() {
			return state == PlaylistFile.LoaderState.CANCELLED;
		}
	}
}
