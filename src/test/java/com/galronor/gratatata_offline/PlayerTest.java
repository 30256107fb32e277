/*
 * Runs the two player activities in PLAYERS as their user does, against a playlist the test
 * writes. setUp starts a loopback HTTP server that answers /radio.m3u with a one-entry M3U and
 * every other path with 404. It saves a three-track playlist under each player's PLAYLIST_FILENAME
 * and clears both managers' current playlists, so the screens show what the file holds. open
 * builds an activity and calls Host.await, which delivers started services and idles the main
 * looper, until the grid has bound three children. choose clicks a track and waits until the
 * progress dialog is no longer the latest one. One Host serves both players in a test, so services
 * created for the first player stay alive for the second.
 */
package com.galronor.gratatata_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/**
 * The player screens as their user runs them, each with a playlist of the user's own saved under
 * the player's file name: a file track, a stream playlist that resolves and one that does not.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	private static final List<Class<? extends Activity>> PLAYERS = Arrays.asList(
			Audioplayer_1617348503_a58283aaa9.class, Audioplayer_1617348505_988f0cf50c.class);

	/**
	 * JUnit makes a new test instance for each test, so each test gets a fresh Host and a fresh
	 * LocalBroadcastManager.
	 */
	private final Host host = new Host();
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		// Host.http binds port 0, so the system picks a free port; Host.url reads that port back.
		server = Host.http(exchange -> {
			if (exchange.getRequestURI().getPath().equals("/radio.m3u")) {
				// The single entry is relative, so it resolves against the playlist's URL.
				Host.reply(exchange, 200, "audio/x-mpegurl", "#EXTM3U\nlive/1.mp3\n".getBytes());
			} else {
				Host.reply(exchange, 404, "text/plain", "gone".getBytes());
			}
		});
		Playlist mine = new Playlist();
		mine.id = "mine";
		mine.tracks.add(new AudioItem("/music/mine.mp3", "Mine", "my track", "file"));
		mine.tracks.add(new AudioItem(Host.url(server, "/radio.m3u"), "My radio", "my stream", "playlist"));
		// Any path but /radio.m3u gets 404, so this track's playlist can never be fetched; its
		// description is empty.
		mine.tracks.add(new AudioItem(Host.url(server, "/gone.m3u"), "Gone", "", "playlist"));
		new Playlist.PlaylistFile(mine).save(Host.app(), Audioplayer_1617348503_a58283aaa9.PLAYLIST_FILENAME);
		new Playlist.PlaylistFile(mine).save(Host.app(), Audioplayer_1617348505_988f0cf50c.PLAYLIST_FILENAME);
		// The current playlist is static, so one left over from another test would take the place
		// of the saved file.
		Audioplayer_1617348503_a58283aaa9_PlaylistManager.setCurrentPlaylist(null);
		Audioplayer_1617348505_988f0cf50c_PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private RecyclerView open(Class<? extends Activity> player) {
		Activity activity = Robolectric.buildActivity(player).setup().get();
		// The content view's first child is taken to be the track grid.
		RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// Three children means all three saved tracks are bound; until then, clicks by index would
		// miss.
		host.await(() -> list.getChildCount() == 3);
		return list;
	}

	/**
	 * Chooses a track: dialog 3 shows while its info is fetched, then the info dialog, 2.
	 */
	private AlertDialog choose(RecyclerView list, int track) {
		list.getChildAt(track).performClick();
		// Checked before any looper runs, so the progress dialog must be shown by the click
		// itself.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		host.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return (AlertDialog) dialog;
	}

	@Test
	public void listsMyOwnPlaylist() {
		for (Class<? extends Activity> player : PLAYERS) {
			RecyclerView list = open(player);
			assertEquals("Mine", ((TextView) list.getChildAt(0)).getText().toString());
			assertEquals("Gone", ((TextView) list.getChildAt(2)).getText().toString());
		}
	}

	@Test
	public void aFileTrackShowsWhatTheMediaFrameworkReports() {
		// The shadow keys metadata by data source path, so only the file track at this path
		// reports these values.
		ShadowMediaMetadataRetriever.addMetadata("/music/mine.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata("/music/mine.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
		ShadowMediaMetadataRetriever.addMetadata("/music/mine.mp3", MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
		for (Class<? extends Activity> player : PLAYERS) {
			AlertDialog info = choose(open(player), 0);
			assertEquals("Mine", shadowOf(info).getTitle().toString());
			// startsWith allows more lines after artist, album and genre.
			assertTrue(shadowOf(info).getMessage().toString().startsWith("Ann\nFirst\nJazz\n"));
		}
	}

	@Test
	public void aStreamPlaylistThatResolvesShowsItsTitleAndPathOrDescription() {
		// The two players fill the info message differently: the first shows the playlist URL, the
		// second the track's description.
		String[] expected = { Host.url(server, "/radio.m3u"), "my stream" };
		for (int i = 0; i < 2; i++) {
			AlertDialog info = choose(open(PLAYERS.get(i)), 1);
			assertEquals("My radio", shadowOf(info).getTitle().toString());
			assertEquals(expected[i], shadowOf(info).getMessage().toString());
		}
	}

	@Test
	public void aStreamPlaylistThatCannotBeFetchedShowsTheToast() {
		for (Class<? extends Activity> player : PLAYERS) {
			// Without the reset, the previous player's toast would satisfy the await at once.
			ShadowToast.reset();
			RecyclerView list = open(player);
			list.getChildAt(2).performClick();
			host.await(() -> ShadowToast.getLatestToast() != null);
			// No info dialog follows dialog 3.
			assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
			// The progress dialog is still the latest dialog, because no info dialog has replaced
			// it.
			assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		}
	}

	@Test
	public void theGridHasMoreColumnsWhenTheListIsWider() {
		RecyclerView portrait = open(PLAYERS.get(0));
		// "+land" switches orientation only for activities built after this call; the portrait
		// list keeps its width.
		RuntimeEnvironment.setQualifiers("+land");
		RecyclerView landscape = open(PLAYERS.get(0));
		// Waits for the landscape list to be laid out wider before the span counts are compared.
		host.await(() -> landscape.getWidth() > portrait.getWidth());
		assertEquals(2, ((GridLayoutManager) portrait.getLayoutManager()).getSpanCount());
		assertEquals(3, ((GridLayoutManager) landscape.getLayoutManager()).getSpanCount());
	}
}
