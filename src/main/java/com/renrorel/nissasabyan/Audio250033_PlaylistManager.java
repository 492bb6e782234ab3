package com.renrorel.nissasabyan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. Progress is
 * kept in shared preferences so other components can read it through the static helpers without
 * binding.
 */
public class Audio250033_PlaylistManager extends IntentService
{
    /**
     * Shared by the service and its callers; replaced only by a successful load or expand, or by
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are written on the worker thread and read from onStartCommand and onDestroy on
     * the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistExpander builder;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile fileStore;
    private volatile PlaylistStatus status;

    public Audio250033_PlaylistManager()
    {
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
    private Playlist loadPlaylist(String s, long l)
    {
        Playlist playlist = null;
        fileStore = new Playlist.PlaylistFile();
        if (fileStore != null)
        {
            try
            {
                long l1 = System.currentTimeMillis();
                fileStore.load(this, s);
                if (!fileStore.isCancelled() && !fileStore.isFailed())
                {
                    // Age of the stored copy. With the default limit of 86,400,000 ms, a copy
                    // stored 90,000,000 ms ago is stale; a timestamp in the future also counts as
                    // stale.
                    long l2 = l1 - fileStore.timestamp;
                    // a non-positive max age accepts any stored playlist
                    if (l > 0L && (l2 < 0L || l2 > l))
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
            catch (FileNotFoundException filenotfoundexception)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the last persisted status, UNKNOWN if none. A stored value that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.renrorel.nissasabyan.Audio250033.PlaylistManager", 0);
        if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
            return PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus;
        playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus;
        playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty name, or any write IOException ends in ERROR_SAVING with an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String s)
    {
        if (playlist != null && s != null && !"".equals(s))
        {
            setStatus(PlaylistStatus.SAVING);
            fileStore = new Playlist.PlaylistFile(playlist);
            if (fileStore == null)
                return;
            try
            {
                fileStore.save(this, s);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.renrorel.nissasabyan.Audio250033.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.FILENAME", s);
                sendBroadcast(intent);
                return;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(s, null);
    }

    /**
     * commit writes synchronously, so the status is persisted before any broadcast that follows
     * it.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.renrorel.nissasabyan.Audio250033.PlaylistManager", 0);
        if (sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers must call setStatus before this.
     */
    private void broadcastError(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.renrorel.nissasabyan.Audio250033.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.STATUS", status.name());
        if (s != null)
            intent.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.FILENAME", s);
        if (s1 != null)
            intent.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.PLAYLIST_ID", s1);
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
        // A load or save is cancelled on destroy unless the status is SAVING; a started or running
        // build is cancelled too.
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
        String s = intent.getAction();
        if ("com.renrorel.nissasabyan.Audio250033.PlaylistManager.action.LOAD".equals(s))
        {
            setStatus(PlaylistStatus.LOADING);
            String s4 = intent.getStringExtra("com.renrorel.nissasabyan.PlaylistManager.extra.FILENAME");
            // Default maximum age is 0x5265c00 ms, which is 86,400,000 ms or 24 hours.
            long l = intent.getLongExtra("com.renrorel.nissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
            if (s4 != null && !"".equals(s4))
            {
                Playlist playlist = loadPlaylist(s4, l);
                // The result is dropped if CANCEL arrived, the load was cancelled, or the build
                // was cancelled.
                if (!cancelled && (fileStore == null || !fileStore.isCancelled()) && (builder == null || !builder.isCancelled()))
                {
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent intent4 = new Intent();
                            intent4.setAction("com.renrorel.nissasabyan.Audio250033.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent4.addCategory("android.intent.category.DEFAULT");
                            // Published before the broadcast so receivers can read it with
                            // getCurrentPlaylist.
                            currentPlaylist = playlist;
                            intent4.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.FILENAME", s4);
                            sendBroadcast(intent4);
                        }
                    } else
                    {
                        Intent intent3 = new Intent();
                        intent3.setAction("com.renrorel.nissasabyan.Audio250033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent3.addCategory("android.intent.category.DEFAULT");
                        // The status tells receivers why nothing loaded, such as STALE or
                        // NOT_FOUND.
                        intent3.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.STATUS", status.name());
                        intent3.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.FILENAME", s4);
                        sendBroadcast(intent3);
                    }
                } else
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(s4, null);
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(s4, null);
            }
        } else
        if ("com.renrorel.nissasabyan.Audio250033.PlaylistManager.action.EXPAND".equals(s))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding starts from the current playlist, so a load or setCurrentPlaylist must
            // come first.
            Playlist playlist2 = currentPlaylist;
            if (playlist2 == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String s5 = playlist2.id;
            // An absent extra leaves id 0, which getStringArray rejects with
            // Resources.NotFoundException.
            int i1 = intent.getIntExtra("com.renrorel.nissasabyan.PlaylistManager.extra.FILES_RES_ID", 0);
            int j1 = intent.getIntExtra("com.renrorel.nissasabyan.PlaylistManager.extra.TITLES_RES_ID", 0);
            int k1 = intent.getIntExtra("com.renrorel.nissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int l1 = intent.getIntExtra("com.renrorel.nissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String s6 = intent.getStringExtra("com.renrorel.nissasabyan.PlaylistManager.extra.FILENAME");
            int i2;
            Playlist playlist3;
            // A null filename passes this test; savePlaylist then turns it into ERROR_SAVING after
            // EXPANDED was broadcast.
            if (!"".equals(s6) && intent.getBooleanExtra("com.renrorel.nissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                i2 = 1;
            else
                i2 = 0;
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist2.id);
                playlist3 = null;
                return;
            } else
            if (playlist2 != null)
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    builder = new Playlist.PlaylistExpander(playlist2.id, playlist2.title);
                    if (builder != null)
                    {
                        String as[] = resources.getStringArray(i1);
                        String as1[] = resources.getStringArray(j1);
                        String as2[] = resources.getStringArray(k1);
                        String as3[] = resources.getStringArray(l1);
                        Playlist.PlaylistExpander playlistbuilder = builder;
                        playlistbuilder.description = playlist2.description;
                        playlistbuilder.category = playlist2.category;
                        playlistbuilder.author = playlist2.author;
                        playlistbuilder.imageUrl = playlist2.imageUrl;
                        playlist3 = playlistbuilder.addTracks(as, as1, as2, as3).build();
                    } else
                    {
                        playlist3 = null;
                    }
                } else
                {
                    playlist3 = null;
                }
            } else
            {
                playlist3 = null;
            }
            // Checked after building, so a CANCEL arriving mid-build reports CANCELLED_EXPANDING
            // and drops the built playlist.
            if (builder != null && builder.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, s5);
            } else
            if (playlist3 != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                if (playlist3 != null)
                {
                    Intent intent2 = new Intent();
                    intent2.setAction("com.renrorel.nissasabyan.Audio250033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = playlist3;
                    intent2.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.PLAYLIST_ID", playlist3.id);
                    sendBroadcast(intent2);
                }
                // Saving runs after the expanded broadcast, on the same worker thread.
                if (i2 != 0)
                {
                    savePlaylist(playlist3, s6);
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, s5);
            }
        } else
        if ("com.renrorel.nissasabyan.Audio250033.PlaylistManager.action.SAVE".equals(s))
        {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; a null one ends in ERROR_SAVING.
            Playlist playlist1 = currentPlaylist;
            String s1 = intent.getStringExtra("com.renrorel.nissasabyan.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist1, s1);
        } else
        {
            // cancelling is handled in onStartCommand
            "com.renrorel.nissasabyan.Audio250033.PlaylistManager.action.CANCEL".equals(s);
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while another
     * intent is still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int i, int j)
    {
        if (intent != null && "com.renrorel.nissasabyan.Audio250033.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (fileStore != null)
                fileStore.cancelMode = com.renrorel.nissasabyan.Playlist.PlaylistFile.CancelMode.CANCELLED;
            if (builder != null)
                builder.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, i, j);
    }

}
