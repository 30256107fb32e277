/*
 * Shows one playlist as a list of track titles and, when a title is tapped, that track's details
 * in a dialog. On create it registers for the playlist manager's local broadcasts and then asks
 * the manager to load PLAYLIST_FILENAME. A not-loaded reply starts an expansion from four
 * string-array resources with saving on. A loaded or expanded reply copies the manager's current
 * playlist into the adapter. A tap shows spinner dialog 3 while the info is fetched, then the
 * nested callbacks fill the shared info fields on the UI thread, rebuild infoText and recreate
 * dialog 2, so those fields must be set before dialog 2 is shown.
 */
package com.galronor.gratatata_offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Player screen: lists the tracks of its playlist, which its playlist manager loads from its file
 * or, failing that, expands from the shipped arrays and saves; choosing a track shows its info.
 */
public class Audioplayer_1617348503_a58283aaa9 extends Activity {
	/**
	 * Passed as the file to load, as the file the expansion is saved to, and as the base
	 * playlist's id.
	 */
	static final String PLAYLIST_FILENAME = "Audioplayer_1617348503_a58283aaa9.playlist";

	/**
	 * Set by AudioItemResultListener.onError and reset to null by clearErrorMessage whenever info
	 * is shown.
	 */
	String errorMessage;
	/**
	 * Written by the callbacks on the UI thread before dialog 2 is shown: infoTitle becomes the
	 * dialog title and the rest feed buildInfoText.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoPath;
	boolean trackInfoReady;
	/**
	 * Message of dialog 2, empty until buildInfoText first runs.
	 */
	private String infoText = "";

	/**
	 * Backing list for the adapter, replaced whole by showPlaylist; adapter positions index it
	 * directly.
	 */
	private final List<AudioItem> tracks = new ArrayList<>();
	private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			TextView view = new TextView(parent.getContext());
			// setPadding takes pixels while setTextSize(float) takes scaled pixels, so the text
			// follows the user's font size but the padding does not.
			view.setPadding(24, 32, 24, 32);
			view.setTextSize(18);
			return new RecyclerView.ViewHolder(view) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			final AudioItem item = tracks.get(position);
			((TextView) holder.itemView).setText(item.title);
			// The listener is set again on every bind, so a recycled view opens the item now bound
			// to it, not the one it showed before.
			holder.itemView.setOnClickListener(v -> showTrackInfo(item));
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A not-loaded reply starts the fallback expansion, whose EXPANDED reply then comes
			// back to this receiver.
			if (Audioplayer_1617348503_a58283aaa9_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				expandShippedPlaylist();
			} else {
				// LOADED and EXPANDED both land here; the playlist is read from the manager, not
				// from the intent's extras.
				showPlaylist(Audioplayer_1617348503_a58283aaa9_PlaylistManager.getCurrentPlaylist());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RecyclerView list = new RecyclerView(this);
		list.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		list.setAdapter(adapter);
		setContentView(list);

		IntentFilter filter = new IntentFilter();
		filter.addAction(Audioplayer_1617348503_a58283aaa9_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audioplayer_1617348503_a58283aaa9_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audioplayer_1617348503_a58283aaa9_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		// Started only after the receiver is registered, because a local broadcast sent while no
		// receiver matches is lost and the list would stay empty.
		startService(Audioplayer_1617348503_a58283aaa9_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		// Unregistered so that a late reply from the manager does not reach a destroyed activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	/**
	 * Nothing saved loads: the manager expands a base playlist from the shipped arrays and saves it.
	 */
	private void expandShippedPlaylist() {
		Playlist base = new Playlist();
		base.id = PLAYLIST_FILENAME;
		base.name = getTitle().toString();
		// Made current before the expand request is sent, so it is in place before the manager
		// handles that request.
		Audioplayer_1617348503_a58283aaa9_PlaylistManager.setCurrentPlaylist(base);
		Intent intent = new Intent(Audioplayer_1617348503_a58283aaa9_PlaylistManager.ACTION_EXPAND, null,
				this, Audioplayer_1617348503_a58283aaa9_PlaylistManager.class);
		// Passed as resource ids rather than contents; the manager reads the arrays itself.
		intent.putExtra(Audioplayer_1617348503_a58283aaa9_PlaylistManager.EXTRA_FILES_RES_ID, R.array.audioplayer_1617348503_a58283aaa9_files);
		intent.putExtra(Audioplayer_1617348503_a58283aaa9_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.audioplayer_1617348503_a58283aaa9_titles);
		intent.putExtra(Audioplayer_1617348503_a58283aaa9_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.audioplayer_1617348503_a58283aaa9_descriptions);
		intent.putExtra(Audioplayer_1617348503_a58283aaa9_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.audioplayer_1617348503_a58283aaa9_track_types);
		intent.putExtra(Audioplayer_1617348503_a58283aaa9_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
		// With saving on, the manager writes the expanded playlist to PLAYLIST_FILENAME, so a
		// later load can find it.
		intent.putExtra(Audioplayer_1617348503_a58283aaa9_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	private void showPlaylist(Playlist playlist) {
		// A null playlist leaves the list empty; notifyDataSetChanged redraws every row because
		// the whole list was replaced.
		tracks.clear();
		if (playlist != null) {
			tracks.addAll(playlist.tracks);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Shows dialog 3 while the info is fetched off the UI thread; the callbacks then show dialog 2.
	 */
	private void showTrackInfo(final AudioItem item) {
		// Dialog 3 goes up before any work starts, and the callbacks below remove it when a result
		// arrives.
		showDialog(3);
		if (item.isStreamPlaylist()) {
			// Stream playlists are resolved rather than read; the listener passes the outcome on
			// to onPlaylistResolved.
			new PlaylistRequest(item.path, new AudioItemResultListener(this, item)).start();
		} else {
			final DialogCallback callback = new InfoLoadedCallback(this, item);
			// TrackInfo.read runs on a new thread so the read stays off the UI thread; only the
			// callback, which touches dialogs and fields, is posted back.
			new Thread(() -> {
				final TrackInfo info = TrackInfo.read(item.path);
				runOnUiThread(() -> callback.onInfoLoaded(info));
			}).start();
		}
	}

	/**
	 * A stream playlist was resolved: its info shows if it lists streams, else the failure.
	 */
	static void onPlaylistResolved(Audioplayer_1617348503_a58283aaa9 player, AudioItem item, PlaylistResult result) {
		// Can be reached from the request's thread, so the chosen task is posted with
		// runOnUiThread. Example: a null result or one with zero streams gets TrackInfoErrorTask
		// and a toast; one or more streams get PlaylistReadyTask.
		player.runOnUiThread(result != null && !result.streams.isEmpty()
				? new PlaylistReadyTask(player, item)
				: new TrackInfoErrorTask(player));
	}

	/**
	 * Drops the info dialog of the track shown before, so that dialog 2 is made anew.
	 */
	static void removeInfoDialog(Audioplayer_1617348503_a58283aaa9 player) {
		player.removeDialog(2);
	}

	/**
	 * The info came: an error recorded while fetching it no longer stands.
	 */
	static void clearErrorMessage(Audioplayer_1617348503_a58283aaa9 player) {
		player.errorMessage = null;
	}

	/**
	 * Puts the info fields together into the text of dialog 2.
	 */
	static void buildInfoText(Audioplayer_1617348503_a58283aaa9 player) {
		// Example: artist "A", album "", genre null, comment "" and path "/m/x.mp3" give
		// "A\n/m/x.mp3". Empty and null fields are skipped, and trim drops the final newline. The
		// title is left out because it becomes the dialog title.
		StringBuilder text = new StringBuilder();
		for (String field : new String[] { player.infoArtist, player.infoAlbum, player.infoGenre,
				player.infoComment, player.infoPath }) {
			if (field != null && !field.isEmpty()) {
				text.append(field).append('\n');
			}
		}
		player.infoText = text.toString().trim();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog caches one dialog per id and calls this only when none is cached, so the
		// title and text are read once per creation; removing dialog 2 first is what lets a new
		// track's info appear.
		if (id == 2) {
			return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(infoText)
					.setPositiveButton(android.R.string.ok, null).create();
		}
		if (id == 3) {
			// An indeterminate dialog with no message, a plain spinner until a callback removes
			// it; other ids fall through to Activity's default.
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Receives the PlaylistRequest outcome; onResult hands the item and the result to
	 * onPlaylistResolved.
	 */
	static final class AudioItemResultListener implements PlaylistRequest.PlaylistCallback {
		final Audioplayer_1617348503_a58283aaa9 audioplayer;
		final AudioItem item;

		AudioItemResultListener(Audioplayer_1617348503_a58283aaa9 audioplayer, AudioItem item) {
			this.audioplayer = audioplayer;
			this.item = item;
		}

		@Override
		public final void onResult(PlaylistResult result) {
			Audioplayer_1617348503_a58283aaa9.onPlaylistResolved(this.audioplayer, this.item, result);
		}

		@Override
		public final void onError(String error, int command) {
			// Only commands -3 and -1 record the error message. Other codes are ignored.
			if (
					command == -3
					|| command == -1
			) {
				audioplayer.errorMessage = error;
			}
		}
	}

	/**
	 * Handed to the worker thread but only called through runOnUiThread, so its field writes and
	 * dialog calls happen on the UI thread.
	 */
	static final class InfoLoadedCallback implements DialogCallback {
		final Audioplayer_1617348503_a58283aaa9 audioplayer;
		final AudioItem item;

		InfoLoadedCallback(Audioplayer_1617348503_a58283aaa9 audioplayer, AudioItem item) {
			this.audioplayer = audioplayer;
			this.item = item;
		}

		@Override
		public final void onInfoLoaded(TrackInfo info) {
			// Dialog 3 is dismissed first. All info fields and trackInfoReady are set before dialog 2
			// is shown.
			audioplayer.removeDialog(3);
			// Dialog 2 is dropped before showDialog(2) below, so onCreateDialog runs again and
			// reads the fields set here.
			Audioplayer_1617348503_a58283aaa9.removeInfoDialog(audioplayer);
			audioplayer.infoTitle = this.item.title;
			// A null info blanks these three fields, so values from a track shown earlier do not
			// carry over.
			if (info != null) {
				audioplayer.infoArtist = info.artist;
				audioplayer.infoAlbum = info.album;
				audioplayer.infoGenre = info.genre;
			} else {
				audioplayer.infoArtist = "";
				audioplayer.infoAlbum = "";
				audioplayer.infoGenre = "";									
			}
			// Comment and path never come from the track info.
			audioplayer.infoComment = "";
			audioplayer.infoPath = this.item.path;
			// Runs after every field above is set, since it copies them into infoText.
			Audioplayer_1617348503_a58283aaa9.buildInfoText(audioplayer);
			audioplayer.trackInfoReady = true;
			Audioplayer_1617348503_a58283aaa9.clearErrorMessage(audioplayer);
			audioplayer.showDialog(2);
		}
	}

	/**
	 * Posted by onPlaylistResolved when the resolved playlist lists at least one stream; the
	 * streams themselves are not shown.
	 */
	static final class PlaylistReadyTask implements Runnable {
		final Audioplayer_1617348503_a58283aaa9 audioplayer;
		final AudioItem item;

		PlaylistReadyTask(Audioplayer_1617348503_a58283aaa9 audioplayer, AudioItem item) {
			this.audioplayer = audioplayer;
			this.item = item;
		}

		@Override
		public final void run() {
			// Same result as a track-info reply with no data: only title and path are filled, and the
			// rest are blank.
			audioplayer.removeDialog(3);
			Audioplayer_1617348503_a58283aaa9.removeInfoDialog(audioplayer);
			Audioplayer_1617348503_a58283aaa9.clearErrorMessage(audioplayer);
			audioplayer.infoTitle = this.item.title;
			audioplayer.infoArtist = "";
			audioplayer.infoAlbum = "";
			audioplayer.infoGenre = "";									
			audioplayer.infoComment = "";
			audioplayer.infoPath = this.item.path;
			Audioplayer_1617348503_a58283aaa9.buildInfoText(audioplayer);
			audioplayer.trackInfoReady = true;
			audioplayer.showDialog(2);
		}
	}

	/**
	 * Posted when the result is null or lists no streams; dialog 2 and the info fields are left as
	 * they were.
	 */
	static final class TrackInfoErrorTask implements Runnable {
		final Audioplayer_1617348503_a58283aaa9 audioplayer;

		TrackInfoErrorTask(Audioplayer_1617348503_a58283aaa9 audioplayer) {
			this.audioplayer = audioplayer;
		}

		@Override
		public final void run() {
			// Closes dialog 3 and reports the failure in a long toast instead of showing dialog 2.
			audioplayer.removeDialog(3);
			Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
