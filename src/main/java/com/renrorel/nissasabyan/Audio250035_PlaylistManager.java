/*
 * Runs playlist load, expand and save jobs one at a time on a background worker thread, driven by
 * intents whose action names the job and whose extras carry a filename, an age limit, resource IDs
 * and a save-after flag. Each job writes its progress to a private SharedPreferences status entry,
 * which the static queries read back, and ends by sending a success or error broadcast. The
 * resulting playlist is kept in a static field that the expand and save jobs read and the load and
 * expand jobs replace. A cancel intent is caught in onStartCommand on the main thread, where it
 * flags the running loader or expander; the job then notices this and reports a cancelled status.
 */
package com.renrorel.nissasabyan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one after another in onHandleIntent, and the volatile fields are shared
 * between the main thread, where onStartCommand and onDestroy run, and that worker thread.
 */
public class Audio250035_PlaylistManager extends IntentService {
    /**
     * onHandleIntent and onStartCommand select the job with equals on these action strings, so a
     * sender must use the constants exactly.
     */
    static final String PlaylistActionLoad = "com.renrorel.nissasabyan.Audio250035.PlaylistManager.action.LOAD";
    static final String PlaylistActionSave = "com.renrorel.nissasabyan.Audio250035.PlaylistManager.action.SAVE";
    static final String PlaylistActionExpand = "com.renrorel.nissasabyan.Audio250035.PlaylistManager.action.EXPAND";
    static final String PlaylistActionCancel = "com.exampledev.nissasabyan.Audio250035.PlaylistManager.action.CANCEL";
    
    /**
     * The filename extra is read by all three jobs; the max-age extra is a long in milliseconds,
     * read only by LOAD.
     */
    static final String PlaylistFileParam = "com.renrorel.nissasabyan.PlaylistManager.extra.FILENAME";
    static final String PlaylistMaxAgeParam = "com.renrorel.nissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * This boolean is read only for EXPAND, and only when the filename extra is not the empty
     * string; when true, the expanded playlist is then saved to that file.
     */
    static final String PlaylistExpansionSaveAfter = "com.renrorel.nissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Resource ID of the expand files parameter */
    static final String PlaylistExpandFiles = "com.renrorel.nissasabyan.PlaylistManager.extra.FILES_RES_ID";
    /** Resource Id of the expand titles parameter */
    static final String PlaylistExpandTitles = "com.renrorel.nissasabyan.PlaylistManager.extra.TITLES_RES_ID";
    /** Resource Id of the expand descriptions parameter */
    static final String PlaylistExpandDescriptions = "com.renrorel.nissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** Resource Id of the expand track types parameter */
    static final String PlaylistExpandTrackTypes = "com.renrorel.nissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Each broadcast goes out with CATEGORY_DEFAULT; the not-loaded and error ones also carry the
     * status name.
     */
    static final String PlaylistLoadedBroadcast = "com.renrorel.nissasabyan.Audio250035.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String PlaylistNotLoadedBroadcast = "com.renrorel.nissasabyan.Audio250035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String PlaylistExpandedBroadcast = "com.renrorel.nissasabyan.Audio250035.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String PlaylistSavedBroadcast = "com.renrorel.nissasabyan.Audio250035.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String PlaylistErrorBroadcast = "com.renrorel.nissasabyan.Audio250035.PlaylistManager.broadcast.ERROR";
    /**
     * The value is a PlaylistStatus name(), as written by setStatus.
     */
    static final String PlaylistStatusExtra = "com.renrorel.nissasabyan.PlaylistManager.extra.STATUS";
    /**
     * broadcastError builds this same key string by concatenation.
     */
    static final String PlaylistIdExtra = "com.exampledev.nissasabyan.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static, so it outlives each service instance; EXPAND and SAVE work from it, and
     * getCurrentPlaylist exposes it to other code.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }
    /**
     * In-memory copy of the last value given to setStatus, read when building broadcasts and in
     * onDestroy.
     */
    private volatile PlaylistStatus status;
    /**
     * Only a CANCEL intent in onStartCommand sets this, and nothing clears it, so every later job
     * this instance handles sees a cancel.
     */
    private volatile boolean cancelRequested;
    /**
     * Kept so the main thread can flag the current load or save as cancelled; savePlaylist also
     * reuses it for the save wrapper.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    /**
     * Kept so onStartCommand and onDestroy can cancel an expansion running on the worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /**
     * Returns null when the load is cancelled, reports an error, is stale or throws. After a
     * cancel the status is left unchanged; a loader error is ERROR_LOADING.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            long currentTime, age;
            try {
                // The clock is read before loading, so age is measured from when the request
                // started, not from when reading finished.
                currentTime = System.currentTimeMillis();
                playlistLoader.load(this /*context*/, filename);
                if (!playlistLoader.isCancelled()) {
                    if (!playlistLoader.isFailed()) {
                        // With the one-day default of 86,400,000 ms and a timestamp two hours old,
                        // age is 7,200,000, so the playlist is FRESH; a max age of zero or less
                        // turns the check off, and a timestamp in the future gives a negative age
                        // and STALE.
                        age = currentTime - playlistLoader.timestamp;
                        if ( (maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)) ) {
                            // Only a fresh, complete load is turned into a Playlist; every other
                            // path returns null.
                            playlist = playlistLoader.toPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the same preferences file and key that setStatus writes, so any context in the app can
     * query the state without a reference to the service; it gives UNKNOWN until a status has been
     * stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
            "com.exampledev.nissasabyan.Audio250035.PlaylistManager", 
            Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // valueOf throws IllegalArgumentException for a string that names no constant, so
                // the key must hold only the name() values that setStatus stores.
                storedStatus = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return storedStatus;
    }

    /**
     * The stored status stays EXPANDING until that job finishes; a save after expanding moves it
     * on to SAVING.
     */
    static boolean isExpanding (ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    
    /**
     * Each call reads the stored status again rather than the instance field, so it works from a
     * static context.
     */
    static boolean isLoadingOrExpanding (ContextWrapper context) {
        boolean loadingOrExpanding = false;
        PlaylistStatus curStatus = getStatus(context);
        loadingOrExpanding = 
            ((curStatus == PlaylistStatus.LOADING) ||
            (curStatus == PlaylistStatus.EXPANDING));
        return loadingOrExpanding;
    }

    
    static boolean isSavingOrExpanding (ContextWrapper context) {
        boolean savingOrExpanding = false;
        PlaylistStatus curStatus = getStatus(context);
        savingOrExpanding = 
            ((curStatus == PlaylistStatus.SAVING) ||
            (curStatus == PlaylistStatus.EXPANDING));
        return savingOrExpanding;
    }

    
    /**
     * Replaces the playlist that the next EXPAND or SAVE job will use.
     */
    static void setCurrentPlaylist (Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise it stores ERROR_SAVING and
     * sends an error broadcast without writing anything. On success the status goes SAVING, then
     * SAVED, and a saved broadcast names the file.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        if ( (playlist != null) && (filename != null) && !"".equals(filename) ) {
            setStatus(PlaylistStatus.SAVING);
            // The wrapper replaces playlistLoader, so a cancel arriving now flags the save, while
            // onDestroy leaves it alone because the status is SAVING.
            playlistLoader = new Playlist.PlaylistFile(playlist);
            try {
                if (playlistLoader != null) {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(PlaylistSavedBroadcast);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(PlaylistFileParam, filename);
                    sendBroadcast(intent);
                }
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the new status is stored before any broadcast that follows,
     * and a receiver calling getStatus sees it.
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
            "com.exampledev.nissasabyan.Audio250035.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the error status first; filename and
     * id are added only when non-null.
     */
    private void broadcastError (String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PlaylistErrorBroadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PlaylistStatusExtra, status.name());
        if (filename != null) {
            intent.putExtra(PlaylistFileParam, filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.exampledev.nissasabyan" + ".PlaylistManager" +
                    ".extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * The name passed to super names the worker thread; only the field starts as UNKNOWN, and the
     * stored status keeps its old value until the first job writes one.
     */
    public Audio250035_PlaylistManager() {
        super("Audio250035_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        // A loader still running or pending is flagged cancelled unless a save is under way, so
        // stopping the service does not interrupt a save; a live expander is cancelled in every
        // case.
        if ((status != PlaylistStatus.SAVING) && 
               (playlistLoader != null) && 
               (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
        }
        if ((playlistExpander != null) && 
               (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        boolean saveAfter = false;
        if (intent != null) {
            final String action = intent.getAction();
            if (PlaylistActionLoad.equals(action)) {
                // LOADING is stored before the filename is checked, so even a rejected request
                // passes through it.
                setStatus(PlaylistStatus.LOADING);
                final String filename = 
                        intent.getStringExtra(Audio250035_PlaylistManager.PlaylistFileParam);
                // The default age limit is one day.
                final long maxAgeMillis = 
                        intent.getLongExtra(Audio250035_PlaylistManager.PlaylistMaxAgeParam,
                        DateUtils.DAY_IN_MILLIS);
                if ( (filename != null) && !"".equals(filename) ) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first because a cancelled load also returns null and
                    // would otherwise be reported as not loaded; it replaces the LOADING status
                    // that loadPlaylist leaves after a cancel.
                    if (cancelRequested || 
                            ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                            ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PlaylistLoadedBroadcast);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist gets the new one.
                            currentPlaylist = playlist;
                            broadcast.putExtra(PlaylistFileParam, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PlaylistNotLoadedBroadcast);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(PlaylistStatusExtra, status.name());
                        broadcast.putExtra(PlaylistFileParam, filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename is rejected before any loader is made.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (PlaylistActionExpand.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String newPlaylistFile = "";
                // The local copy keeps this job on one playlist even if setCurrentPlaylist is
                // called while it runs.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // Each extra must be a string-array resource ID; when the extra is absent it
                    // defaults to 0, and getStringArray throws Resources.NotFoundException for an
                    // ID that does not exist.
                    int audioItemsId = 
                        intent.getIntExtra(PlaylistExpandFiles, 0);
                    int audioTitlesId = 
                        intent.getIntExtra(PlaylistExpandTitles, 0);
                    int audioDescriptionsId =  
                        intent.getIntExtra(PlaylistExpandDescriptions, 0);
                    int audioTrackTypesId =  
                        intent.getIntExtra(PlaylistExpandTrackTypes, 0);
                    // getStringExtra gives null when the extra is absent; "".equals(null) is
                    // false, so the flag is still read, and savePlaylist would then reject the
                    // null name with ERROR_SAVING.
                    newPlaylistFile = intent.getStringExtra(PlaylistFileParam);
                    if (!"".equals(newPlaylistFile)) {
                        saveAfter =intent.getBooleanExtra(PlaylistExpansionSaveAfter, false);
                    }
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before building started ends the intent here without
                    // creating an expander.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the source playlist's id and title, and its
                            // other metadata is copied over before the resource tracks are added.
                            playlistExpander = new Playlist.PlaylistExpander(
                                        sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(audioItemsId);
                                String[] titles = res.getStringArray(audioTitlesId);
                                String[] descriptions = 
                                    res.getStringArray(audioDescriptionsId);
                                String[] trackTypes = 
                                    res.getStringArray(audioTrackTypesId);
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.category = sourcePlaylist.category;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                expandedPlaylist = 
                                    playlistExpander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }
                    // A cancel flagged while building wins over a finished result, so a playlist
                    // built after a cancel is discarded.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null){
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PlaylistExpandedBroadcast);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before the broadcast, which
                            // carries only its id.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(PlaylistIdExtra, 
                                expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        // Saving runs after the expanded broadcast, so the stored status then
                        // moves from EXPANDED to SAVING, and then to SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, newPlaylistFile);
                        }
                    } else {
                        // Reached when getResources returned null or build produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (PlaylistActionSave.equals(action)) {
                // SAVING is stored first; savePlaylist replaces it with SAVED or ERROR_SAVING,
                // including when no playlist has been loaded yet.
                setStatus(PlaylistStatus.SAVING);
                String filename = 
                    intent.getStringExtra(Audio250035_PlaylistManager.PlaylistFileParam);
                savePlaylist(currentPlaylist, filename);
            } else if (PlaylistActionCancel.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for every start request before IntentService queues the intent, so
     * only here can a cancel reach a job already running on the worker thread. It sets the flag,
     * marks any existing loader and expander, asks the service to stop, and still passes the
     * intent to super, where it is queued and later ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ( (intent != null) && 
                PlaylistActionCancel.equals(intent.getAction())) {
            cancelRequested = true;
            if (playlistLoader != null) {
                playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Called without a start id, stopSelf asks the service to stop no matter which
            // requests came later, which leads to onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
