/*
 * Runs playlist loading, expanding and saving as an IntentService, handling one queued intent at a
 * time on its worker thread and reporting each outcome by broadcast. onHandleIntent picks a branch
 * by action. LOAD reads a stored playlist through loadPlaylist. EXPAND rebuilds the static current
 * playlist with tracks from string-array resources and can then call savePlaylist. SAVE writes the
 * current playlist. Each step records a PlaylistStatus through setStatus, which also persists it
 * in shared preferences so the static getStatus helpers can read it from other components, while
 * CANCEL is acted on in onStartCommand on the main thread.
 */
package com.renrorel.nissasabyan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio250033_PlaylistManager extends IntentService
{
    /**
     * Shared across service instances and callers through getCurrentPlaylist and
     * setCurrentPlaylist; LOAD and EXPAND replace it on success, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * These four fields are volatile because onStartCommand and onDestroy read or change them on
     * the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Set only by a CANCEL intent and never cleared, so once set it holds for every later intent
     * this service instance handles.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile fileStore;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast read it, so setStatus must run before them.
     */
    private volatile PlaylistStatus status;

    public Audio250033_PlaylistManager()
    {
        // IntentService uses this name for its worker thread; the UNKNOWN status set here is not
        // written to preferences.
        super("Audio250033_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns null when the stored copy is stale, missing, unreadable, cancelled or failed; cancelled
     * leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        fileStore = new Playlist.PlaylistFile();
        if (fileStore != null)
        {
            try
            {
                // The clock is read before loading, so time spent reading the file does not add to
                // the measured age.
                long now = System.currentTimeMillis();
                fileStore.load(this, filename);
                if (!fileStore.isCancelled() && !fileStore.isFailed())
                {
                    // With the default limit of 86,400,000 ms, a copy stamped 90,000,000 ms ago is
                    // STALE and yields null, while one stamped an hour ago becomes the playlist; a
                    // timestamp in the future gives a negative age, which is also STALE.
                    long age = now - fileStore.timestamp;
                    // a non-positive max age accepts any stored playlist
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        playlist = fileStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else
                if (!fileStore.isCancelled())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is caught before the broader IOException, so a missing
                // file is reported as NOT_FOUND rather than as a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so any component with a context can query progress
     * without a reference to the service; the result is UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.renrorel.nissasabyan.Audio250033.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * These helpers compare against the persisted status only, not the service's in-memory field.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status;
        status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status;
        status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
        // broadcast carrying the filename; an IOException from save ends the same way after
        // printing its stack trace.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            fileStore = new Playlist.PlaylistFile(playlist);
            if (fileStore == null)
                return;
            try
            {
                fileStore.save(this, filename);
                // SAVED is stored before the broadcast, so a receiver that calls getStatus already
                // sees it.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.renrorel.nissasabyan.Audio250033.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the new status is stored before the next step or broadcast
     * and a getStatus call made after it sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.renrorel.nissasabyan.Audio250033.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The ERROR broadcast carries the current status name, which tells receivers which operation
     * failed and how; filename and playlist id are attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.renrorel.nissasabyan.Audio250033.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // On destroy a running or pending load is marked cancelled, but not while a save is in
        // progress, so a file being written is left to finish; a running or pending expander is
        // cancelled.
        if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isRunning() || fileStore.isPending()))
            fileStore.cancelMode = com.renrorel.nissasabyan.Playlist.PlaylistFile.CancelMode.CANCELLED;
        if (builder != null && (builder.isRunning() || builder.isPending()))
            builder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String action = intent.getAction();
        if ("com.renrorel.nissasabyan.Audio250033.PlaylistManager.action.LOAD".equals(action))
        {
            // LOAD needs a non-empty filename, and the maximum age defaults to one day when the
            // extra is absent.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.renrorel.nissasabyan.PlaylistManager.extra.FILENAME");
            long maxAgeMillis = intent.getLongExtra("com.renrorel.nissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename != null && !"".equals(filename))
            {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // The result is dropped if CANCEL arrived, the load was cancelled, or the build
                // was cancelled.
                if (!cancelled && (fileStore == null || !fileStore.isCancelled()) && (builder == null || !builder.isCancelled()))
                {
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.renrorel.nissasabyan.Audio250033.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // The current playlist is replaced before the broadcast, so
                            // PLAYLIST_LOADED receivers can read it through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else
                    {
                        // PLAYLIST_NOT_LOADED carries the status loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, so receivers can tell an outdated copy from
                        // a missing one.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.renrorel.nissasabyan.Audio250033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                } else
                {
                    // Any cancellation reports CANCELLED_LOADING through an ERROR broadcast, even
                    // when a playlist was read.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else
        if ("com.renrorel.nissasabyan.Audio250033.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND builds on the static current playlist, so a LOAD or setCurrentPlaylist must
            // come first; without one it fails at once with ERROR_EXPANDING.
            Playlist basePlaylist = currentPlaylist;
            if (basePlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = basePlaylist.id;
            // Each id is later passed to getStringArray, so it must name a string-array resource;
            // a missing extra gives 0.
            int filesResId = intent.getIntExtra("com.renrorel.nissasabyan.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.renrorel.nissasabyan.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.renrorel.nissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.renrorel.nissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.renrorel.nissasabyan.PlaylistManager.extra.FILENAME");
            int saveAfterExpanding;
            Playlist expanded;
            // Saving needs both the flag and a filename, but "".equals(null) is false, so a
            // missing filename with the flag set still gives 1 and savePlaylist then reports
            // ERROR_SAVING.
            if (!"".equals(filename) && intent.getBooleanExtra("com.renrorel.nissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                saveAfterExpanding = 1;
            else
                saveAfterExpanding = 0;
            // A CANCEL that arrived before this point skips reading resources and building
            // entirely.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
                expanded = null;
                return;
            } else
            if (basePlaylist != null)
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    // The expander starts from the base id and title, and the lines below copy the
                    // other metadata, so the expanded playlist keeps the base's details with the
                    // resource tracks added.
                    builder = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                    if (builder != null)
                    {
                        String files[] = resources.getStringArray(filesResId);
                        String titles[] = resources.getStringArray(titlesResId);
                        String descriptions[] = resources.getStringArray(descriptionsResId);
                        String trackTypes[] = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander expander = builder;
                        expander.description = basePlaylist.description;
                        expander.category = basePlaylist.category;
                        expander.author = basePlaylist.author;
                        expander.imageUrl = basePlaylist.imageUrl;
                        expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    } else
                    {
                        expanded = null;
                    }
                } else
                {
                    expanded = null;
                }
            } else
            {
                expanded = null;
            }
            // Cancellation is checked before the result, so a build cancelled midway reports
            // CANCELLED_EXPANDING even if build returned a playlist.
            if (builder != null && builder.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else
            if (expanded != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                if (expanded != null)
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.renrorel.nissasabyan.Audio250033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // The expanded playlist becomes current before PLAYLIST_EXPANDED is sent and
                    // before any save, so the saved file matches what receivers read.
                    currentPlaylist = expanded;
                    broadcast.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    sendBroadcast(broadcast);
                }
                if (saveAfterExpanding != 0)
                {
                    savePlaylist(expanded, filename);
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else
        if ("com.renrorel.nissasabyan.Audio250033.PlaylistManager.action.SAVE".equals(action))
        {
            // SAVE writes whatever the current playlist holds at this moment; with none,
            // savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra("com.renrorel.nissasabyan.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
        } else
        {
            // cancelling is handled in onStartCommand
            "com.renrorel.nissasabyan.Audio250033.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread, so a CANCEL takes effect while an earlier intent
        // is still being handled on the worker thread; the intent still goes to super, which
        // queues it, and onHandleIntent then does nothing with it.
        if (intent != null && "com.renrorel.nissasabyan.Audio250033.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (fileStore != null)
                fileStore.cancelMode = com.renrorel.nissasabyan.Playlist.PlaylistFile.CancelMode.CANCELLED;
            if (builder != null)
                builder.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
