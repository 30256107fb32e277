/*
 * Background service that loads a playlist file, expands the current playlist from string-array
 * resources, and saves it, reporting each outcome by local broadcast. Queued intents are handled
 * one at a time on the IntentService worker thread, while cancel requests are acted on at once in
 * onStartCommand on the main thread, so the volatile loader, expander, cancelled and status fields
 * are shared between the two threads. A successful load or expand becomes the static
 * currentPlaylist, which later expand and save requests read. Every status change is also written
 * to private SharedPreferences, so other components can poll it through getStatus and its helpers.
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

public class Audioplayer_1617348503_a58283aaa9_PlaylistManager extends IntentService {

	/**
	 * Static so it outlives one service instance; it is set after a successful load or expand and
	 * by setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Holds the file object of the latest load or save, because savePlaylist reuses this field.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request and never cleared, so every later LOAD or EXPAND handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the status; setStatus keeps it equal to the persisted value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private static final String PREF = "com.exampledev.gratatata_offline.Audioplayer_1617348503_a58283aaa9.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	
	private static final String ACTION_PREFIX = "com.exampledev.gratatata_offline.Audioplayer_1617348503_a58283aaa9.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	
	private static final String EXTRA_PREFIX = "com.exampledev.gratatata_offline.PlaylistManager.extra.";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	
	private static final String BROADCAST_PREFIX = "com.exampledev.gratatata_offline.Audioplayer_1617348503_a58283aaa9.PlaylistManager.";

	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}


	public Audioplayer_1617348503_a58283aaa9_PlaylistManager() {
		super(Audioplayer_1617348503_a58283aaa9_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    /**
     * The loader is left alone while SAVING because it then holds the file being written, so a
     * save in progress is not marked cancelled; the expander is cancelled in every status.
     */
    @Override
    public void onDestroy() {
        // Cancel work still in progress when the service is destroyed
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
            	loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
    	
    	super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day (86400000 ms) when the extra is absent; any value of 0 or less
			// accepts a file of any age.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			Playlist playlist = null;
			// A null or empty name fails at once with ERROR_LOADING and no file access; the error
			// broadcast carries the name only when it is not null.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after loading because a cancel can arrive on the main thread while load
				// runs; an expander left cancelled by an earlier EXPAND in this instance also
				// makes the load report cancellation.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					playlist = null;
					broadcastError(filename, null);
				}
				else if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before AudioService is told, so later
						// EXPAND or SAVE requests work on this loaded playlist.
						currentPlaylist = playlist;
						AudioService.onPlaylistLoaded(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Read into a local so the expansion uses one snapshot even if setCurrentPlaylist
			// changes the static field meanwhile.
			final Playlist working = currentPlaylist;
			if (working == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = working.id;
			
			// Each missing resource ID falls back to 0, which names no resource, so callers must
			// supply all four arrays.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename forces no save; a null filename still reads the flag, and
			// savePlaylist then rejects the null name with ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
			
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, working.id);
				expandedPlaylist = null;
				return;
			}
			else {
				final Resources resources = getResources();
				if (resources != null) {
					// The expander starts from the working playlist's id and name and is given its
					// description, version, author and language before expanding.
					expander = new Playlist.PlaylistExpander(working.id, working.name);
					
					if (expander != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						
						expander.description = working.description;
						expander.version = working.version;
						expander.author = working.author;
						expander.language = working.language;
						
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// Checked after expand returns because a cancel from onStartCommand may reach the
			// expander during the call; a cancelled result is thrown away.
			if ((expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				expandedPlaylist = null;
				broadcastError(null, playlistId);
			}
			else {
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService receives the expanded playlist before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// Saving runs in the same worker call after the broadcast and leaves the
					// status at SAVED or ERROR_SAVING instead of EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			
		}
		else if (ACTION_SAVE.equals(action)) {
			// Set here as well because savePlaylist sets SAVING only for valid input, so with a
			// null playlist or name the status still passes through SAVING before ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while a LOAD
	 * or EXPAND is still running on the worker; the cancel intent is still passed to super and
	 * later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
	
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
	
				if (loader != null)
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				
				if (expander != null) {
					expander.cancel();
				}
				
				// stopSelf without a start ID asks to stop regardless of other start requests,
				// after which onDestroy runs.
				stopSelf();
			}
	
		}
		
		return super.onStartCommand(intent, flags, startId);
	}



	
	/**
	 * Returns null unless the file loads and is fresh enough. The status ends as FRESH, STALE,
	 * NOT_FOUND or ERROR_LOADING, and stays LOADING if the loader reports cancelled.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before load so a slow read does not add to the age. Example:
				// max age 86400000 and a timestamp 3600000 ms before this moment give age 3600000,
				// within range, so the playlist is built and FRESH; a timestamp later than now
				// gives a negative age and STALE.
				final long beforeMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long ageMillisecs = beforeMillisecs - loader.timestamp;
					if (maxAgeMillisecs<=0 || (ageMillisecs>=0 && ageMillisecs<=maxAgeMillisecs)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist or a null or empty filename skips saving and ends with ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so onDestroy sees this save's file object while the
			// status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);

			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returns so success skips the error handling below; an IOException falls through
				// to it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Every status change goes through here so the field and the stored preference stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPreference(PREF_KEY_STATUS, status);
	}

	private void saveStatusPreference(String key, PlaylistStatus status) {
		SharedPreferences preferences = this.getSharedPreferences(PREF, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call on another thread sees the new
				// value once this returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status at call time tells receivers why the operation failed or was cancelled.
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
	 * Replaces the shared playlist without broadcasting or notifying AudioService.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1617348503_a58283aaa9_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * Load intents built here set max age 0, so the file is accepted however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audioplayer_1617348503_a58283aaa9_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences pref = contextWrapper.getSharedPreferences(
				PREF, Context.MODE_PRIVATE);
		if (pref != null) {
			// valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus
			// name; setStatus is the only writer of this key and stores enum names.
			status = pref.contains(PREF_KEY_STATUS)	? 
						PlaylistStatus.valueOf(pref.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()))
						: PlaylistStatus.UNKNOWN;
		}

		return status;
	}
	
	/**
	 * These helpers read the persisted status, so they report the last status written by any
	 * instance of the service rather than checking running work.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
