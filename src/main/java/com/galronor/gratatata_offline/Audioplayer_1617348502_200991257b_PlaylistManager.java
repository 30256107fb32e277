/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread. Load reads a playlist file and can reject it as stale. Expand builds a larger playlist
 * from four string-array resources. Save writes the held playlist to a file. The result of a
 * successful load or expand is kept in a static field that expand and save read, so a load or
 * setLoadedPlaylist must come before either. Each step's status is written to SharedPreferences,
 * where static helpers read it, and outcomes go out as local broadcasts. Cancel requests come in
 * through onStartCommand on the main thread and act on the operation that is running.
 */
package com.galronor.gratatata_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs in the background, loading, saving and expanding playlists.
 */
public class Audioplayer_1617348502_200991257b_PlaylistManager extends IntentService {
	/**
	 * Prefix for the action and broadcast names; it is also the SharedPreferences file name and
	 * the base of getPrefix.
	 */
	private static final String PACKAGE = "com.galronor.gratatata_offline.Audioplayer_1617348502_200991257b.PlaylistManager";

	private static final String ACTION_LOAD = PACKAGE + ".action.LOAD";
	private static final String ACTION_SAVE = PACKAGE + ".action.SAVE";
	private static final String ACTION_EXPAND = PACKAGE + ".action.EXPAND";
	private static final String ACTION_CANCEL = PACKAGE + ".action.CANCEL";

	/**
	 * EXTRA_FILENAME is used both in incoming request intents and in outgoing broadcasts, so
	 * receivers read the file name under the same key.
	 */
	private static final String EXTRA_FILENAME = "com.galronor.gratatata_offline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.galronor.gratatata_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galronor.gratatata_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.galronor.gratatata_offline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.galronor.gratatata_offline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galronor.gratatata_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galronor.gratatata_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.galronor.gratatata_offline.PlaylistManager.extra.STATUS";

	private static final String PREFERENCES_NAME = PACKAGE;
	
	/**
	 * Preference key that holds the enum name of the latest status; getStatus turns it back into a
	 * PlaylistStatus with valueOf.
	 */
	private static final String STATUS = "STATUS";
	
	/**
	 * Static, so it outlives a single service instance in the process; a successful load, a
	 * successful expand and setLoadedPlaylist write it, and expand and save read it.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread; volatile makes
	 * the write visible across the two threads.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the file operation in progress so that onStartCommand and onDestroy can mark it
	 * cancelled.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";
	
	private static final String EXTRA_PLAYLIST_ID = "com.galronor.gratatata_offline.PlaylistManager.extra.PLAYLIST_ID";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Mirrors the latest setStatus call; broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Creates the service. The name is used for the worker thread.
	 */
	public Audioplayer_1617348502_200991257b_PlaylistManager() {
		super("Audioplayer_1617348502_200991257b_PlaylistManager");
	}
	
	/**
	 * Returns the intent to load the given file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i =
				new Intent(
						ACTION_LOAD,
						null,
						context,
						Audioplayer_1617348502_200991257b_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// An intent without this extra gets the 24-hour default in onHandleIntent, so load intents
		// built here never reject a file for its age.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // 0 disables the staleness check
		return i;
	}
	
	/**
	 * Loads the file with the given filename and returns the playlist.
	 * @return The playlist, or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			PlaylistStatus errorStatus = null;
			try {
				// The time is taken before the load, so the age counts from the start of the
				// request.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled load returns null without setting a status, so the status stays
				// LOADING. A failed one gives ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					// Example: timestamp 1,000 and now 90,000,000 give age 89,999,000, which is
					// over the 86,400,000 default, so the result is STALE.
					long age = now - playlistFile.timestamp;
					// A timestamp later than now gives a negative age and is treated as stale. A
					// maxAge of zero or less skips the check.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					Playlist p = playlistFile.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					return p;
				}
				if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;

			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
				
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}

			// Both exception branches end here, so the status is set once, either NOT_FOUND or
			// ERROR_LOADING.
			setStatus(errorStatus);
		}
		return null;
	}

	/**
	 * Gets the status of the PlaylistManager.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Reads the persisted value, so it reports the last status any instance wrote, even after
		// the service has stopped; it returns UNKNOWN if nothing was stored.
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
		SharedPreferences sp =
				context.getSharedPreferences(
						PREFERENCES_NAME,
						Context.MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS)) {
			returnValue = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return returnValue;
	}

	public static String getPrefix() {
		// Every action and broadcast name starts with this string, so a caller can match them all
		// by prefix.
		return PACKAGE + ".";
	}
	
	/**
	 * Explicitly sets the loaded playlist.
	 */
	static void setLoadedPlaylist(Playlist p) {
		// Replaces the playlist that the expand and save requests will use.
		loadedPlaylist = p;
	}

	/**
	 * Saves the given playlist to the file with the given filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (
				playlist == null
				|| filename == null
				|| "".equals(filename)
		) {
			// A null filename is passed on to broadcastError, which then leaves the filename extra
			// out.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// While the status is SAVING, onDestroy does not cancel the file operation.
		setStatus(PlaylistStatus.SAVING);

		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null) {
			return;
		}
		try {
			// On success the method returns after SAVED and the broadcast; an IOException falls
			// through to ERROR_SAVING.
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the status to the given status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field is set before the write, so a failed write still leaves this instance's
		// broadcasts with the new status.
		putStatus(STATUS, status);
	}
	
	/**
	 * Broadcasts Intent to indicate playlist has been saved.
	 */
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
		
	}

	/**
	 * Puts the given value into the SharedPreferences.
	 */
	private void putStatus(String name, PlaylistStatus status) {
		SharedPreferences sp =
				getSharedPreferences(
						PREFERENCES_NAME,
						Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts error.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Lets receivers tell the ERROR_* outcomes apart from the CANCELLED_* ones.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);			
		}
		broadcastManager.sendBroadcast(broadcastIntent);
		
	}

	/**
	 * Returns loaded playlist.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (
				status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING
		);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (
				status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING
		);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts sent from onHandleIntent and savePlaylist depend on this; onCreate runs
		// before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish when the service is destroyed, but a running
		// expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (
					playlistFile != null
					&& (
							playlistFile.isRunning()
							|| playlistFile.isPending()
					)
			) {
				// loadPlaylist reads this state back through isCancelled.
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if (
				expander != null
				&& (
						expander.isRunning()
						|| expander.isPending()
				)
		) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				// Set before the filename is checked, so isLoadingOrExpanding is true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs =
						intent.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS,
								24L * 3600L * 1000L    // default is 24 hours
						);
				
				if (
						filename == null
						|| "".equals(filename)
				) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist =
						loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation takes priority over the result, so a playlist that did load is
				// dropped if any of the three flags is set.
				if (
						cancelled
						|| (playlistFile != null && playlistFile.isCancelled())
						|| (expander != null && expander.isCancelled())
				) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before AudioService is told and before the broadcast, so receivers
					// calling getLoadedPlaylist get the new playlist.
					loadedPlaylist = playlist;
					AudioService.onPlaylistLoaded(playlist);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expand works from the held playlist; nothing is read from a file here.
				Playlist playlist = loadedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
				}
				
				// A missing extra gives 0. Each id must name a string-array resource, because
				// getStringArray is called on all four.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding =
						(
								!"".equals(filename)
								&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
						);
				
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander =
								new Playlist.PlaylistExpander(
										playlist.id,
										playlist.name
								);
						if (expander != null) {
							String[] files =
									resources.getStringArray(filesResId);
							String[] titles =
									resources.getStringArray(titlesResId);
							String[] descriptions =
									resources.getStringArray(descriptionsResId);
							String[] trackTypes =
									resources.getStringArray(trackTypesResId);
							// Copies the playback state, so the expanded playlist keeps its
							// shuffle, repeat, current index and position.
							expander.shuffle = playlist.shuffle;
							expander.currentIndex = playlist.currentIndex;
							expander.repeat = playlist.repeat;
							expander.position = playlist.position;
							expandedPlaylist =
									expander
											.expand(files, titles, descriptions, trackTypes)
											.build();							
						}						
					}
				}
				
				// Checked before the result, so a cancelled expansion reports CANCELLED_EXPANDING
				// even when build returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save changes the status from EXPANDED to SAVING and then SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever loadedPlaylist holds; if nothing was loaded, the null check in
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches the
		// running load or expansion instead of waiting behind it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Cancel the playlist file operation.
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				// Cancel the expander.
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service also runs onDestroy.
				stopSelf();				
			}
		}
		
		// The superclass queues every intent, including cancels, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
