/*
 * Runs LOAD, EXPAND, SAVE and CANCEL against each of the three playlist manager services in
 * MANAGERS. A Manager entry bundles a service class with its action and broadcast prefix, its
 * extras prefix, and method references to its static status and current-playlist accessors, since
 * the three services name these differently. Listeners are registered before an intent is started.
 * Host.await then delivers the intent to the service and idles the main looper until the stored
 * status, or the broadcast count, reaches the expected value. The current playlist is static and
 * is the same object as AudioService.playlist, so each loop sets it first.
 */
package com.galronor.gratatata_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Each action of the three playlist managers, run as Android runs them: an intent to the service,
 * results as local broadcasts and the stored status.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/** A playlist manager with the strings of its actions, broadcasts and extras. */
	private static final class Manager {
		final Class<? extends Service> type;
		final String prefix;
		final String extra;
		/**
		 * Reads the manager's stored status through the app context given by status().
		 */
		final Function<ContextWrapper, PlaylistStatus> status;
		/**
		 * Sets the manager's static current playlist; null clears it, as tests do before LOAD.
		 */
		final Consumer<Playlist> setCurrent;
		final Supplier<Playlist> current;

		Manager(Class<? extends Service> type, String prefix, String extra,
				Function<ContextWrapper, PlaylistStatus> status, Consumer<Playlist> setCurrent,
				Supplier<Playlist> current) {
			this.type = type;
			this.prefix = prefix;
			this.extra = extra;
			this.status = status;
			this.setCurrent = setCurrent;
			this.current = current;
		}

		/**
		 * Builds the full action by prefix, for example prefix + "action.LOAD", addresses the
		 * service class explicitly, and puts the file name under prefix-of-extras + "FILENAME";
		 * the CANCEL test passes null for the name.
		 */
		Intent intent(String action, String filename) {
			return new Intent(prefix + "action." + action, null, Host.app(), type)
					.putExtra(extra + "FILENAME", filename);
		}

		/**
		 * Each short name becomes prefix + "broadcast." + name, for example "PLAYLIST_LOADED", and
		 * the list fills as Host's receiver hears matching local broadcasts.
		 */
		List<Intent> listen(String... broadcasts) {
			String[] actions = new String[broadcasts.length];
			for (int i = 0; i < broadcasts.length; i++) {
				actions[i] = prefix + "broadcast." + broadcasts[i];
			}
			return Host.listen(actions);
		}

		PlaylistStatus status() {
			return status.apply(Host.app());
		}
	}

	/**
	 * The three entries do not share an action prefix or an extras prefix, so each intent and
	 * broadcast name must come from its own entry.
	 */
	private static final List<Manager> MANAGERS = Arrays.asList(
			new Manager(Audioplayer_1617348502_200991257b_PlaylistManager.class,
					"com.galronor.gratatata_offline.Audioplayer_1617348502_200991257b.PlaylistManager.",
					"com.galronor.gratatata_offline.PlaylistManager.extra.",
					Audioplayer_1617348502_200991257b_PlaylistManager::getStatus,
					Audioplayer_1617348502_200991257b_PlaylistManager::setLoadedPlaylist,
					Audioplayer_1617348502_200991257b_PlaylistManager::getLoadedPlaylist),
			new Manager(Audioplayer_1617348503_a58283aaa9_PlaylistManager.class,
					"com.exampledev.gratatata_offline.Audioplayer_1617348503_a58283aaa9.PlaylistManager.",
					"com.exampledev.gratatata_offline.PlaylistManager.extra.",
					Audioplayer_1617348503_a58283aaa9_PlaylistManager::getStatus,
					Audioplayer_1617348503_a58283aaa9_PlaylistManager::setCurrentPlaylist,
					Audioplayer_1617348503_a58283aaa9_PlaylistManager::getCurrentPlaylist),
			new Manager(Audioplayer_1617348505_988f0cf50c_PlaylistManager.class,
					"com.sampledev.gratatata_offline.Audioplayer_1617348505_988f0cf50c.PlaylistManager.",
					"com.sampledev.gratatata_offline.PlaylistManager.extra.",
					Audioplayer_1617348505_988f0cf50c_PlaylistManager::readStatus,
					Audioplayer_1617348505_988f0cf50c_PlaylistManager::setCurrentPlaylist,
					Audioplayer_1617348505_988f0cf50c_PlaylistManager::getCurrentPlaylist));

	private final Host host = new Host();

	/**
	 * currentIndex is 1 and author is "me" so the expand test can see which of them each manager
	 * keeps; each title becomes a file track under /music/.
	 */
	private static Playlist playlist(String id, String... titles) {
		Playlist p = new Playlist();
		p.id = id;
		p.name = id + " name";
		p.author = "me";
		p.currentIndex = 1;
		for (String title : titles) {
			p.tracks.add(new AudioItem("/music/" + title + ".mp3", title, "about " + title, "file"));
		}
		return p;
	}

	private static void write(String filename, String text) throws Exception {
		// Mode 0 is MODE_PRIVATE, so each write replaces an earlier file of that name.
		try (FileOutputStream out = Host.app().openFileOutput(filename, 0)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Every manager gets the same four array resources; the expand tests expect three tracks from
	 * them, the second titled "Evening" and the third a stream playlist.
	 */
	private static Intent expand(Manager m, String filename) {
		return m.intent("EXPAND", filename)
				.putExtra(m.extra + "FILES_RES_ID", R.array.audioplayer_1617348503_a58283aaa9_files)
				.putExtra(m.extra + "TITLES_RES_ID", R.array.audioplayer_1617348503_a58283aaa9_titles)
				.putExtra(m.extra + "DESCRIPTIONS_RES_ID", R.array.audioplayer_1617348503_a58283aaa9_descriptions)
				.putExtra(m.extra + "TRACK_TYPES_RES_ID", R.array.audioplayer_1617348503_a58283aaa9_track_types);
	}

	/**
	 * Only the status is awaited; tests that need a broadcast await its list separately.
	 */
	private void run(Manager m, Intent intent, PlaylistStatus until) {
		Host.app().startService(intent);
		host.await(() -> m.status() == until);
	}

	@Test
	public void loadGivesTheSavedPlaylist() throws Exception {
		for (Manager m : MANAGERS) {
			m.setCurrent.accept(null);
			new Playlist.PlaylistFile(playlist("mine", "One", "Two")).save(Host.app(), "mine.playlist");
			List<Intent> loaded = m.listen("PLAYLIST_LOADED");
			run(m, m.intent("LOAD", "mine.playlist"), PlaylistStatus.FRESH);
			host.await(() -> loaded.size() == 1);
			assertEquals("mine", loaded.get(0).getStringExtra(m.extra + "PLAYLIST_ID"));
			assertEquals("Two", m.current.get().tracks.get(1).title);
			assertEquals("about Two", m.current.get().tracks.get(1).description);
			// The loaded playlist must be the very object AudioService plays from, not a copy.
			assertSame(m.current.get(), AudioService.playlist);
		}
	}

	@Test
	public void loadRefusesAPlaylistOlderThanTheMaxAgeOrStampedInTheFuture() throws Exception {
		for (Manager m : MANAGERS) {
			m.setCurrent.accept(null);
			new Playlist.PlaylistFile(playlist("old")).save(Host.app(), "old.playlist");
			// 20 ms of sleep makes the file older than the 10 ms max age sent below, so LOAD ends
			// STALE.
			Thread.sleep(20);
			List<Intent> notLoaded = m.listen("PLAYLIST_NOT_LOADED");
			run(m, m.intent("LOAD", "old.playlist").putExtra(m.extra + "MAX_AGE_MILLISECS", 10L), PlaylistStatus.STALE);
			host.await(() -> notLoaded.size() == 1);
			assertEquals("STALE", notLoaded.get(0).getStringExtra(m.extra + "STATUS"));

			// Hand-written JSON with a timestamp one hour (3,600,000 ms) ahead of now.
			write("future.playlist", "{\"id\":\"future\",\"tracks\":[],\"timestamp\":"
					+ (System.currentTimeMillis() + 3_600_000L) + "}");
			// With no max age extra, a future timestamp still gives STALE.
			run(m, m.intent("LOAD", "future.playlist"), PlaylistStatus.STALE);
			// A max age of 0, as createLoadIntent gives, turns the check off.
			List<Intent> loaded = m.listen("PLAYLIST_LOADED");
			Host.app().startService(m.intent("LOAD", "future.playlist").putExtra(m.extra + "MAX_AGE_MILLISECS", 0L));
			host.await(() -> loaded.size() == 1);
			assertEquals("future", m.current.get().id);
		}
	}

	@Test
	public void loadReportsAMissingFileABadFileAndNoName() throws Exception {
		// Written once and shared by all three managers.
		write("bad.playlist", "not a playlist");
		for (Manager m : MANAGERS) {
			List<Intent> notLoaded = m.listen("PLAYLIST_NOT_LOADED");
			List<Intent> errors = m.listen("ERROR");
			run(m, m.intent("LOAD", "missing.playlist"), PlaylistStatus.NOT_FOUND);
			host.await(() -> notLoaded.size() == 1);
			assertEquals("NOT_FOUND", notLoaded.get(0).getStringExtra(m.extra + "STATUS"));

			// Content that is not a playlist leaves the file failed and the status ERROR_LOADING.
			Host.app().startService(m.intent("LOAD", "bad.playlist"));
			host.await(() -> notLoaded.size() == 2);
			assertEquals("ERROR_LOADING", notLoaded.get(1).getStringExtra(m.extra + "STATUS"));

			// An empty name is reported as an ERROR broadcast, not PLAYLIST_NOT_LOADED, with
			// status ERROR_LOADING.
			run(m, m.intent("LOAD", ""), PlaylistStatus.ERROR_LOADING);
			host.await(() -> errors.size() == 1);
			assertEquals("ERROR_LOADING", errors.get(0).getStringExtra(m.extra + "STATUS"));
		}
	}

	@Test
	public void expandFillsTheCurrentPlaylistFromTheArraysAndSavesIt() throws Exception {
		for (Manager m : MANAGERS) {
			Playlist base = playlist("base");
			// The base playlist has no tracks, so all three tracks after the expand come from the
			// arrays.
			m.setCurrent.accept(base);
			List<Intent> expanded = m.listen("PLAYLIST_EXPANDED");
			List<Intent> saved = m.listen("PLAYLIST_SAVED");
			// With SAVE_AFTER_EXPANDING the run ends at SAVED, after both PLAYLIST_EXPANDED and
			// PLAYLIST_SAVED.
			run(m, expand(m, "expanded.playlist").putExtra(m.extra + "SAVE_AFTER_EXPANDING", true),
					PlaylistStatus.SAVED);
			host.await(() -> expanded.size() == 1 && saved.size() == 1);
			assertEquals("base", expanded.get(0).getStringExtra(m.extra + "PLAYLIST_ID"));
			Playlist current = m.current.get();
			assertEquals("base", current.id);
			assertEquals("base name", current.name);
			assertEquals(3, current.tracks.size());
			assertEquals("Evening", current.tracks.get(1).title);
			assertEquals(true, current.tracks.get(2).isStreamPlaylist());
			// 502 carries the place reached over; 503 and 505 carry the author.
			if (m == MANAGERS.get(0)) {
				assertEquals(1, current.currentIndex);
			} else {
				assertEquals("me", current.author);
			}
			assertSame(current, AudioService.playlist);

			// Reading the file back confirms the expanded tracks reached disk, not just memory.
			Playlist.PlaylistFile file = new Playlist.PlaylistFile();
			file.load(Host.app(), "expanded.playlist");
			assertEquals("Radio", file.toPlaylist(Host.app()).tracks.get(2).title);
		}
	}

	@Test
	public void expandWithoutACurrentPlaylistFails() {
		for (Manager m : MANAGERS) {
			m.setCurrent.accept(null);
			List<Intent> errors = m.listen("ERROR");
			run(m, m.intent("EXPAND", "x.playlist"), PlaylistStatus.ERROR_EXPANDING);
			host.await(() -> errors.size() == 1);
		}
	}

	@Test
	public void saveWritesTheCurrentPlaylistAndFailsWithoutOneOrAName() throws Exception {
		for (Manager m : MANAGERS) {
			m.setCurrent.accept(playlist("saved", "One"));
			List<Intent> saved = m.listen("PLAYLIST_SAVED");
			List<Intent> errors = m.listen("ERROR");
			// Taken before the save, so the file's timestamp must be no earlier than this.
			long before = System.currentTimeMillis();
			run(m, m.intent("SAVE", "saved.playlist"), PlaylistStatus.SAVED);
			host.await(() -> saved.size() == 1);
			assertEquals("saved.playlist", saved.get(0).getStringExtra(m.extra + "FILENAME"));
			Playlist.PlaylistFile file = new Playlist.PlaylistFile();
			file.load(Host.app(), "saved.playlist");
			assertEquals("One", file.toPlaylist(Host.app()).tracks.get(0).title);
			assertEquals(true, file.timestamp >= before);

			// An empty file name gives ERROR_SAVING.
			run(m, m.intent("SAVE", ""), PlaylistStatus.ERROR_SAVING);
			m.setCurrent.accept(null);
			Host.app().startService(m.intent("SAVE", "none.playlist"));
			// The status is already ERROR_SAVING from the empty name, so only a second error
			// proves this save without a playlist has run.
			host.await(() -> m.status() == PlaylistStatus.ERROR_SAVING && errors.size() == 2);
			assertEquals(false, Host.app().getFileStreamPath("none.playlist").exists());
		}
	}

	@Test
	public void cancelStopsLoadingAndExpanding() throws Exception {
		// Saved once for all managers; each loop loads it after a cancel.
		new Playlist.PlaylistFile(playlist("kept")).save(Host.app(), "kept.playlist");
		for (Manager m : MANAGERS) {
			m.setCurrent.accept(playlist("before"));
			List<Intent> expanded = m.listen("PLAYLIST_EXPANDED");
			// This expand has no save flag, so only PLAYLIST_EXPANDED is awaited.
			Host.app().startService(expand(m, "before.playlist"));
			host.await(() -> expanded.size() == 1);
			Playlist before = m.current.get();
			List<Intent> errors = m.listen("ERROR");
			List<Intent> saved = m.listen("PLAYLIST_SAVED");
			// CANCEL carries no file name; the LOAD and EXPAND that follow must both stop short.
			Host.app().startService(m.intent("CANCEL", null));
			// The cancelled load must leave the current playlist as the same object.
			run(m, m.intent("LOAD", "kept.playlist"), PlaylistStatus.CANCELLED_LOADING);
			assertSame(before, m.current.get());
			run(m, expand(m, "before.playlist"), PlaylistStatus.CANCELLED_EXPANDING);
			assertSame(before, m.current.get());
			// A save runs after the expand has sent all it sends: one error each for the load and
			// the expand.
			Host.app().startService(m.intent("SAVE", "after.playlist"));
			host.await(() -> saved.size() == 1);
			assertEquals(2, errors.size());
		}
	}
}
