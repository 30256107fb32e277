/*
 * Runs playlist work on IntentService's background thread. Each start intent names one action
 * (load, expand, save or cancel), and onHandleIntent handles the intents one at a time: it reads
 * the extras, does the work through Playlist.PlaylistFile or Playlist.PlaylistExpander, and
 * reports the outcome as a local broadcast. Every status change is kept in a volatile field and
 * also in private SharedPreferences, so other components can poll it through readStatus and the
 * isLoading-style helpers. The loaded or expanded playlist is held in a static field shared across
 * instances and is also handed to AudioService. A cancel acts in onStartCommand on the main thread
 * by flagging the file or expander that the worker thread may be using.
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

public class Audioplayer_1617348505_988f0cf50c_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.sampledev.gratatata_offline.Audioplayer_1617348505_988f0cf50c.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.sampledev.gratatata_offline.Audioplayer_1617348505_988f0cf50c.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.sampledev.gratatata_offline.Audioplayer_1617348505_988f0cf50c.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.sampledev.gratatata_offline.Audioplayer_1617348505_988f0cf50c.PlaylistManager.action.CANCEL";
    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this process
     * get them.
     */
    static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.sampledev.gratatata_offline.Audioplayer_1617348505_988f0cf50c.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.sampledev.gratatata_offline.Audioplayer_1617348505_988f0cf50c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.sampledev.gratatata_offline.Audioplayer_1617348505_988f0cf50c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.sampledev.gratatata_offline.Audioplayer_1617348505_988f0cf50c.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST_ACTION = "com.sampledev.gratatata_offline.Audioplayer_1617348505_988f0cf50c.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a shorter prefix than the actions; EXTRA_FILENAME appears both in start
     * intents and in result broadcasts.
     */
    private static final String EXTRA_STATUS_ID = "com.sampledev.gratatata_offline.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME = "com.sampledev.gratatata_offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.sampledev.gratatata_offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.sampledev.gratatata_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.sampledev.gratatata_offline.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.sampledev.gratatata_offline.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampledev.gratatata_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampledev.gratatata_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.gratatata_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * This preferences file holds the status under PREF_STATUS, rewritten on every setStatus call.
     */
    private static final String PREFS_NAME = "com.sampledev.gratatata_offline.Audioplayer_1617348505_988f0cf50c.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so the last loaded or expanded playlist outlives this service instance; EXPAND uses
     * it as its base and SAVE writes it out.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * The volatile fields are written on the worker thread in onHandleIntent and read or changed
     * on the main thread in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel intent and never cleared, so any later load or expand handled by the same
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * IntentService needs a public no-argument constructor so the system can create the service;
     * the string names its worker thread.
     */
    public Audioplayer_1617348505_988f0cf50c_PlaylistManager() {
        super("Audioplayer_1617348505_988f0cf50c_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the staleness check; an intent without this extra
     * falls back to one day (86400000 ms) in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1617348505_988f0cf50c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Falls back to UNKNOWN when no status has been stored; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    status.name()));
        return status;
    }

    /**
     * Matches the start of every action and broadcast constant above, but not the extra keys or
     * PREFS_NAME.
     */
    public static String getActionPrefix() {
        return "com.sampledev.gratatata_offline.Audioplayer_1617348505_988f0cf50c.PlaylistManager.";
    }

    /**
     * Replaces the playlist that EXPAND and SAVE act on; each successful load or expansion
     * replaces it again.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success the file name is broadcast as PLAYLIST_SAVED; a null playlist, a null or empty
     * name, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if (playlist != null && playlistFileName != null
                && !"".equals(playlistFileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    /**
     * Returns null when the read is cancelled or fails, the file is stale or missing, or an I/O
     * error occurs. On cancel no status is set here, so it stays as the caller left it. A
     * reported failure gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // now is taken before the read, so the age is measured from when loading started.
                long now = System.currentTimeMillis();
                playlistFile.load(this, playlistFileName);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long age = now - playlistFile.timestamp;
                    // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
                    // age is over the limit and STALE is returned; a timestamp in the future gives
                    // a negative age, also STALE; maxAgeMillis of 0 or less skips the check.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    Playlist playlist = playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    return playlist;
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * The field feeds the status extra in broadcasts, and the preference lets readStatus in other
     * components see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String playlistFileName) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit blocks until the write completes, so the stored status is in place before
                // the broadcast that usually follows.
                editor.commit();
            }
        }
    }

    /**
     * The status name tells receivers which step failed; the file name and playlist id are
     * attached only when non-null.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS_ID, status.name());
        if (playlistFileName != null)
            intent.putExtra(EXTRA_FILENAME, playlistFileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too; SAVING does not.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so every broadcast below can rely on this
        // being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the file is left alone; otherwise a pending or running load is
        // marked CANCELLED, and a pending or running expansion is cancelled in every case, so work
        // started by this instance stops with it.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isPending() || playlistFile.isRunning())
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent != null) {
            final String action = workIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so a rejected request goes
                // from LOADING straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = workIntent
                        .getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = workIntent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(playlistFileName,
                        maxAgeMillis);
                // Cancellation is checked first, so a cancel arriving during the read reports
                // CANCELLED_LOADING even when loadPlaylist returned a playlist.
                if (cancelled
                        || (playlistFile != null && playlistFile.isCancelled())
                        || (playlistExpander != null && playlistExpander
                        .isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent intent = new Intent();
                        intent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before AudioService is told and before the
                        // broadcast, so PLAYLIST_LOADED receivers can read it through
                        // getCurrentPlaylist.
                        currentPlaylist = playlist;
                        // Hand the loaded playlist to AudioService
                        AudioService.onPlaylistLoaded(playlist);
                        intent.putExtra(EXTRA_FILENAME, playlistFileName);
                        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent);
                    }
                } else {
                    final Intent intent = new Intent();
                    intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                    // apart.
                    intent.putExtra(EXTRA_STATUS_ID, status.name());
                    intent.putExtra(EXTRA_FILENAME, playlistFileName);
                    broadcastManager.sendBroadcast(intent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static current playlist; with none, ERROR_EXPANDING is
                // reported with no id.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    final String baseId = basePlaylist.id;
                    Playlist playlist = null;
                    // Each of these extras names a string-array resource; the four arrays are read
                    // in full and passed to expand together.
                    final int filesResId = workIntent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = workIntent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = workIntent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = workIntent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFileName = workIntent
                            .getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test, since it is not equal to the empty
                    // string, and then savePlaylist reports ERROR_SAVING.
                    final boolean savePlaylist = !"".equals(playlistFileName)
                            && workIntent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel received before expansion begins stops here, before any expander is
                    // built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(
                                    basePlaylist.id, basePlaylist.name);
                            if (playlistExpander != null) {
                                final String[] files = res
                                        .getStringArray(filesResId);
                                final String[] titles = res
                                        .getStringArray(titlesResId);
                                final String[] descriptions = res
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypes = res
                                        .getStringArray(trackTypesResId);
                                // The expanded playlist takes the base playlist's path, author,
                                // category and cover, set before expand runs.
                                playlistExpander.basePath = basePlaylist.basePath;
                                playlistExpander.author = basePlaylist.author;
                                playlistExpander.category = basePlaylist.category;
                                playlistExpander.coverPath = basePlaylist.coverPath;
                                playlist = playlistExpander
                                        .expand(files, titles,
                                                descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // An expander cancelled during expand reports CANCELLED_EXPANDING even if
                    // build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseId);
                    } else if (playlist != null) {
                        // After EXPANDED is broadcast and currentPlaylist replaced, the optional
                        // save moves the status on through SAVING to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notify AudioService
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent intent = new Intent();
                            intent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent);
                        }
                        if (savePlaylist)
                            savePlaylist(playlist, playlistFileName);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, baseId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if no playlist has been loaded, expanded
                // or set, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String playlistFileName = workIntent
                        .getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, playlistFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before IntentService queues it, so a
        // cancel can mark the file and expander while onHandleIntent is still working on an
        // earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf stops the service, which leads to onDestroy and its own cancellation pass.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
