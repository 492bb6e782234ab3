/*
 * Drives a playlist screen for audio tracks: a list, play, pause, previous and next buttons,
 * shuffle and repeat indicators, a seek bar, and per-track context actions such as download, track
 * info, share and setting a track as a system sound. Playback and caching happen in the bound
 * AudioService and AudioCacheService. Loading, expanding and saving the list go to
 * Audio250030_PlaylistManager through intents, and the results come back as broadcasts to the
 * inner receivers. The activity and the player each hold a Playlist, and most UI updates apply
 * only when isPlayingCurrentPlaylist finds that the player's list is the one shown here. onStart
 * binds both services and registers the receivers, onStop saves the list and undoes that work, and
 * the player connection reconciles the two playlists once the service arrives.
 */
package com.renrorel.nissasabyan;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons, and through PlaylistAdapter's two
 * interfaces it receives row taps and builds row context menus; refreshList creates the adapter
 * with this activity passed three times.
 */
public class Audio250030 extends AndromoActivity implements View.OnClickListener,
 PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
 /**
  * Turns AudioService broadcasts into UI changes. onStart registers an instance of it and onStop
  * unregisters it and clears the field, so a new instance is made each time the activity becomes
  * visible.
  */
 public class AudioServiceReceiver extends BroadcastReceiver
 {
  public AudioServiceReceiver()
  {
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
   String action = intent.getAction();
   // This check runs before the action is examined. It therefore also drops POSITION_CHANGED and
   // ERROR broadcasts, and it drops everything while audioService is still null, because
   // isPlayingCurrentPlaylist needs a bound service and a playlist.
   if (! isPlayingCurrentPlaylist())
   {
    // The service is playing a different playlist.
    // Ignore broadcasts from it.
    return;
   }

   // The state extra must be the name of a PlaybackState constant: Enum.valueOf throws on any
   // other string, including null, so the service must always send it with this action.
   if ("com.renrorel.nissasabyan.broadcast.STATE_CHANGED".equals(action))
   {
    String stateName = intent.getStringExtra(
     "com.renrorel.nissasabyan.extra.STATE");
    intent.getIntExtra("com.renrorel.nissasabyan.extra.PLAYER_TYPE", 0);
    AudioService.PlaybackState state =
     AudioService.PlaybackState.valueOf(stateName);
    switch (state)
    {
    // A new track is being prepared: show its title, switch to the pause button, stop any pause
    // blink and force the time visible (the blink may have left it hidden), and reset the position
    // to 0:00.
    case Preparing:
     if ((audioService != null))
     {
      setTrackTitle(audioService.getNowPlayingText());
     }
     updatePlayPauseVisibility(true);
     if ((Audio250030.this.blinkHelper != null) && (Audio250030.this.currentTimeView != null))
     {
      blinkHelper.stop();
      currentTimeView.setVisibility(View.VISIBLE);
     }
     if (seekBar != null)
     {
      seekBar.setProgress(0);
     }
     setCurrentTimeText("0:00");
     break;

    // updateSeekBar reloads the duration, title and position and restarts the one-second progress
    // updater while the service reports it is playing.
    case Playing:
     updateSeekBar();
     updatePlayPauseVisibility(true);
     if ((Audio250030.this.blinkHelper != null) && (Audio250030.this.currentTimeView != null))
     {
      blinkHelper.stop();
      currentTimeView.setVisibility(View.VISIBLE);
     }
     break;

    // While paused, the play button returns and the current-time text starts blinking through
    // blinkHelper's toggling runnable.
    case Paused:
     updatePlayPauseVisibility(false);
     if ((Audio250030.this.blinkHelper != null))
     {
      blinkHelper.start();
     }
     break;

    // onStop sets seekBar to null, so the view is looked up again here before it is reset.
    case Stopped:
     if ((seekBar == null))
     {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
     }
     if (seekBar != null)
     {
      seekBar.setProgress(0);
     }
     setCurrentTimeText("0:00");
     updatePlayPauseVisibility(false);
     if ((Audio250030.this.blinkHelper != null) && (Audio250030.this.currentTimeView != null))
     {
      blinkHelper.stop();
      currentTimeView.setVisibility(View.VISIBLE);
     }
     // The title is blanked only when it currently shows something other than the no_track string.
     // For example, "Song A" becomes "", while a title that already reads no_track is left alone.
     if ((statusText != null) && (! statusText
      .equals(getString(R.string.no_track))))
     {
      setTrackTitle("");
     }
     break;

    default:
     break;

    }
    // Every row is rebound after any state change. recyclerView is used without a null check;
    // onCreate assigns it before any receiver is registered.
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if ((adapter != null))
    {
     adapter.notifyDataSetChanged();
    }
   }
   else
   if ("com.renrorel.nissasabyan.broadcast.POSITION_CHANGED".equals(action))
   {
    if (seekBar != null)
    {
     // The position uses the same units as the seek bar maximum, which updateSeekBar takes from
     // getDuration, and TimeFormatter formats it; a missing extra reads as 0.
     int seekPosition = intent.getIntExtra(
      "com.renrorel.nissasabyan.extra.SEEK_POSITION", 0);
     seekBar.setProgress(seekPosition);
     setCurrentTimeText(TimeFormatter.format(seekPosition));
    }
   }
   else
   if ("com.renrorel.nissasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED".
    equals(action))
   {
    String nowPlayingText = intent.getStringExtra(
     "com.renrorel.nissasabyan.extra.NOW_PLAYING_TEXT");
    // Missing or empty text shows the no_track string. Text that arrives while the service is
    // stopped becomes "" when the title already shows something other than no_track, matching how
    // the Stopped state clears it.
    if (nowPlayingText == null || (nowPlayingText.length() == 0))
    {
     nowPlayingText = getString(R.string.no_track);
    }
    else
    if ((audioService != null) &&
     (audioService.getPlaybackState() ==
     AudioService.PlaybackState.Stopped))
    {
     if ((statusText != null) &&
      (! statusText.equals(getString(R.string.no_track))))
     {
      nowPlayingText = "";
     }
    }
    setTrackTitle(nowPlayingText);
   }
   else
   if ("com.renrorel.nissasabyan.broadcast.TRACK_CHANGED".
    equals(action))
   {
   }
   else
   if ("com.renrorel.nissasabyan.broadcast.ERROR".
    equals(action))
   {
    // An error has occurred, display it to the user.
    String message = intent.getStringExtra(
     "com.renrorel.nissasabyan.extra.ERROR_MESSAGE");
    // A broadcast without a message leaves the title unchanged.
    if (message != null)
    {
     setTrackTitle(message);
    }
   }
   return;
  }
 }

 public class AudioCacheServiceReceiver extends BroadcastReceiver
 {
  public AudioCacheServiceReceiver()
  {
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
   // No actions are required of the activity.
  }
 }

 /**
  * Handles Audio250030_PlaylistManager broadcasts: load and expand results replace the playlist, a
  * failed load triggers an expansion, and an expansion error hides the refresh spinner.
  */
 public class PlaylistManagerReceiver extends BroadcastReceiver
 {
  public PlaylistManagerReceiver()
  {
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
   boolean playingCurrentPlaylist;
   Playlist playlistWithItems;
   Playlist.RepeatMode repeatMode;
   Playlist.ShuffleMode shuffleMode;
   String action = intent.getAction();
   if ("com.renrorel.nissasabyan.Audio250030.PlaylistManager.broadcast.PLAYLIST_LOADED".
    equals(action))
   {
    // Playlist JSON file has been loaded into the Playlist object.
    // Replace the current 'playlist' object with the new one.
    playingCurrentPlaylist = ((audioService != null) &&
     ((audioService.getPlaylist() == null) ||
     audioService.getPlaylist().isSamePlaylist(playlist)));
    // The modes are read from preferences and written onto the loaded playlist, so values stored
    // in the playlist file never override the user's current shuffle and repeat choices.
    repeatMode = getRepeatMode();
    shuffleMode = getShuffleMode();
    playlistWithItems = Audio250030_PlaylistManager.
     getCurrentPlaylist();
    if (playlistWithItems != null)
    {
     playlist = playlistWithItems;
     playlist.repeatMode = repeatMode;
     playlist.shuffleMode = shuffleMode;
     // mergePlaylist carries the player's current track index and playback state into the new list
     // and hands it to the service. refreshList then gives the adapter the new object.
     mergePlaylist(playlist);
     refreshList();
     updateShuffleIcon(getShuffleMode());
     updateRepeatIcon(getRepeatMode());
     // Only the load path saves here. In the expand path, expandPlaylist already asks the manager
     // to save after expanding.
     savePlaylist();
     if (playingCurrentPlaylist)
     {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
     }
     updateSeekBar();
     // If the player is paused on this list, the blink is restarted for the reloaded screen.
     if ((audioService != null) && isPlayingCurrentPlaylist() &&
      (audioService.getPlaybackState() ==
      AudioService.PlaybackState.Paused))
     {
      if ((blinkHelper != null))
      {
       blinkHelper.start();
      }
     }
    }
   }
   else
   if ("com.renrorel.nissasabyan.Audio250030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
    equals(action))
   {
    // Expand the playlist
    expandPlaylist();
   }
   else
   if ("com.renrorel.nissasabyan.Audio250030.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
    equals(action))
   {
    // Playlist has been expanded and saved to disk by the
    // PlaylistManager service. Now replace the current
    // 'playlist' object with the new one.
    playingCurrentPlaylist = ((audioService != null) &&
     ((audioService.getPlaylist() == null) ||
     audioService.getPlaylist().isSamePlaylist(playlist)));
    repeatMode = getRepeatMode();
    shuffleMode = getShuffleMode();
    playlistWithItems = Audio250030_PlaylistManager.
     getCurrentPlaylist();
    if (playlistWithItems != null)
    {
     playlist = playlistWithItems;
     playlist.repeatMode = repeatMode;
     playlist.shuffleMode = shuffleMode;
     mergePlaylist(playlist);
     refreshList();
     updateShuffleIcon(getShuffleMode());
     updateRepeatIcon(getRepeatMode());
     if (playingCurrentPlaylist)
     {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
     }
    }
    // The spinner is hidden whether or not the manager returned a playlist, so a null result does
    // not leave it spinning.
    hideRefreshSpinner();
   }
   else
   if ("com.renrorel.nissasabyan.Audio250030.PlaylistManager.broadcast.PLAYLIST_SAVED".
    equals(action))
   {
   }
   else
   if ("com.renrorel.nissasabyan.Audio250030.PlaylistManager.broadcast.ERROR".
    equals(action))
   {
    // The status extra must name a PlaylistStatus constant or be absent: valueOf throws on unknown
    // names, while a null extra is skipped. Only ERROR_EXPANDING changes the UI.
    String statusName = intent.getStringExtra(
     "com.renrorel.nissasabyan.PlaylistManager.extra.STATUS");
    if (statusName != null)
    {
     PlaylistStatus status = PlaylistStatus.valueOf(statusName);
     switch (status)
     {
     case ERROR_EXPANDING:
      hideRefreshSpinner();
      break;

     default:
      break;
     }
    }
   }
  }
 }

 public class SetRingtoneReceiver extends BroadcastReceiver
 {
  public SetRingtoneReceiver()
  {
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
   String action = intent.getAction();
   if ("com.renrorel.nissasabyan.SetRingtoneService.RINGTONE_SET".
    equals(action))
   {
   }
   else
   if ("com.renrorel.nissasabyan.SetRingtoneService.ERROR".
    equals(action))
   {
   }
   return;
  }
 }

 /**
  * Background pass that reconciles the cache service's records with the files on disk and with the
  * player's current track. owner must be set before execute(). cacheConnection starts a new task
  * on each connect and onStop cancels it. The Boolean result tells onPostExecute whether the list
  * needs redrawing.
  */
 final class CacheSyncTask extends AsyncTask
 {
  Audio250030 owner;

  @Override
  protected final Object doInBackground(Object[] params)
  {
   AudioCacheService cacheService;
   boolean cacheChanged;
   // With no playlist or no bound cache service, nothing is checked and the result is false.
   if ((owner.playlist == null) || ((cacheService =
    owner.cacheService) == null))
   {
    if (owner.playlist != null)
    {
     cacheService = owner.cacheService;
    }
    cacheChanged = false;
   }
   else
   {
    // With caching disabled, cachedOnDisk is always false, so every record still marked saved is
    // cleared. For example, an item saved earlier gets setSaved(uri, false) and cacheChanged
    // becomes true.
    boolean cacheEnabled = CacheSettings.isEnabled();
    boolean restartQueued = CacheSettings.isEnabled();
    // With no player service, only the saved flags are corrected; statuses are left alone because
    // there is no current track to compare against.
    if ((owner.audioService == null))
    {
     cacheChanged = false;
     int trackCount = owner.playlist.size();
     for (int i = 0; (i < trackCount) && (! isCancelled()); i++)
     {
      AudioItem audioItem = owner.playlist.getItem(i);
      if ((audioItem != null))
      {
       String uri = audioItem.uri;
       if (cacheService.containsItem(uri))
       {
        CacheItem cacheItem = cacheService.getItem(uri);
        boolean cachedOnDisk = (cacheEnabled &&
         owner.isCachedFile(uri));
        if (cacheItem.saved &&
         (! cachedOnDisk))
        {
         cacheService.setSaved(uri, false);
         cacheChanged = true;
        }
       }
      }
     }
    }
    else
    {
     // The player's current item is used only when it holds this same playlist. Otherwise
     // AudioItem.empty() is compared, and the current-track branch below requires isLoadedPlaylist
     // anyway.
     boolean isLoadedPlaylist = owner.playlist
      .isSamePlaylist(owner.audioService.getPlaylist());
     cacheChanged = false;
     AudioItem trackItem;
     if (isLoadedPlaylist)
     {
      trackItem = owner.audioService.getCurrentItem();
     }
     else
     {
      trackItem = AudioItem.empty();
     }
     int trackCount = owner.playlist.size();
     AudioItem audioItem;
     int i = 0;
     while ((i < trackCount) && (! isCancelled()))
     {
      if ((audioItem = owner.playlist.getItem(i)) != null)
      {
       String uri = audioItem.uri;
       boolean isCurrentTrack = audioItem.isSameTrack(trackItem);
       boolean cachedOnDisk;
       if (cacheService.containsItem(uri))
       {
        CacheItem cacheItem = cacheService.getItem(uri);
        cachedOnDisk = (cacheEnabled &&
         owner.isCachedFile(uri));
        if (cacheItem.saved &&
         (! cachedOnDisk))
        {
         cacheService.setSaved(uri, false);
         cacheChanged = true;
        }
        CacheItem.CacheItemState cacheState =
         cacheItem.state;
        // Records left QUEUED are restarted as downloads, but only for cacheable, non-live items.
        // The false third argument matches the download-only context action, unlike the autoplay
        // one.
        if (restartQueued &&
         (cacheState ==
         CacheItem.CacheItemState.QUEUED))
        {
         if (audioItem.isCacheable() &&
          (! audioItem.type.isLive()))
         {
          cacheService.startDownload(audioItem.uri, false,
           false);
         }
        }
        else
        if ((cacheState ==
         CacheItem.CacheItemState.PLAYING) ||
         (cacheState ==
         CacheItem.CacheItemState.STREAMING))
        {
         // A record still marked PLAYING or STREAMING for a track the player is not on is reset to
         // STOPPED.
         if ((! isLoadedPlaylist) ||
          (! isCurrentTrack))
         {
          cacheService.setStatus(uri,
           CacheItem.CacheItemState.
           STOPPED);
          cacheChanged = true;
         }
        }
       }
       // For the player's current track, the record takes the live state: STREAMING or PLAYING
       // while playing, PAUSED when paused, and nothing when stopped. This runs even when the
       // cache service has no record for the URI, and it marks a change even when the status was
       // already that value.
       if (isLoadedPlaylist && isCurrentTrack)
       {
        if (owner.audioService.isPlaying())
        {
         if (owner.audioService.isStreaming())
         {
          cacheService.setStatus(uri,
           CacheItem.CacheItemState.STREAMING);
          cacheChanged = true;
         }
         else
         {
          cacheService.setStatus(uri,
           CacheItem.CacheItemState.PLAYING);
          cacheChanged = true;
         }
        }
        else
        if (owner.audioService.isPaused())
        {
         cacheService.setStatus(uri,
          CacheItem.CacheItemState.
          PAUSED);
         cacheChanged = true;
        }
       }
      }
      // The index advances outside the null check, so null items are skipped rather than looping
      // forever.
      i++;
     }
    }
   }
   // The raw AsyncTask type makes the result an Object, so the flag is boxed here and unboxed in
   // onPostExecute.
   return new Boolean(cacheChanged);
  }

  @Override
  protected final void onCancelled()
  {
  }

  @Override
  protected final void onPostExecute(Object result)
  {
   Boolean boolObject = (Boolean) result;
   boolean cacheChanged;
   cacheChanged = boolObject.booleanValue();
   // The list is redrawn only when the pass changed at least one record and the task was not
   // cancelled.
   if (! isCancelled() && cacheChanged)
   {
    // Refresh the list after cache states have changed.
    if (owner.recyclerView != null)
    {
     RecyclerView.Adapter adapter =
      owner.recyclerView.getAdapter();
     if ((adapter != null))
     {
      adapter.notifyDataSetChanged();
     }
    }
   }
   return;
  }
 }

 /**
  * The shared-preferences file that holds the shuffle and repeat modes, stored as enum names. It
  * is separate from getPreferences(), which holds the list scroll position.
  */
 private static final String PREFS_NAME =
  "com.example.musicapp.AudioActivity";
 private static final String KEY_SHUFFLE_MODE =
  "PLAYLIST_MODE";
 private static final String KEY_REPEAT_MODE =
  "REPEAT_MODE";
 /**
  * Keys for the instance-state bundle: onSaveInstanceState writes them and onCreate reads them
  * back.
  */
 public static final String OUTSTATE_STATUS_TEXT =
  "StatusText";
 public static final String OUTSTATE_LAST_BAD_HTML =
  "LastBad7Html";
 public static final String OUTSTATE_START_PROGRESS_WHEN_ACTION_READY =
  "StartProgressWhenActionReady";
 public static final String OUTSTATE_NEED_REFRESH_ACTION =
  "NeedRefreshAction";
 public static final String OUTSTATE_PLAYLIST_IS_EXPANDABLE =
  "PlaylistIsExpandable";
 public static final String OUTSTATE_SHOWING_TRACK_INFO =
  "ShowingTrackInfo";
 public static final String OUTSTATE_GETTING_TRACK_INFO =
  "GettingTrackInfo";
 public static final String OUTSTATE_TRACK_INFO_TITLE =
  "TrackInfoTitle";
 public static final String OUTSTATE_TRACK_INFO_ALBUM =
  "TrackInfoAlbum";
 public static final String OUTSTATE_TRACK_INFO_ARTIST =
  "TrackInfoArtist";
 public static final String OUTSTATE_TRACK_INFO_YEAR =
  "TrackInfoYear";
 public static final String OUTSTATE_TRACK_INFO_SHOUTCAST =
  "TrackInfoShoutcast";
 public static final String OUTSTATE_TRACK_INFO_DESCRIPTION =
  "TrackInfoDescription";
 public static final String OUTSTATE_TRACK_INFO_SCROLL_Y =
  "TrackInfoScrollY";
 /**
  * Dialog ids used with showDialog: onCreateDialog builds each dialog once and onPrepareDialog
  * fills it each time it is shown.
  */
 static final int DIALOG_TRACK_INFO_ID = 2;
 static final int DIALOG_GETTING_TRACK_INFO_ID = 3;
 private static boolean initialized = true;

 /**
  * Static, so every instance of this activity shares one helper; only isParentReachable uses it.
  */
 private static AndromoActivity.NavigationHelper parentChecker =
  new AndromoActivity.NavigationHelper();

 private AudioServiceReceiver serviceReceiver;
 /**
  * -1 means no accent chosen yet, and onCreate then takes AppColors' default. The value is also
  * used to get the display name in the share text fallback.
  */
 int accentColor = -1;
 private String statusText;
 /**
  * When true, refreshList or the player connection starts track 0, so a replaced playlist keeps
  * playing. onCreate resets it to false.
  */
 private boolean needsPlaylistRefresh;
 /**
  * Together with pendingTrackIndex, this remembers which sound type (1 ringtone, 2 notification, 3
  * alarm) and which row are waiting while the permission prompts or the system settings screen are
  * open. -1 means nothing is pending, and every outcome resets both.
  */
 private int pendingRequestCode = -1;
 private int pendingTrackIndex = -1;
 private PlaylistManagerReceiver playlistReceiver;
 private SetRingtoneReceiver ringtoneReceiver;
 private PlayerMode playerMode = PlayerMode.STREAM;
 /**
  * True when the track resource arrays need expansion by the playlist manager. This decides
  * between the load and expand flow and building the list directly.
  */
 private boolean playlistExpandable;
 private MenuItem refreshMenuItem;
 /**
  * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
  * honours it once the menu is built.
  */
 private boolean startProgressWhenReady;
 private boolean needRefreshAction;
 protected LinearLayoutManager layoutManager;
 private boolean retainingInstance;
 private View trackInfoView;
 /**
  * The track-info fields below hold the dialog's content so onSaveInstanceState can write them and
  * onCreate can restore them, letting the dialog refill after the activity is recreated.
  */
 boolean showingTrackInfo;
 AudioItem pendingTrackInfoItem;
 String trackInfoTitle;
 String trackInfoAlbum;
 String trackInfoArtist;
 String trackInfoYear;
 String trackInfoShoutcast;
 String trackInfoDescription;
 int trackInfoScrollY;
 /**
  * The running track-info lookup. Cancelling the progress dialog or destroying the activity
  * cancels it.
  */
 TrackInfoTask trackInfoTask;
 /**
  * A live item whose URI equals this value skips the HTML lookup and shows empty Shoutcast
  * metadata. Being volatile, a write from any thread is visible to the UI thread's check.
  */
 volatile String lastBadHtml;
 /**
  * Both colours are replaced by applyThemeColor, which onCreate calls and onToolbarSwatchReady
  * calls again.
  */
 private int activeColor = -536870913;
 private int inactiveColor = -536870913;
 private int toolbarColor;
 private TextView titleView;
 /**
  * A single Toast is reused, so quick repeated taps replace the text instead of queuing several
  * toasts.
  */
 private Toast toast = null;
 /**
  * These flags decide which context-menu entries are added and which selections take effect; all
  * are true here.
  */
 private boolean ringtoneEnabled = true;
 private boolean notificationEnabled = true;
 private boolean alarmEnabled = true;
 private boolean shareEnabled = true;
 private boolean shareMenuVisible = true;

 @Override
 public String[] getParentClassNamesArray()
 {
  return getResources()
   .getStringArray(R.array.activity_000_classes);
 }

 @Override
 protected boolean isParentReachable()
 {
  return (parentChecker.isReachable(this, "material"));
 }

 @Override
 protected String getActivityTitleForAnalytics()
 {
  return this.getString(R.string.Audio250030_activity_title);
 }

 @Override
 protected String getActivityTypeForAnalytics()
 {
  return "Audio";
 }

 @Override
 protected boolean isToolbarEnabled()
 {
  return (true);
 }

 @Override
 protected boolean getHandleCustomWindowColor()
 {
  return (false);
 }

 @Override
 protected boolean isDetailActivity()
 {
  return (false);
 }

 private AudioService audioService;
 private boolean serviceBound = false;
 private AudioCacheService cacheService;
 /**
  * Returns "audio_event": "Audio" lowercased to "audio" plus "_event".
  */
 private static String getEventName()
 {
  String eventName = "Audio".toLowerCase();
  eventName += "_event";
  return eventName;
 }

 /**
  * Set when a bind is requested and cleared in onStop, so onStart does not bind the player a
  * second time before the connection callback arrives.
  */
 private boolean bindRequested = false;
 private Playlist playlist;
 private SeekBar seekBar;
 private TextView totalTimeView;
 private TextView currentTimeView;
 private ImageButton playButton;
 private ImageButton pauseButton;
 private boolean cacheBound;
 private AudioCacheStore cacheUpdater;
 private CacheSyncTask cacheSyncTask;
 protected RecyclerView recyclerView;
 private boolean blinkVisible = false;
 /**
  * Created with the activity on the main thread, so runnables posted to it run on the UI thread.
  */
 private final Handler handler = new Handler();
 private int displayRotation = -1;

 // Toggles the current time text while playback is paused.
 private BlinkController blinkHelper = new BlinkController(new Runnable()
 {
  @Override
  public void run()
  {
   // Each tick shows the view when blinkVisible is true and hides it otherwise, then flips the
   // flag. Starting from false: first tick hidden, second shown, and so on. Callers that stop the
   // blink force the view VISIBLE because a tick may have left it hidden.
   if (currentTimeView != null)
   {
    if (blinkVisible)
    {
     currentTimeView.setVisibility(View.VISIBLE);
    }
    else
    {
     currentTimeView.setVisibility(View.INVISIBLE);
    }
    blinkVisible = ! blinkVisible;
   }
  }
 });

 /**
  * Inflates the controls, wires listeners, restores saved dialog and refresh state, then gets the
  * playlist in one of three ways depending on the playlist manager's state.
  */
 @Override
 public void onCreate(Bundle savedInstanceState)
 {
  super.onCreate(savedInstanceState);

  setToolbarTitle(R.string.Audio250030_activity_title);

  ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
  if ((stub != null))
  {
   stub.setLayoutResource(R.layout.music_controls);
   // With View.NO_ID the inflated root keeps the id from its own layout.
   stub.setInflatedId(View.NO_ID);
   View inflatedTree = stub.inflate();
   if ((inflatedTree == null))
   {
    stub.setVisibility(View.GONE);
   }
  }

  // Each control is optional in the layout; a missing view is skipped, not treated as an error.
  if ((playButton == null))
  {
   playButton = (ImageButton) findViewById(R.id.play);
  }
  if ((playButton != null))
  {
   playButton.setOnClickListener(this);
  }
  if ((pauseButton == null))
  {
   pauseButton = (ImageButton) findViewById(R.id.pause);
  }
  if ((pauseButton != null))
  {
   pauseButton.setOnClickListener(this);
  }
  ImageButton imageButton =
   (ImageButton) findViewById(R.id.prev);
  if ((imageButton != null))
  {
   imageButton.setOnClickListener(this);
  }
  imageButton = (ImageButton) findViewById(R.id.next);
  if ((imageButton != null))
  {
   imageButton.setOnClickListener(this);
  }
  imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
  if ((imageButton != null))
  {
   imageButton.setOnClickListener(this);
  }
  imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
  if ((imageButton != null))
  {
   imageButton.setOnClickListener(this);
  }

  this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
  // A fixed size tells RecyclerView that adapter changes do not alter its own dimensions, so it
  // skips a full re-layout on updates.
  this.recyclerView.setHasFixedSize(true);

  // use a linear layout manager
  this.layoutManager = new LinearLayoutManager(this);
  this.recyclerView.setLayoutManager(this.layoutManager);

  if (accentColor == -1)
  {
   accentColor = AppColors.getDefaultColor(this);
  }

  boolean showGettingTrackInfo = false;
  // A non-null pendingTrackInfoItem means the activity was recreated while the progress dialog was
  // up, so the lookup is shown again when the dialog is prepared.
  if ((savedInstanceState != null))
  {
   this.showingTrackInfo = savedInstanceState
    .getBoolean(OUTSTATE_SHOWING_TRACK_INFO);
   this.lastBadHtml = savedInstanceState
    .getString(OUTSTATE_LAST_BAD_HTML);
   this.pendingTrackInfoItem = (AudioItem) savedInstanceState
    .getParcelable(OUTSTATE_GETTING_TRACK_INFO);
   if (this.pendingTrackInfoItem != null)
   {
    showGettingTrackInfo = true;
   }
   this.trackInfoTitle = savedInstanceState
    .getString(OUTSTATE_TRACK_INFO_TITLE);
   this.trackInfoAlbum = savedInstanceState
    .getString(OUTSTATE_TRACK_INFO_ALBUM);
   this.trackInfoArtist = savedInstanceState
    .getString(OUTSTATE_TRACK_INFO_ARTIST);
   this.trackInfoYear = savedInstanceState
    .getString(OUTSTATE_TRACK_INFO_YEAR);
   this.trackInfoShoutcast = savedInstanceState
    .getString(OUTSTATE_TRACK_INFO_SHOUTCAST);
   this.trackInfoDescription = savedInstanceState
    .getString(OUTSTATE_TRACK_INFO_DESCRIPTION);
   this.trackInfoScrollY = savedInstanceState.getInt(
    OUTSTATE_TRACK_INFO_SCROLL_Y, 0);
   this.statusText = savedInstanceState
    .getString(OUTSTATE_STATUS_TEXT);
   if (statusText != null)
   {
    setTrackTitle(statusText);
   }
   this.startProgressWhenReady = savedInstanceState
    .getBoolean(OUTSTATE_START_PROGRESS_WHEN_ACTION_READY);
   this.needRefreshAction = savedInstanceState
    .getBoolean(OUTSTATE_NEED_REFRESH_ACTION);
   this.playlistExpandable = savedInstanceState
    .getBoolean(OUTSTATE_PLAYLIST_IS_EXPANDABLE);
  }
  this.needsPlaylistRefresh = false;

  // Three paths: the manager is idle and the list is expandable, so ask it to load the saved file;
  // the manager is idle and the list is not expandable, so build it directly from the resource
  // arrays; or the manager is busy, so show whatever it currently holds and wait for its
  // broadcast.
  if (! Audio250030_PlaylistManager.isLoadingOrExpanding(this))
  {
   this.playlistExpandable =
    Playlist.isExpandable(this,
    R.array.Audio250030_track_types,
    R.array.Audio250030_track_files);
   if (playlistExpandable)
   {
    this.needRefreshAction = true;
    // Maximum age of the saved playlist: one day.
    long maxAge = DateUtils.DAY_IN_MILLIS;
    // DAY_IN_MILLIS is 86,400,000 ms. A max age of zero is passed instead while a track-info
    // dialog is being restored.
    if (showingTrackInfo || showGettingTrackInfo)
    {
     maxAge = 0L;
    }
    loadPlaylistIfStale(maxAge);
   }
   else
   {
    Playlist.PlaylistBuilder builder =
     new Playlist.PlaylistBuilder(this);
    // The same name is set in expandPlaylist, so both builders must use an identical string.
    builder.name =
     "Audio250030/playlist_731007_245788_250030";

    builder = builder.addTracks(this,
     R.array.Audio250030_track_files,
     R.array.Audio250030_track_titles,
     R.array.Audio250030_track_descriptions,
     R.array.Audio250030_track_types);
    builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.activityClassName = this.getClass().getName();
    this.playlist = builder.build();
    // refreshList creates the adapter on first use, so the list appears at once in this path.
    refreshList();
   }
  }
  else
  {
   // After a restore the bundle's flags stand; only a fresh start recomputes them from the
   // resource arrays.
   if ((savedInstanceState == null))
   {
    this.needRefreshAction = Playlist
     .isExpandable(this,
     R.array.Audio250030_track_types,
     R.array.Audio250030_track_files);
    this.playlistExpandable = this.needRefreshAction;
   }
   // The list the manager already holds shows until its broadcast brings the new one.
   this.playlist = Audio250030_PlaylistManager.getCurrentPlaylist();
   if (playlist != null)
   {
    refreshList();
   }
   // The menu does not exist yet during onCreate, so this only sets startProgressWhenReady, and
   // onCreateOptionsMenu shows the spinner later.
   if (Audio250030_PlaylistManager.isExpanding(this))
   {
    showRefreshSpinner();
   }
  }

  // Assume that the volume-control keys should always change
  // MUSIC stream volume.
  setVolumeControlStream(AudioManager.STREAM_MUSIC);

  LinearLayout layout = (LinearLayout)
   findViewById(R.id.contentAdLayout);
  AdManager.loadAd(this, layout);

  WindowManager wm = (WindowManager)
   this.getSystemService(Context.WINDOW_SERVICE);
  Display display = wm.getDefaultDisplay();
  if ((display != null))
  {
   this.displayRotation = display.getRotation();
  }

  // -1 tells applyThemeColor to take the colour from the toolbar theme rather than from a swatch.
  applyThemeColor(-1);
  return;
 }

 @Override
 protected void onDestroy()
 {
  super.onDestroy();
  // The track-info task is cancelled with interruption so it cannot deliver to a destroyed
  // activity; the service was already unbound in onStop.
  if ((this.trackInfoTask != null))
  {
   this.trackInfoTask.cancel(true);
   this.trackInfoTask = null;
  }
  this.pendingTrackInfoItem = null;
  this.audioService = null;
  return;
 }

 @Override
 public boolean onCreateOptionsMenu(Menu menu)
 {
  // Inflate the main options menu.
  MenuInflater inflater = getMenuInflater();
  inflater.inflate(R.menu.audio_list_options_menu, menu);

  // The share action either stays in the toolbar permanently or is removed from the menu entirely.
  if (shareMenuVisible)
  {
   MenuItem shareItem = menu.findItem(R.id.share);
   if (shareItem != null)
   {
    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    shareItem.setIcon(R.drawable.ic_share_black_24dp);
   }
  }
  else
  {
   menu.removeItem(R.id.share);
  }

  // Without a refresh action the item is removed and refreshMenuItem is set to null, which makes
  // showRefreshSpinner only record the request.
  if (needRefreshAction)
  {
   refreshMenuItem = menu.findItem(R.id.refresh);
   if (this.startProgressWhenReady)
   {
    showRefreshSpinner();
   }
  }
  else
  {
   refreshMenuItem = null;
   menu.removeItem(R.id.refresh);
  }

  return (super.onCreateOptionsMenu(inflater, menu, false));
 }

 @Override
 public boolean onPrepareOptionsMenu(Menu optionsMenu)
 {
  // The checked shuffle and repeat entries are taken from preferences each time the menu is
  // prepared, so they follow changes made with the indicator buttons.
  MenuItem shuffleItem =
   optionsMenu.findItem(R.id.shuffle_mode);
  if (shuffleItem != null)
  {
   SubMenu subMenu = shuffleItem.getSubMenu();
   if (subMenu != null)
   {
    Playlist.ShuffleMode mode =
     this.getShuffleMode();
    int id;
    if (mode ==
     Playlist.ShuffleMode.SEQUENTIAL)
    {
     id = R.id.shuffle_mode_off;
    }
    else
    {
     id = R.id.shuffle_mode_on;
    }
    MenuItem item = subMenu.findItem(id);
    if (item != null)
    {
     item.setChecked(true);
    }
   }
  }
  MenuItem repeatItem = optionsMenu.findItem(R.id.repeat_mode);
  if (repeatItem != null)
  {
   SubMenu subMenu = repeatItem.getSubMenu();
   if (subMenu != null)
   {
    int id;
    Playlist.RepeatMode mode = this.getRepeatMode();
    // Any mode other than the three known ones checks the Off entry.
    switch (mode)
    {
    case OFF:
     id = R.id.repeat_mode_off;
     break;

    case ONE_TRACK:
     id = R.id.repeat_mode_single;
     break;

    case ALL_TRACKS:
     id = R.id.repeat_mode_all;
     break;

    default:
     id = R.id.repeat_mode_off;
     break;
    }
    MenuItem item = subMenu.findItem(id);
    if (item != null)
    {
     item.setChecked(true);
    }
   }
  }
  return (super.onPrepareOptionsMenu(optionsMenu));
 }

 @Override
 public boolean onOptionsItemSelected(MenuItem item)
 {
  boolean handled = false;
  switch (item.getItemId())
  {
  // Commands go to the player as intents through startService, built from the action names the
  // service reports, rather than as direct method calls.
  case R.id.stop:
   if ((audioService != null))
   {
    Intent stopIntent = new Intent(audioService.getStopAction(),
     null, this, audioService.getClass());
    startService(stopIntent);
   }
   handled = true;
   break;

  // The list scroll position is saved before expanding, because the expand result replaces the
  // playlist and refreshList scrolls back to the saved row.
  case R.id.refresh:
   this.savePlaybackPosition();
   expandPlaylist();
   getEventName();
   getActivityTitleForAnalytics();
   handled = true;
   break;

  // The share text comes from the player's now-playing text plus the item's URI for remote items.
  // Without a player track it comes from the playlist's current item, and as a last resort from
  // the station display name. For example, now-playing "Song" on a remote item gives the
  // listening_to text for "Song", then a space and the URI.
  case R.id.share:
   String nowPlayingText = "";
   if ((audioService != null) &&
    audioService.hasTrack())
   {
    String nowPlaying =
     audioService.getNowPlayingText();
    if ((nowPlaying != null) &&
     (nowPlaying.length() > 0) &&
     (! nowPlaying.equals(getString(
     R.string.no_track))))
    {
     nowPlayingText = getString(
      R.string.listening_to,
      nowPlaying);
    }
    AudioItem currentItem =
     audioService.getCurrentItem();
    if (currentItem != null)
    {
     if (currentItem.isRemote())
     {
      String uri = currentItem.uri;
      if (nowPlayingText.length() > 0)
      {
       nowPlayingText += " ";
      }
      nowPlayingText += uri;
     }
    }
   }
   else
   if ((playlist != null) && (playlist.getCurrentIndex() != -1))
   {
    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
   }

   if (nowPlayingText.length() == 0)
   {
    String station = AppColors.getDisplayName(this, accentColor);
    nowPlayingText = getString(R.string.listening_to,
     station);
   }
   Intent shareIntent = new Intent(Intent.ACTION_SEND);
   shareIntent.setType("text/plain");
   shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
   startActivity(shareIntent);
   handled = true;
   break;

  // The shuffle entries leave handled false, so the superclass also receives these items after the
  // mode changes.
  case R.id.shuffle_mode_on:
   setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
   break;

  case R.id.shuffle_mode_off:
   setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
   break;

  // Repeat entries are consumed only when a playlist exists; otherwise the item goes to the
  // superclass.
  case R.id.repeat_mode_off:
   if ((playlist != null))
   {
    setRepeatMode(Playlist.RepeatMode.OFF, null);
    handled = true;
   }
   break;

  case R.id.repeat_mode_single:
   if ((playlist != null))
   {
    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
    handled = true;
   }
   break;

  case R.id.repeat_mode_all:
   if ((playlist != null))
   {
    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
    handled = true;
   }
   break;

  case R.id.goto_current_track:
   Toast
    .makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
    .show();
   handled = true;
   break;

  default:
   break;
  }
  return ((handled) || (super.onOptionsItemSelected(item)));
 }

 @Override
 public boolean onContextItemSelected(MenuItem item)
 {
  boolean handled = true;
  // onCreateItemContextMenu puts the row position into the item id. The group id picks the action.
  int position = item.getItemId();
  if (position != RecyclerView.NO_POSITION)
  {
   switch (item.getGroupId())
   {
   // Group 11 downloads the row with autoplay. If the cache service is not bound, a DOWNLOAD
   // intent with AUTOPLAY true is sent instead. Live and non-cacheable items are ignored.
   case 11:
    if ((playlist != null))
    {
     AudioItem audioItem =
      playlist.getItem(position);
     if ((audioItem != null) && audioItem.isCacheable() &&
      (! audioItem.type.isLive()))
     {
      if ((cacheService != null))
      {
       cacheService.startDownload(audioItem.uri, false,
        true);
      }
      else
      {
       Intent downloadIntent = new Intent(
        "com.example.audioplayer.AudioCache.action.DOWNLOAD", null,
        getApplicationContext(),
        AudioCacheService.class);
       downloadIntent.putExtra(
        "com.example.audioplayer.extra.FROM_URI",
        audioItem.uri);
       downloadIntent.putExtra(
        "com.example.audioplayer.extra.AUTOPLAY",
        true);
       startService(downloadIntent);
      }
      getEventName();
      getActivityTitleForAnalytics();
     }
    }
    break;

   // Group 12 is the same download without autoplay: false in the call and in the intent extra.
   case 12:
    if ((playlist != null))
    {
     AudioItem audioItem =
      playlist.getItem(position);
     if ((audioItem != null) && audioItem.isCacheable() &&
      (! audioItem.type.isLive()))
     {
      if ((cacheService != null))
      {
       cacheService.startDownload(audioItem.uri, false,
        false);
      }
      else
      {
       Intent downloadIntent = new Intent(
        "com.example.audioplayer.AudioCache.action.DOWNLOAD", null,
        getApplicationContext(),
        AudioCacheService.class);
       downloadIntent.putExtra(
        "com.example.audioplayer.extra.FROM_URI",
        audioItem.uri);
       downloadIntent.putExtra(
        "com.example.audioplayer.extra.AUTOPLAY",
        false);
       startService(downloadIntent);
      }
     }
    }
    break;

   // Group 13 cancels a download only when the cache service is bound; there is no intent
   // fallback.
   case 13:
    if ((playlist != null) &&
     (cacheService != null))
    {
     AudioItem audioItem =
      playlist.getItem(position);
     if ((audioItem != null))
     {
      cacheService.cancelDownload(audioItem.uri);
     }
    }
    break;

   // Groups 1 to 3 share one flow. On API 23 and later, without write-settings access, the system
   // settings screen opens first (result code 50). Then the storage permission is requested, and
   // setAsSound runs. The group number doubles as the permission request code, so
   // onRequestPermissionsResult maps 1, 2 and 3 back to the ringtone, notification and alarm
   // types.
   case 1:
    if (ringtoneEnabled)
    {
     if (! canWriteSettings())
     {
      requestWriteSettingsPermission(1, position);
     }
     else
     {
      requestSoundPermission(1, position);
     }
    }
    break;

   case 2:
    if (notificationEnabled)
    {
     if (! canWriteSettings())
     {
      requestWriteSettingsPermission(2, position);
     }
     else
     {
      requestSoundPermission(2, position);
     }
    }
    break;

   case 3:
    if (alarmEnabled)
    {
     if (! canWriteSettings())
     {
      requestWriteSettingsPermission(3, position);
     }
     else
     {
      requestSoundPermission(3, position);
     }
    }
    break;

   // Sharing one row uses buildNowPlayingText, falling back to the station display name; a missing
   // item or playlist shows an error toast and nothing is shared.
   case 4:
    if (shareEnabled)
    {
     Intent shareIntent = null;
     if ((playlist != null))
     {
      AudioItem audioItem =
       playlist.getItem(position);
      if ((audioItem != null))
      {
       String nowPlayingText =
        buildNowPlayingText(audioItem);
       if (nowPlayingText.length() == 0)
       {
        String station =
         AppColors.getDisplayName(this, accentColor);
        nowPlayingText = getString(
         R.string.listening_to, station);
       }
       shareIntent = new Intent(Intent.ACTION_SEND);
       shareIntent.setType("text/plain");
       shareIntent.putExtra(Intent.EXTRA_TEXT,
        nowPlayingText);
      }
      else
      {
       Toast
        .makeText(this,
        R.string.error_could_not_get_selected_item,
        Toast.LENGTH_LONG)
        .show();
      }
     }
     else
     {
      Toast
       .makeText(this, R.string.error_no_playlist,
       Toast.LENGTH_LONG)
       .show();
     }
     if ((shareIntent != null))
     {
      startActivity(shareIntent);
     }
    }
    break;

   // Only the item is stored and the progress dialog shown; onPrepareDialog then starts the lookup
   // suited to the item's kind.
   case 6:
    if ((playlist != null))
    {
     AudioItem audioItem =
      playlist.getItem(position);
     if ((audioItem != null))
     {
      audioItem.type.isLive();
      pendingTrackInfoItem = audioItem;
      showDialog(
       DIALOG_GETTING_TRACK_INFO_ID);
     }
    }
    break;

   // Groups 14 and 15 both start playback of the row.
   case 14:
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
    break;

   case 15:
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
    break;

   // Pause is sent only when the row is the current index of the list the player holds, so pausing
   // another row does nothing.
   case 16:
    if ((audioService != null) &&
     (playlist != null))
    {
     // Only act on the track the service is currently playing.
     boolean isCurrentTrack =
      (playlist.isSamePlaylist(audioService.getPlaylist()) &&
      playlist.isCurrentIndex(position));
     if ((isCurrentTrack))
     {
      // Ignore any prior start/resume position.
      audioService.startPosition = 0;
      audioService.setResumePlayback(false);

      Intent pauseIntent = new Intent(
       audioService.getPauseAction(), null,
       this, audioService.getClass());
      startService(pauseIntent);
     }
    }
    break;

   case 17:
    if ((audioService != null) &&
     (playlist != null))
    {
     // Only act on the track the service is currently playing.
     boolean isCurrentTrack =
      (playlist.isSamePlaylist(audioService.getPlaylist()) &&
      playlist.isCurrentIndex(position));
     if ((isCurrentTrack))
     {
      // Ignore any prior start/resume position.
      audioService.startPosition = 0;
      audioService.setResumePlayback(false);

      Intent stopIntent = new Intent(
       audioService.getStopAction(), null,
       this, audioService.getClass());
      startService(stopIntent);
     }
    }
    break;

   // For the player's current track, restart seeks to 0 and clears the cached progress; for any
   // other row only the cached progress is cleared. The list is redrawn in either case.
   case 18:
    if ((audioService != null) &&
     (playlist != null))
    {
     boolean needsRefresh = false;
     boolean isCurrentTrack =
      (playlist.isSamePlaylist(audioService.getPlaylist()) &&
      playlist.isCurrentIndex(position));
     if ((isCurrentTrack))
     {
      // Restart track at the beginning
      // Ignore any prior start/resume position.
      audioService.startPosition = 0;
      audioService.setResumePlayback(false);
      audioService.seekTo(0);
      if ((cacheService != null))
      {
       cacheService.setProgress(
        playlist.getItemUri(position), 0);
      }
      needsRefresh = true;
     }
     else
     if ((cacheService != null))
     {
      cacheService.setProgress(
       playlist.getItemUri(position), 0);
      needsRefresh = true;
     }
     if ((needsRefresh))
     {
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if ((adapter != null))
      {
       adapter.notifyDataSetChanged();
      }
     }
    }
    break;

   // Deletes the row's cached file, using a DELETE intent when the cache service is not bound.
   case 19:
    if ((playlist != null))
    {
     AudioItem audioItem =
      playlist.getItem(position);
     if ((audioItem != null))
     {
      if ((cacheService != null))
      {
       cacheService.deleteCacheItem(audioItem.uri);
      }
      else
      {
       Intent deleteIntent = new Intent(
        "com.example.audioplayer.AudioCache.action.DELETE", null,
        getApplicationContext(),
        AudioCacheService.class);
       deleteIntent.putExtra(
        "com.example.audioplayer.extra.FROM_URI",
        audioItem.uri);
       startService(deleteIntent);
      }
     }
    }
    break;

   default:
    handled = super.onContextItemSelected(item);
    break;
   }
  }
  else
  {
   handled = super.onContextItemSelected(item);
  }
  return (handled);
 }

 /**
  * The granted action uses pendingTrackIndex, stored when the request began. An empty grant array
  * (a cancelled request) does nothing. The pending fields are cleared after every code, including
  * codes passed to the superclass.
  */
 @Override
 public void onRequestPermissionsResult(int requestCode,
  String permissions[], int[] grantResults)
 {
  switch (requestCode)
  {
  case 1:
   if ((grantResults.length > 0) &&
    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
   {
    setAsSound(pendingTrackIndex,
     RingtoneManager.TYPE_RINGTONE);
   }
   break;

  case 2:
   if ((grantResults.length > 0) &&
    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
   {
    setAsSound(pendingTrackIndex,
     RingtoneManager.TYPE_NOTIFICATION);
   }
   break;

  case 3:
   if ((grantResults.length > 0) &&
    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
   {
    setAsSound(pendingTrackIndex,
     RingtoneManager.TYPE_ALARM);
   }
   break;

   default:
    super.onRequestPermissionsResult(requestCode,
     permissions, grantResults);
    break;
  }
  pendingRequestCode = -1;
  pendingTrackIndex = -1;
 }

 @Override
 protected void onActivityResult(int requestCode,
  int resultCode, Intent data)
 {
  switch (requestCode)
  {
  // Code 50 returns from the write-settings screen: with access now granted, the flow continues to
  // the storage permission for the stored row; otherwise the pending request is dropped.
  case 50:
   if (canWriteSettings())
   {
    if ((pendingRequestCode != -1) &&
     (pendingTrackIndex != -1))
    {
     requestSoundPermission(pendingRequestCode,
      pendingTrackIndex);
    }
   }
   else
   {
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
   }
   break;
  }
  super.onActivityResult(requestCode, resultCode, data);
 }

 @Override
 public void onBackPressed()
 {
  super.onBackPressed();
 }

 @Override
 public void onItemClick(int itemIndex)
 {
  // Negative indexes, such as NO_POSITION, are ignored.
  if (itemIndex >= 0)
  {
   playTrack(itemIndex);
   getEventName();
   getActivityTitleForAnalytics();
  }
  return;
 }

 @Override
 public void onCreateItemContextMenu(ContextMenu menu,
  int position)
 {
  // Each entry carries the row position as its item id and the action as its group id, which
  // onContextItemSelected decodes. An invalid position adds no entries. The track-info entry needs
  // a non-null item, and the ringtone entry needs telephony.
  if ((playlist != null) && playlist.isValidIndex(position))
  {
   AudioItem audioItem =
    playlist.getItem(position);
   if ((audioItem != null))
   {
    menu.setHeaderTitle(audioItem.title);
    menu.add(6, position, 0,
     R.string.audio_context_menu_track_info);
   }
   else
   {
    menu.setHeaderTitle(R.string.audio_context_menu_title);
   }
   if (ringtoneEnabled)
   {
    if ((hasTelephony()))
    {
     menu.add(1, position, 0,
      R.string.audio_context_menu_ringtone);
    }
   }
   if (notificationEnabled)
   {
    menu.add(2, position, 0,
     R.string.audio_context_menu_notification_sound);
   }
   if (alarmEnabled)
   {
    menu.add(3, position, 0,
     R.string.audio_context_menu_alarm_sound);
   }
   if (shareEnabled)
   {
    menu.add(4, position, 0,
     R.string.audio_context_menu_share);
   }
  }
 }

 @Override
 protected void setContentView()
 {
  setContentView(R.layout.audio_main);
 }

 /**
  * Binds the player with a START intent and player type 0, binds the cache service, and registers
  * the three receivers. Each receiver is created only if its field is null, which onStop
  * guarantees.
  */
 @Override
 protected void onStart()
 {
  super.onStart();

  playerMode = PodcastPreferences.getPlayerMode(this);

  // bindRequested stops a second bind while the first connection is still pending.
  if (! serviceBound && ! bindRequested)
  {
   bindRequested = true;
   Intent playerIntent = new Intent(
    "com.renrorel.nissasabyan.audio.action.START",
    null, this, AudioService.class);
   playerIntent.putExtra(
    "com.renrorel.nissasabyan.extra.PLAYER_TYPE",
    0);
   bindService(playerIntent, playerConnection,
    Context.BIND_AUTO_CREATE);
  }
  // Unbound in onStop, beside the player.
  bindService(new Intent(this, AudioCacheService.class), cacheConnection,
   Context.BIND_AUTO_CREATE);

  if ((serviceReceiver == null))
  {
   IntentFilter receiverFilter = new IntentFilter(
    "com.renrorel.nissasabyan.broadcast.STATE_CHANGED");
   receiverFilter.addAction(
    "com.renrorel.nissasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED");
   receiverFilter.addAction(
    "com.renrorel.nissasabyan.broadcast.POSITION_CHANGED");
   receiverFilter.addAction(
    "com.renrorel.nissasabyan.broadcast.TRACK_CHANGED");
   receiverFilter.addAction(
    "com.renrorel.nissasabyan.broadcast.ERROR");
   receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
   this.serviceReceiver = new AudioServiceReceiver();
   if ((this.serviceReceiver != null))
   {
    registerReceiver(this.serviceReceiver, receiverFilter);
   }
  }

  if ((ringtoneReceiver == null))
  {
   IntentFilter receiverFilter = new IntentFilter(
    "com.renrorel.nissasabyan.SetRingtoneService.RINGTONE_SET");
   receiverFilter.addAction(
    "com.renrorel.nissasabyan.SetRingtoneService.ERROR");
   receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
   ringtoneReceiver = new SetRingtoneReceiver();
   if ((ringtoneReceiver != null))
   {
    registerReceiver(ringtoneReceiver, receiverFilter);
   }
  }

  if ((playlistReceiver == null))
  {
   IntentFilter receiverFilter = new IntentFilter(
    "com.renrorel.nissasabyan.Audio250030.PlaylistManager.broadcast.PLAYLIST_LOADED");
   receiverFilter.addAction(
    "com.renrorel.nissasabyan.Audio250030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
   receiverFilter.addAction(
    "com.renrorel.nissasabyan.Audio250030.PlaylistManager.broadcast.PLAYLIST_SAVED");
   receiverFilter.addAction(
    "com.renrorel.nissasabyan.Audio250030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
   receiverFilter.addAction(
    "com.renrorel.nissasabyan.Audio250030.PlaylistManager.broadcast.ERROR");
   receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
   this.playlistReceiver = new PlaylistManagerReceiver();

   if ((this.playlistReceiver != null))
   {
    registerReceiver(this.playlistReceiver, receiverFilter);
   }
  }
  // Refreshes the seek bar from any already-bound service; before the connection arrives this just
  // disables it.
  updateSeekBar();
  return;
 }

 @Override
 protected void onRestart()
 {
  super.onRestart();
  // Only expandable lists refresh on return: EXPANDED re-runs the expansion, SAVED reloads when
  // the file is over a day old, and any other status does nothing.
  if (playlistExpandable)
  {
   AdManager.refresh();
   PlaylistStatus status = Audio250030_PlaylistManager.getStatus(this);
   if (status == PlaylistStatus.EXPANDED)
   {
    expandPlaylist();
   }
   else
   if (status == PlaylistStatus.SAVED)
   {
    loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
   }
  }
  return;
 }

 @Override
 protected void onResume()
 {
  super.onResume();
  return;
 }

 @Override
 protected void onPause()
 {
  super.onPause();
  // The first fully visible row is saved so refreshList can scroll back to it.
  savePlaybackPosition();
  this.retainingInstance = false;
  return;
 }

 @Override
 protected void onStop()
 {
  super.onStop();
  // The playlist is saved unless the manager is already saving or expanding, so a manager job in
  // progress is not overwritten.
  if (playlistExpandable)
  {
   if ((! Audio250030_PlaylistManager.
    isSavingOrExpanding(this)))
   {
    savePlaylist();
   }
  }
  if (cacheSyncTask != null)
  {
   cacheSyncTask.cancel(true);
   cacheSyncTask = null;
  }
  // Unbinding happens even while a bind is only requested, which also cancels a pending
  // connection. The view references are dropped so the next lookups find fresh views.
  if (serviceBound || bindRequested)
  {
   unbindService(playerConnection);
   serviceBound = false;
   bindRequested = false;
  }
  unbindService(cacheConnection);
  cacheBound = false;
  if ((serviceReceiver != null))
  {
   unregisterReceiver(serviceReceiver);
   serviceReceiver = null;
  }
  if ((ringtoneReceiver != null))
  {
   unregisterReceiver(ringtoneReceiver);
   ringtoneReceiver = null;
  }
  if ((playlistReceiver != null))
  {
   unregisterReceiver(playlistReceiver);
   playlistReceiver = null;
  }
  titleView = null;
  seekBar = null;
  hideRefreshSpinner();
 }

 @Override
 public void onSaveInstanceState(Bundle outState)
 {
  super.onSaveInstanceState(outState);

  // The item is written only while a lookup is pending; onCreate reads its presence as the signal
  // to show the progress dialog again.
  if ((pendingTrackInfoItem != null))
  {
   // The activity may be destroyed before the
   // dialog box is dismissed.
   outState.putParcelable(OUTSTATE_GETTING_TRACK_INFO,
    pendingTrackInfoItem);
  }

  outState.putString(OUTSTATE_LAST_BAD_HTML, lastBadHtml);

  outState.putBoolean(OUTSTATE_SHOWING_TRACK_INFO,
   showingTrackInfo);
  // The scroll offset is read from the live dialog only when it is showing; otherwise no offset is
  // written and onCreate defaults it to 0.
  if ((showingTrackInfo) && (trackInfoView != null))
  {
   // Save the scroll position in case the dialog
   // box gets destroyed. Such as when the screen
   // rotates.
   View scrollView =
    trackInfoView.findViewById(R.id.scrollview);
   if ((scrollView != null))
   {
    trackInfoScrollY = scrollView.getScrollY();
    outState.putInt(OUTSTATE_TRACK_INFO_SCROLL_Y,
     trackInfoScrollY);
   }
  }
  outState.putString(OUTSTATE_TRACK_INFO_TITLE,
   trackInfoTitle);
  outState.putString(OUTSTATE_TRACK_INFO_ALBUM,
   trackInfoAlbum);
  outState.putString(OUTSTATE_TRACK_INFO_ARTIST,
   trackInfoArtist);
  outState.putString(OUTSTATE_TRACK_INFO_YEAR,
   trackInfoYear);
  outState.putString(OUTSTATE_TRACK_INFO_SHOUTCAST,
   trackInfoShoutcast);
  outState.putString(OUTSTATE_TRACK_INFO_DESCRIPTION,
   trackInfoDescription);
  outState.putBoolean(OUTSTATE_START_PROGRESS_WHEN_ACTION_READY,
   startProgressWhenReady);
  outState.putBoolean(OUTSTATE_NEED_REFRESH_ACTION,
   needRefreshAction);
  outState.putBoolean(OUTSTATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
  outState.putString(OUTSTATE_STATUS_TEXT, statusText);

  return;
 }

 @Override
 protected void onRestoreInstanceState(Bundle savedInstanceState)
 {
  super.onRestoreInstanceState(savedInstanceState);
 }

 @Override
 public Object onRetainCustomNonConfigurationInstance()
 {
  this.retainingInstance = true;
  return super.onRetainCustomNonConfigurationInstance();
 }

 @Override
 protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
 {
  // -1 means the swatch supplied no primary colour, so the controls background is left as it is.
  if (primaryColor != -1)
  {
   this.toolbarColor = primaryColor;
   // Before the controls are inflated this is still their ViewStub.
   View toolbar = findViewById(R.id.music_controls);
   if (toolbar != null)
   {
    toolbar.setBackgroundColor(this.toolbarColor);
   }
  }

  // Now set the accent color.
  applyThemeColor(secondaryColor);
 }

 @Override
 protected void onUserLeaveHint()
 {
  // Intentionally does not call the superclass.
 }

 @Override
 protected void onPrepareDialog(int id, Dialog dialog)
 {
  // For the track-info dialog, each optional field shows its heading, separator and text only when
  // it is non-empty and hides all three otherwise. For the progress dialog, this step starts the
  // lookup suited to the pending item.
  super.onPrepareDialog(id, dialog);
  switch (id)
  {
  case DIALOG_TRACK_INFO_ID:
   if ((this.showingTrackInfo) && (trackInfoView != null))
   {
    TextView text;
    View heading;
    View separator;
    TextView titleText = (TextView)
     trackInfoView.findViewById(R.id.title_text);
    if ((titleText != null))
    {
     // An empty or null title shows the track_has_no_title string instead of a blank line.
     if ((trackInfoTitle != null) &&
      (trackInfoTitle.length() > 0))
     {
      titleText.setText(trackInfoTitle);
     }
     else
     {
      titleText.setText(getString(R.string.track_has_no_title));
     }
    }
    heading = trackInfoView.findViewById(R.id.artist_heading);
    separator = trackInfoView.findViewById(R.id.artist_line);
    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
    if ((trackInfoArtist != null) &&
     (trackInfoArtist.length() > 0))
    {
     if (heading != null)
     {
      heading.setVisibility(View.VISIBLE);
     }
     if (separator != null)
     {
      separator.setVisibility(View.VISIBLE);
     }
     if (text != null)
     {
      text.setText(trackInfoArtist);
      text.setVisibility(View.VISIBLE);
     }
    }
    else
    {
     if (heading != null)
     {
      heading.setVisibility(View.GONE);
     }
     if (separator != null)
     {
      separator.setVisibility(View.GONE);
     }
     if (text != null)
     {
      text.setVisibility(View.GONE);
     }
    }
    heading = trackInfoView.findViewById(R.id.album_heading);
    separator = trackInfoView.findViewById(R.id.album_line);
    text = (TextView) trackInfoView.findViewById(R.id.album_text);
    if ((trackInfoAlbum != null) &&
     (trackInfoAlbum.length() > 0))
    {
     if (heading != null)
     {
      heading.setVisibility(View.VISIBLE);
     }
     if (separator != null)
     {
      separator.setVisibility(View.VISIBLE);
     }
     if (text != null)
     {
      text.setText(trackInfoAlbum);
      text.setVisibility(View.VISIBLE);
     }
    }
    else
    {
     if (heading != null)
     {
      heading.setVisibility(View.GONE);
     }
     if (separator != null)
     {
      separator.setVisibility(View.GONE);
     }
     if (text != null)
     {
      text.setVisibility(View.GONE);
     }
    }
    heading = trackInfoView.findViewById(R.id.year_heading);
    separator = trackInfoView.findViewById(R.id.year_line);
    text = (TextView) trackInfoView.findViewById(R.id.year_text);
    if ((trackInfoYear != null) &&
     (trackInfoYear.length() > 0))
    {
     if (heading != null)
     {
      heading.setVisibility(View.VISIBLE);
     }
     if (separator != null)
     {
      separator.setVisibility(View.VISIBLE);
     }
     if (text != null)
     {
      text.setText(trackInfoYear);
      text.setVisibility(View.VISIBLE);
     }
    }
    else
    {
     if (heading != null)
     {
      heading.setVisibility(View.GONE);
     }
     if (separator != null)
     {
      separator.setVisibility(View.GONE);
     }
     if (text != null)
     {
      text.setVisibility(View.GONE);
     }
    }
    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
    separator = trackInfoView.findViewById(R.id.shoutcast_line);
    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
    if ((trackInfoShoutcast != null) &&
     (trackInfoShoutcast.length() > 0))
    {
     if (heading != null)
     {
      heading.setVisibility(View.VISIBLE);
     }
     if (separator != null)
     {
      separator.setVisibility(View.VISIBLE);
     }
     if (text != null)
     {
      text.setText(trackInfoShoutcast);
      text.setVisibility(View.VISIBLE);
     }
    }
    else
    {
     if (heading != null)
     {
      heading.setVisibility(View.GONE);
     }
     if (separator != null)
     {
      separator.setVisibility(View.GONE);
     }
     if (text != null)
     {
      text.setVisibility(View.GONE);
     }
    }
    heading = trackInfoView.findViewById(R.id.description_heading);
    separator = trackInfoView.findViewById(R.id.description_line);
    text = (TextView) trackInfoView.findViewById(R.id.description_text);
    if ((trackInfoDescription != null) &&
     (trackInfoDescription.length() > 0))
    {
     if (heading != null)
     {
      heading.setVisibility(View.VISIBLE);
     }
     if (separator != null)
     {
      separator.setVisibility(View.VISIBLE);
     }
     if (text != null)
     {
      text.setText(trackInfoDescription);
      text.setVisibility(View.VISIBLE);

      final ScrollView scrollView = (ScrollView)
       trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
       // Apply scroll position changes after
       // the dialog resizes.
       scrollView.post(new Runnable()
       {
        @Override
        public void run()
        {
         scrollView.scrollTo(0, trackInfoScrollY);
        }
       });
      }
     }
    }
    else
    {
     if (heading != null)
     {
      heading.setVisibility(View.GONE);
     }
     if (separator != null)
     {
      separator.setVisibility(View.GONE);
     }
     if (text != null)
     {
      text.setVisibility(View.GONE);
     }
    }
   }
   break;

   // This case sits inside the same switch despite its indentation. A live item gets an HTML
   // metadata lookup unless its URI equals lastBadHtml, in which case empty metadata is shown at
   // once.
   case DIALOG_GETTING_TRACK_INFO_ID:
    final AudioItem trackItem = this.pendingTrackInfoItem;
    if ((trackItem != null))
    {
     if (trackItem.type.isLive())
     {
      if (isNewBadHtml(trackItem.uri))
      {
       this.pendingTrackInfoItem = trackItem;
       HtmlTrackInfoTask task = new HtmlTrackInfoTask(
        new Audio250030_TrackInfoResultListener(this, trackItem));
       trackInfoTask = task;
       task.execute(new String[]{trackItem.uri});
      }
      else
      {
       showTrackInfo(trackItem, ShoutcastMetadata.empty());
      }
     }
     else
     {
      this.pendingTrackInfoItem = trackItem;
      // Artist, album and year of the file reach the dialog through this callback.
      final TrackInfoCallback listener =
       new Audio250030_TrackInfoLoadedCallback(this, trackItem);
      // An asset is opened relative to the playlist folder when one is set: folder "a" and URI
      // "b.mp3" open "a/b.mp3". If opening fails, the task is dropped and the info is shown
      // through a posted runnable instead.
      if (trackItem.isAsset())
      {
       AssetInfoTask task = new AssetInfoTask(listener);
       trackInfoTask = task;
       try
       {
        String filePath = trackItem.uri;
        String assetFolder = playlist != null ? playlist.folder : null;
        if ((assetFolder != null) && (! "".equals(assetFolder)))
        {
         filePath = assetFolder + "/" + filePath;
        }
        AssetFileDescriptor afd = getAssets().openFd(filePath);
        task.execute(new AssetFileDescriptor[]{afd});
       }
       catch (IOException iox)
       {
        iox.printStackTrace();
        trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (handler != null)
        {
         handler.post(new Audio250030_ShowTrackInfoRunnable(this, trackItem));
        }
       }
      }
      else
      {
       // Items that are neither live nor assets are looked up by URI through the cache.
       CacheTrackInfoTask task = new CacheTrackInfoTask(listener);
       trackInfoTask = task;
       task.execute(new String[]{trackItem.uri});
      }
     }
    }
    else
    {
     // Without a pending item, such as after a cancel, a runnable reports that the info could not
     // be fetched.
     if ((handler != null))
     {
      handler.post(new Audio250030_UnableToGetTrackInfoRunnable(this));
     }
    }
   break;

  default:
   break;
  }
 }

 @Override
 protected Dialog onCreateDialog(int id)
 {
  Dialog dialog;
  switch (id)
  {
  case DIALOG_TRACK_INFO_ID:
   // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
   // scroll offset.
   trackInfoView = LayoutInflater.from(this).inflate(
    R.layout.audio_track_info, null);

   // OK and cancel both clear showingTrackInfo, so a later save records the dialog as closed.
   dialog = new android.support.v7.app.AlertDialog.Builder(this)
    .setIcon(android.R.drawable.ic_dialog_info)
    .setView(trackInfoView)
    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
    {
     @Override
     public void onClick(DialogInterface dialog, int which)
     {
      showingTrackInfo = false;
     }
    })
    .setOnCancelListener(new DialogInterface.OnCancelListener()
    {
     @Override
     public void onCancel(DialogInterface dialog)
     {
      showingTrackInfo = false;
     }
    })
    .create();
   break;

  case DIALOG_GETTING_TRACK_INFO_ID:
   ProgressDialog progress = new ProgressDialog(this);
   dialog = progress;
   progress.setMessage(getString(R.string.getting_track_info));
   progress.setIndeterminate(true);

   progress.setOnCancelListener(new DialogInterface.OnCancelListener()
   {
    @Override
    public void onCancel(DialogInterface dialog)
    {
     // Cancelling aborts the lookup and removes the dialog, so the next showDialog builds a fresh
     // one; with no task running, the cancel only closes it.
     if (trackInfoTask != null)
     {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
      pendingTrackInfoItem = null;
      removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
     }
    }
   });
   break;

  default:
   dialog = super.onCreateDialog(id);
   break;
  }
  return (dialog);
 }

 /**
  * Keeps the activity and player playlists aligned once the service is available, and starts seek
  * bar updates.
  */
 private ServiceConnection playerConnection = new ServiceConnection()
 {
  @Override
  public void onServiceConnected(ComponentName name, IBinder service)
  {
   // The service object comes from the binder's serviceRef; audioService stays set after a
   // disconnect and is cleared only in onDestroy.
   ServiceBinder binder = (ServiceBinder) service;
   audioService = (AudioService) binder.serviceRef.get();
   serviceBound = true;
   updateSeekBar();
   if (audioService.getPlaybackState() ==
    AudioService.PlaybackState.Paused && isPlayingCurrentPlaylist())
   {
    if (blinkHelper != null)
    {
     blinkHelper.start();
    }
   }

   // If the player has a non-empty list that is the same playlist, its object replaces ours,
   // keeping its index and state, and the adapter switches to it. If the player has no list or an
   // empty one, ours is handed over. A different non-empty list is left untouched.
   if ((playlist != null) &&
    (audioService != null))
   {
    // Use the service-based playlist (instead of the PlaylistManager's),
    // if it has at least one item and matches the current one.
    Playlist servicePlaylist = audioService.getPlaylist();
    if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
    {
     if ((playlist.isSamePlaylist(servicePlaylist)))
     {
      playlist = servicePlaylist;
      audioService.startPosition = 0;
      audioService.setResumePlayback(false);
      PlaylistAdapter adapter = (PlaylistAdapter)
       recyclerView.getAdapter();
      if ((adapter != null))
      {
       adapter.setPlaylist(servicePlaylist);
      }
     }
    }
    else
    {
     audioService.setPlaylist(playlist);
     audioService.startPosition = 0;
     audioService.setResumePlayback(false);
    }

    // Starts track 0 of the new list when a refresh was pending and the player only now became
    // available.
    if ((needsPlaylistRefresh))
    {
     // Switch to the new playlist.
     playTrack(0);
     needsPlaylistRefresh = false;
    }
   }
   updateShuffleIcon(getShuffleMode());
   updateRepeatIcon(getRepeatMode());
   return;
  }

  // Only the flag is cleared; playTrack rebinds on the next play request while audioService still
  // holds the old reference.
  @Override
  public void onServiceDisconnected(ComponentName name)
  {
   serviceBound = false;
  }
 };

 private ServiceConnection cacheConnection = new ServiceConnection()
 {
  @Override
  public void onServiceConnected(ComponentName name, IBinder service)
  {
   ServiceBinder binder = (ServiceBinder) service;
   cacheService = (AudioCacheService) binder.serviceRef.get();
   cacheBound = true;
   // The cache is switched to this screen's file before the sync task reads any records.
   cacheService.switchCache("Audio250030_cache.dat");
   cacheSyncTask = new CacheSyncTask();
   cacheSyncTask.owner = Audio250030.this;
   cacheSyncTask.execute();
  }

  @Override
  public void onServiceDisconnected(ComponentName name)
  {
   cacheBound = false;
   cacheUpdater = null;
  }
 };

 /**
  * Updates the seek bar and time once, then reposts itself a second later for as long as the
  * player reports it is playing, so the updates stop on pause or stop.
  */
 private Runnable progressUpdater = new Runnable()
 {
  @Override
  public void run()
  {
   if ((audioService != null))
   {
    if ((Audio250030.this.seekBar != null))
    {
     // Update the seek bar
     int position = audioService.getCurrentPosition();
     // A position of -1 is passed to setProgress, which clamps it to 0, and the text shows 0:00.
     if (position != -1)
     {
      Audio250030.this.seekBar.setProgress(position);
      Audio250030.this.setCurrentTimeText(
       TimeFormatter.format(position));
     }
     else
     {
      Audio250030.this.seekBar.setProgress(position);
      Audio250030.this.setCurrentTimeText("0:00");
     }
     if (audioService.isPlaying())
     {
      // Track is still playing, so schedule to update again
      // after 1 second.
      Audio250030.this.seekBar.postDelayed(
       progressUpdater, 1000);
     }
    }
   }
  }
 };

 /**
  * Storage permission step for setting a sound. With the permission already held, the sound is set
  * immediately. If the platform asks for a rationale, a confirm dialog comes first. Otherwise the
  * system prompt opens with the sound type as its request code.
  */
 private void requestSoundPermission(int type, int trackIndex)
 {
  pendingRequestCode = type;
  pendingTrackIndex = trackIndex;
  final String dangerousPermission =
   Manifest.permission.WRITE_EXTERNAL_STORAGE;
  int permissionCheck =
   android.support.v4.content.ContextCompat.checkSelfPermission(this,
   dangerousPermission);
  if (permissionCheck != PackageManager.PERMISSION_GRANTED)
  {
   if (ActivityCompat.shouldShowRequestPermissionRationale(this,
    dangerousPermission))
   {
    final String message = getString(
     R.string.file_save_permission_request);
    showConfirmDialog(message,
     new DialogInterface.OnClickListener()
    {
     @Override
     public void onClick(DialogInterface dialog, int which)
     {
      switch (which)
      {
      // Both dialog buttons reach this listener, so anything other than OK, including Cancel,
      // drops the pending request.
      case DialogInterface.BUTTON_POSITIVE:
       ActivityCompat.requestPermissions(
        Audio250030.this,
        new String[]{Manifest.permission
         .WRITE_EXTERNAL_STORAGE},
        pendingRequestCode);
       break;

      default:
       pendingRequestCode = -1;
       pendingTrackIndex = -1;
       break;
      }
     }
    },
    new DialogInterface.OnCancelListener()
    {
     @Override
     public void onCancel(DialogInterface dialog)
     {
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
     }
    });
   }
   else
   {
    ActivityCompat.requestPermissions(this,
     new String[]{dangerousPermission},
     type);
   }
  }
  else
  {
   switch (type)
   {
   case 1:
    setAsSound(trackIndex,
     RingtoneManager.TYPE_RINGTONE);
    break;

   case 2:
    setAsSound(trackIndex,
     RingtoneManager.TYPE_NOTIFICATION);
    break;

   case 3:
    setAsSound(trackIndex,
     RingtoneManager.TYPE_ALARM);
    break;
   }
   pendingRequestCode = -1;
   pendingTrackIndex = -1;
  }
  return;
 }

 private boolean hasTelephony()
 {
  boolean hasTelephony = false;
  TelephonyManager tman = (TelephonyManager)
   getSystemService(Context.TELEPHONY_SERVICE);
  // With no TelephonyManager this reports true, so the ringtone entry still appears; otherwise a
  // phone type other than NONE means telephony is present.
  if ((tman == null))
  {
   hasTelephony = true;
  }
  else
  {
   int type = tman.getPhoneType();
   if (type != TelephonyManager.PHONE_TYPE_NONE)
   {
    hasTelephony = true;
   }
  }
  return (hasTelephony);
 }

 private boolean canWriteSettings()
 {
  // The write-settings check exists only from API 23 (M); earlier releases always report that
  // settings can be written.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
  {
   if ((Settings.System.canWrite(this)))
   {
    return (true);
   }
   return (false);
  }
  return (true);
 }

 private void requestWriteSettingsPermission(int type,
  int trackIndex)
 {
  pendingRequestCode = type;
  pendingTrackIndex = trackIndex;
  final String message = getString(
   R.string.write_settings_permission_request);
  showConfirmDialog(message,
   new DialogInterface.OnClickListener()
  {
   @Override
   public void onClick(DialogInterface dialog, int which)
   {
    switch (which)
    {
    case DialogInterface.BUTTON_POSITIVE:
     // Opens the system page for this package's write-settings access. The answer returns to
     // onActivityResult with code 50, where the pending type and row are used.
     Intent intent = new Intent(
      Settings.ACTION_MANAGE_WRITE_SETTINGS);
     intent.setData(Uri.parse(
      "package:" + getPackageName()));
     startActivityForResult(intent,
      50);
     break;

    default:
     pendingRequestCode = -1;
     pendingTrackIndex = -1;
     break;
    }
   }
  },
  new DialogInterface.OnCancelListener()
  {
   @Override
   public void onCancel(DialogInterface dialog)
   {
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
   }
  });
  return;
 }

 private void showConfirmDialog(String message,
  DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener
  cancelListener)
 {
  // The same listener serves OK and Cancel; its which argument tells the buttons apart.
  new android.support.v7.app.AlertDialog.Builder(this)
   .setMessage(message)
   .setPositiveButton(android.R.string.ok, buttonListener)
   .setNegativeButton(android.R.string.cancel, buttonListener)
   .setOnCancelListener(cancelListener)
   .create().show();
  return;
 }

 private void applyThemeColor(int newActiveColor)
 {
  // When no colour is given and the toolbar theme does not resolve, activeColor keeps its previous
  // value.
  if (newActiveColor == -1)
  {
   // No color given; derive it from the toolbar theme.
   int toolbarTheme = ThemeUtils
    .resolveThemeResource(this, R.attr.toolbar_theme);
   if ((toolbarTheme != 0))
   {
    this.activeColor = ThemeUtils.getPrimaryTextColor(
     ThemeUtils.createThemedContext(this, toolbarTheme));
   }
  }
  else
  {
   this.activeColor = newActiveColor;
  }

  // The inactive colour starts equal to the active one and becomes the theme's secondary text
  // colour, derived from the active one, when the toolbar theme resolves.
  this.inactiveColor = this.activeColor;
  int toolbarTheme = ThemeUtils.resolveThemeResource(
   this, R.attr.toolbar_theme);
  if ((toolbarTheme != 0))
  {
   this.inactiveColor = ThemeUtils
    .getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme),
    this.activeColor);
  }

  ImageView view;
  view = (ImageView) findViewById(R.id.play);
  if ((view != null))
  {
   view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
  }
  view = (ImageView) findViewById(R.id.pause);
  if ((view != null))
  {
   view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
  }
  TextView text;
  text = (TextView) findViewById(R.id.track_title);
  if ((text != null))
  {
   text.setTextColor(this.activeColor);
  }
  text = (TextView) findViewById(R.id.time_current);
  if ((text != null))
  {
   text.setTextColor(this.activeColor);
  }
  view = (ImageView) findViewById(R.id.prev);
  if ((view != null))
  {
   view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
  }
  view = (ImageView) findViewById(R.id.next);
  if ((view != null))
  {
   view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
  }
  // Shuffle and repeat start tinted inactive; updateShuffleIcon and updateRepeatIcon switch them
  // to active when a mode is on.
  view = (ImageView) findViewById(R.id.indicator_shuffle);
  if ((view != null))
  {
   view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
  }
  view = (ImageView) findViewById(R.id.indicator_repeat);
  if ((view != null))
  {
   view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
  }
  text = (TextView) findViewById(R.id.time_total);
  if ((text != null))
  {
   text.setTextColor(this.activeColor);
  }
 }

 private void updatePlayPauseVisibility(boolean playing)
 {
  // Playing counts only when the player holds this screen's playlist, so exactly one of the two
  // buttons is visible. For example, playing true with the player on another list shows the play
  // button.
  boolean isPlayingCurrentPlaylist = ((playing) &&
   isPlayingCurrentPlaylist());
  if ((playButton == null))
  {
   playButton = (ImageButton) findViewById(R.id.play);
  }
  if ((playButton != null))
  {
   if ((isPlayingCurrentPlaylist))
   {
    playButton.setVisibility(View.GONE);
   }
   else
   {
    playButton.setVisibility(View.VISIBLE);
   }
  }
  if ((pauseButton == null))
  {
   pauseButton = (ImageButton) findViewById(R.id.pause);
  }
  if ((pauseButton != null))
  {
   if ((isPlayingCurrentPlaylist))
   {
    pauseButton.setVisibility(View.VISIBLE);
   }
   else
   {
    pauseButton.setVisibility(View.GONE);
   }
  }
  return;
 }

 private boolean isPlayingCurrentPlaylist()
 {
  return ((audioService != null) && (playlist != null) &&
    playlist.isSamePlaylist(audioService.getPlaylist()));
 }

 private boolean isCachedFile(String uri)
 {
  return ((cacheService != null) && (uri != null) &&
   (uri.length() > 0) &&
   new File(cacheService.getPath(uri)).exists());
 }

 @Override
 public void onClick(View v)
 {
  int id = 0;
  if ((v != null))
  {
   id = v.getId();
  }
  if (id == R.id.play)
  {
   // The player is given this screen's playlist first, so play always starts from this list at its
   // current index, with no resume offset.
   if ((audioService != null))
   {
    // Load the current playlist before playing.
    audioService.setPlaylist(playlist);
    // Ignore any prior start/resume position.
    audioService.startPosition = 0;
    int selectedIndex = 0;
    if ((playlist != null))
    {
     selectedIndex = playlist.getCurrentIndex();
    }
    Intent startIntent = new Intent(audioService.getPlayAction(),
     null, this, audioService.getClass());
    startIntent.putExtra("com.renrorel.nissasabyan.extra.TRACK_INDEX",
     selectedIndex);
    startIntent.putExtra("com.renrorel.nissasabyan.extra.PLAYER_TYPE",
     0);
    startService(startIntent);
    getEventName();
    getActivityTitleForAnalytics();
   }
  }
  else
  if (id == R.id.pause)
  {
   if ((audioService != null))
   {
    Intent pauseIntent = new Intent(audioService.getPauseAction(),
     null, this, audioService.getClass());
    startService(pauseIntent);
   }
  }
  else
  if (id == R.id.stop)
  {
   if ((audioService != null))
   {
    // Send the stop command to the service.
    Intent stopIntent = new Intent(audioService.getStopAction(),
     null, this, audioService.getClass());
    startService(stopIntent);
   }
  }
  else
  if (id == R.id.prev)
  {
   // With the player on this list, previous and next go to it as commands. Otherwise only the
   // local playlist's index moves and the rows are redrawn, so nothing starts playing.
   if (isPlayingCurrentPlaylist())
   {
    Intent rewindIntent = new Intent(
     audioService.getRewindAction(), null, this,
     audioService.getClass());
    startService(rewindIntent);
   }
   else
   if (playlist != null)
   {
    playlist.previous();
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if ((adapter != null))
    {
     adapter.notifyDataSetChanged();
    }
   }
   else
   {
    Toast
     .makeText(this, R.string.error_no_playlist,
     Toast.LENGTH_LONG)
     .show();
   }
  }
  else
  if (id == R.id.next)
  {
   if (isPlayingCurrentPlaylist())
   {
    Intent skipIntent = new Intent(audioService.getSkipAction(),
     null, this, audioService.getClass());
    startService(skipIntent);
   }
   else
   if (playlist != null)
   {
    playlist.next(Playlist.AdvanceReason.MANUAL);
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if ((adapter != null))
    {
     adapter.notifyDataSetChanged();
    }
   }
   else
   {
    Toast
     .makeText(this, R.string.error_no_playlist,
     Toast.LENGTH_LONG)
     .show();
   }
  }
  else
  if (id == R.id.indicator_shuffle)
  {
   // The indicator toggles between the two shuffle modes and shows a toast naming the new state.
   Playlist.ShuffleMode shuffleMode =
    getShuffleMode();
   if (shuffleMode ==
    Playlist.ShuffleMode.SEQUENTIAL)
   {
    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
     getString(R.string.audio_shuffle_is_on));
   }
   else
   {
    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
     getString(R.string.audio_shuffle_is_off));
   }
  }
  else
  if (id == R.id.indicator_repeat)
  {
   Playlist.RepeatMode repeatMode =
    getRepeatMode();
   // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
   // step.
   switch (repeatMode)
   {
   case OFF:
    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
     getString(R.string.repeating_current_song));
    break;

   case ONE_TRACK:
    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
     getString(R.string.repeating_all_songs));
    break;

   case ALL_TRACKS:
    setRepeatMode(Playlist.RepeatMode.OFF,
     getString(R.string.repeat_is_off));
    break;

   default:
    break;
   }
  }
  return;
 }

 private void savePlaylist()
 {
  Intent saveIntent = new Intent(
   "com.renrorel.nissasabyan.Audio250030.PlaylistManager.action.SAVE",
   null, this, Audio250030_PlaylistManager.class);
  saveIntent.putExtra(
   "com.renrorel.nissasabyan.PlaylistManager.extra.FILENAME",
   "Audio250030_playlist.json");
  // The manager reads the playlist from its static field, so it must be set before the SAVE intent
  // is started.
  Audio250030_PlaylistManager.setCurrentPlaylist(playlist);
  startService(saveIntent);
  return;
 }

 private void loadPlaylistIfStale(long maxAge)
 {
  // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
  // PlaylistManagerReceiver.
  Intent loadIntent = new Intent(
   "com.renrorel.nissasabyan.Audio250030.PlaylistManager.action.LOAD",
   null, this, Audio250030_PlaylistManager.class);
  loadIntent.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.FILENAME",
   "Audio250030_playlist.json");
  loadIntent.putExtra(
   "com.renrorel.nissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS",
   maxAge);
  startService(loadIntent);
  return;
 }

 private void expandPlaylist()
 {
  Intent expandIntent = new Intent(
   "com.renrorel.nissasabyan.Audio250030.PlaylistManager.action.EXPAND",
   null, getApplicationContext(), Audio250030_PlaylistManager
   .class);

  // The manager is seeded with a playlist built without tracks but carrying the name and modes;
  // the intent passes the resource array ids to expand from and asks it to save afterwards.
  Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
  builder.name =
   "Audio250030/playlist_731007_245788_250030";

  builder.expansionMode =
   Playlist.ExpansionMode.AUTOMATIC;
  builder.shuffleMode = getShuffleMode();
  builder.repeatMode = getRepeatMode();
  builder.activityClassName = this.getClass()
   .getName();

  Audio250030_PlaylistManager.setCurrentPlaylist(builder.build());

  expandIntent.putExtra(
   "com.renrorel.nissasabyan.PlaylistManager.extra.FILES_RES_ID",
   R.array.Audio250030_track_files);
  expandIntent.putExtra(
   "com.renrorel.nissasabyan.PlaylistManager.extra.TITLES_RES_ID",
   R.array.Audio250030_track_titles);
  expandIntent.putExtra(
   "com.renrorel.nissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
   R.array.Audio250030_track_descriptions);
  expandIntent.putExtra(
   "com.renrorel.nissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
   R.array.Audio250030_track_types);
  expandIntent.putExtra(
   "com.renrorel.nissasabyan.PlaylistManager.extra.FILENAME",
   "Audio250030_playlist.json");
  expandIntent.putExtra(
   "com.renrorel.nissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
   true);

  startService(expandIntent);
  // The spinner stays up until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status hides
  // it, or onStop does.
  showRefreshSpinner();
  return;
 }

 private void updateShuffleIcon(Playlist.ShuffleMode mode)
 {
  ImageButton button = (ImageButton)
   findViewById(R.id.indicator_shuffle);
  if ((button != null))
  {
   switch (mode)
   {
   case SEQUENTIAL:
    button.setImageDrawable(getResources()
     .getDrawable(R.drawable.ic_shuffle_black_24dp));
    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    break;

   // SHUFFLE only changes the tint and keeps whatever drawable the button already shows.
   case SHUFFLE:
    button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    break;

   default:
    button.setImageDrawable(getResources()
     .getDrawable(R.drawable.ic_shuffle_black_24dp));
    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    break;
   }
  }
  return;
 }

 private void updateRepeatIcon(Playlist.RepeatMode mode)
 {
  ImageView view = (ImageView)
   findViewById(R.id.indicator_repeat);
  if ((view != null))
  {
   switch (mode)
   {
   case OFF:
    view.setImageDrawable(getResources()
     .getDrawable(R.drawable.ic_repeat_black_24dp));
    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    break;

   case ONE_TRACK:
    view.setImageDrawable(getResources()
     .getDrawable(
     R.drawable.ic_repeat_one_black_24dp));
    view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    break;

   case ALL_TRACKS:
    view.setImageDrawable(getResources()
     .getDrawable(R.drawable.ic_repeat_black_24dp));
    view.setColorFilter(ThemeUtils
     .resolveColor(this, R.attr.colorPrimary));
    view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    break;

   default:
    view.setImageDrawable(getResources()
     .getDrawable(R.drawable.ic_repeat_black_24dp));
    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    break;
   }
  }
  return;
 }

 private Playlist.ShuffleMode getShuffleMode()
 {
  Playlist.ShuffleMode mode = null;
  SharedPreferences settings = getSharedPreferences(PREFS_NAME,
   MODE_PRIVATE);
  if (settings != null)
  {
   // The stored name must match a ShuffleMode constant or valueOf throws; a missing key reads as
   // SEQUENTIAL. Because valueOf never returns null, the fallbacks below run only when
   // getSharedPreferences returns null.
   mode = Playlist.ShuffleMode.valueOf(
    settings.getString(KEY_SHUFFLE_MODE,
    Playlist.ShuffleMode.SEQUENTIAL
     .name()));
  }
  if (mode == null)
  {
   if ((playlist != null))
   {
    mode = playlist.shuffleMode;
   }
   else
   if ((audioService != null))
   {
    mode = audioService.getShuffleMode();
   }
   else
   {
    mode = Playlist.ShuffleMode.SEQUENTIAL;
   }
  }
  return (mode);
 }

 private Playlist.RepeatMode getRepeatMode()
 {
  Playlist.RepeatMode mode = null;
  SharedPreferences settings = getSharedPreferences(PREFS_NAME,
   MODE_PRIVATE);
  if (settings != null)
  {
   // The same rule as the shuffle mode: a missing key reads as OFF, an unknown stored name throws,
   // and the fallbacks run only without a preferences object.
   mode = Playlist.RepeatMode.valueOf(
    settings.getString(KEY_REPEAT_MODE,
    Playlist.RepeatMode.OFF.name()));
  }
  if (mode == null)
  {
   if ((playlist != null))
   {
    mode = playlist.repeatMode;
   }
   else
   if ((audioService != null))
   {
    mode = audioService.getRepeatMode();
   }
   else
   {
    mode = Playlist.RepeatMode.OFF;
   }
  }
  return (mode);
 }

 private void setShuffleMode(Playlist.ShuffleMode mode,
  String toastMessage)
 {
  // The activity's list is reordered when shuffle turns on. The player's list is shuffled as well
  // unless hasSameOrder reports that it already matches ours, so a shared or already-shuffled
  // order is not shuffled twice.
  if ((playlist != null))
  {
   playlist.shuffleMode = mode;
   if (mode == Playlist.ShuffleMode.SHUFFLE)
   {
    playlist.shuffle();
   }
  }
  Playlist servicePlaylist = null;
  if (audioService != null)
  {
   servicePlaylist = audioService.getPlaylist();
  }
  if (servicePlaylist != null)
  {
   servicePlaylist.shuffleMode = mode;
   if (mode == Playlist.ShuffleMode.SHUFFLE)
   {
    if ((playlist == null) ||
     (! servicePlaylist.hasSameOrder(playlist)))
    {
     servicePlaylist.shuffle();
    }
   }
  }
  updateShuffleIcon(mode);

  SharedPreferences settings = getSharedPreferences(PREFS_NAME,
   MODE_PRIVATE);
  if (settings != null)
  {
   SharedPreferences.Editor editor = settings.edit();
   if (editor != null)
   {
    // commit() writes synchronously, so getShuffleMode sees the new value immediately.
    editor.putString(KEY_SHUFFLE_MODE, mode.name());
    editor.commit();
   }
  }
  if (((toastMessage != null)) && (toastMessage.length() > 0))
  {
   showToast(toastMessage);
  }
  RecyclerView.Adapter adapter = recyclerView.getAdapter();
  if ((adapter != null))
  {
   adapter.notifyDataSetChanged();
  }
  return;
 }

 private void setRepeatMode(Playlist.RepeatMode mode,
  String toastMessage)
 {
  // Unlike shuffle, repeat is set on the player through setRepeatMode and the rows are not
  // redrawn.
  if ((audioService != null))
  {
   audioService.setRepeatMode(mode);
  }
  if ((playlist != null))
  {
   playlist.repeatMode = mode;
  }
  updateRepeatIcon(mode);

  SharedPreferences settings = getSharedPreferences(PREFS_NAME,
   MODE_PRIVATE);
  if (settings != null)
  {
   SharedPreferences.Editor editor = settings.edit();
   if (editor != null)
   {
    editor.putString(KEY_REPEAT_MODE, mode.name());
    editor.commit();
   }
  }
  if (((toastMessage != null)) && (toastMessage.length() > 0))
  {
   showToast(toastMessage);
  }
  return;
 }

 private void playTrack(int trackIndex)
 {
  AudioItem audioItem = null;
  if ((playlist != null))
  {
   // The index is set before the adapter lookup, and nothing is sent when the adapter has no item
   // at that index.
   playlist.setCurrentIndex(trackIndex);
  }
  PlaylistAdapter adapter = (PlaylistAdapter)
   recyclerView.getAdapter();
  if (adapter != null)
  {
   audioItem = adapter.getItem(trackIndex);
  }
  if ((audioItem != null))
  {
   if ((audioService != null))
   {
    audioService.setPlaylist(playlist);
    // Ignore any prior start/resume position.
    audioService.startPosition = 0;
    audioService.setResumePlayback(false);
    Intent startIntent = new Intent(audioService.getPlayAction(),
     null, this, audioService.getClass());
    startIntent.putExtra("com.renrorel.nissasabyan.extra.TRACK_INDEX",
     trackIndex);
    startService(startIntent);
    // Force the title view to be looked up again.
    titleView = null;
    // Reaching here with serviceBound false means the service disconnected after audioService was
    // set, so the start intent also serves to bind again.
    if (! serviceBound)
    {
     bindRequested = true;
     bindService(startIntent, playerConnection,
      Context.BIND_AUTO_CREATE);
    }
    else
    {
     // Update with new-track values.
     updateSeekBar();
    }
   }
  }
  return;
 }

 /**
  * Builds "title (artist, album, year)" with only the fields present. For example, title "Song",
  * artist "A" and album "B" give "Song (A, B)", and a remote item adds " " plus its URI. Without a
  * title only the URI is used. The result is wrapped in the listening_to string unless it is
  * empty, so callers can fall back.
  */
 private String buildNowPlayingText(AudioItem audioItem)
 {
  String nowPlayingText = "";
  if ((audioItem != null))
  {
   String title = audioItem.title;
   if ((title == null) || (title.length() <= 0))
   {
    String filename = audioItem.uri;
    if ((filename != null) && (filename.length() > 0))
    {
     nowPlayingText = audioItem.uri;
    }
   }
   else
   {
    nowPlayingText = title;
    String artist = audioItem.artist;
    String album = audioItem.album;
    String year = audioItem.year;
    boolean hasArtist = ((artist != null) &&
     (artist.length() > 0));
    boolean hasAlbum = ((album != null) &&
     (album.length() > 0));
    boolean hasYear = ((year != null) &&
     (year.length() > 0));
    // Trace with artist missing: title "Song", album "B" and year "Y" give "Song (B, Y)"; only a
    // year gives "Song (Y)".
    if ((hasArtist) || hasAlbum || hasYear)
    {
     nowPlayingText += " (";
     if (hasArtist)
     {
      nowPlayingText += artist;
      if (hasAlbum)
      {
       nowPlayingText += ", " + album;
      }
      if (hasYear)
      {
       nowPlayingText += ", " + year;
      }
     }
     else
     if (hasAlbum)
     {
      nowPlayingText += album;
      if (hasYear)
      {
       nowPlayingText += ", " + year;
      }
     }
     else
     if (hasYear)
     {
      nowPlayingText += year;
     }
     nowPlayingText += ")";
    }
    if (audioItem.isRemote())
    {
     if (nowPlayingText.length() > 0)
     {
      nowPlayingText += " ";
     }
     nowPlayingText += audioItem.uri;
    }
   }
  }
  if (nowPlayingText.length() > 0)
  {
   nowPlayingText = getString(R.string.listening_to,
    nowPlayingText);
  }
  return nowPlayingText;
 }

 // Update the seekbar to the current track duration
 // whenever the track changes
 private void updateSeekBar()
 {
  // seekBar is looked up again each call because onStop clears it.
  seekBar = (SeekBar) findViewById(R.id.seekbar);
  if ((seekBar != null))
  {
   // The bar is enabled only while the player holds this screen's playlist; otherwise it stays
   // disabled.
   if ((audioService != null) && (isPlayingCurrentPlaylist()))
   {
    seekBar.setEnabled(true);
    if ((audioService.hasTrack()))
    {
     int duration = audioService.getDuration();
     seekBar.setMax(duration);
     // Make sure the current playing/playback position is displayed
     if ((titleView == null))
     {
      // A null titleView means the title has not been set since the view references were dropped,
      // so it is filled from the player here.
      setTrackTitle(audioService.getNowPlayingText());
     }

     int position = audioService.getCurrentPosition();
     if ((position != -1))
     {
      seekBar.setProgress(position);
      setCurrentTimeText(TimeFormatter.format(position));
     }
     else
     {
      seekBar.setProgress(0);
      setCurrentTimeText("0:00");
     }

     int total = audioService.getDuration();
     if (total != -1)
     {
      setTotalTimeText(TimeFormatter.format(total));
     }
     else
     {
      setTotalTimeText("0:00");
     }
     // Each call while playing posts another progress updater.
     if (audioService.isPlaying())
     {
      // Track is currently playing, so trigger the progress
      // updater to run after 1 second. Each time it runs
      // it is responsible for scheduling itself again.
      seekBar.postDelayed(progressUpdater, 1000);
     }
    }
    else
    {
     seekBar.setProgress(0);
    }
    seekBar.setOnSeekBarChangeListener(
     new SeekBar.OnSeekBarChangeListener()
    {
     @Override
     public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
     {
      // Only user drags seek, and only on this playlist; the time text follows the thumb whenever
      // the player is bound.
      if (fromUser)
      {
       if ((audioService != null))
       {
        if ((isPlayingCurrentPlaylist()))
        {
         audioService.seekTo(progress);
        }
        setCurrentTimeText(TimeFormatter
         .format(progress));
       }
      }
     }

     @Override
     public void onStartTrackingTouch(SeekBar seekBar)
     {
     }

     @Override
     public void onStopTrackingTouch(SeekBar seekBar)
     {
     }
    });
    updatePlayPauseVisibility(audioService.isPlaying());
   }
   else
   {
    seekBar.setEnabled(false);
   }
  }
  return;
 }

 private void mergePlaylist(Playlist newPlaylist)
 {
  // Without a player or a new list, nothing is merged. A player whose list is neither identical to
  // ours nor the same playlist as the new one is left alone, and the method returns early.
  if ((audioService != null) && (newPlaylist != null))
  {
   Playlist servicePlaylist = audioService.getPlaylist();
   if (servicePlaylist != null)
   {
    if (! servicePlaylist.isIdenticalTo(playlist))
    {
     if (! servicePlaylist.isSamePlaylist(newPlaylist))
     {
      return;
     }

     // Find the index of the track the service is playing.
     int trackIndex = servicePlaylist.getCurrentIndex();
     // The player's own index is trusted when its item there equals the current item. Otherwise
     // the current item is searched in the new list, first as an item and then by URI. For
     // example, player index -1 with current item X found at 4 in the new list sets index 4.
     boolean missingCurrentTrack =
      ((trackIndex == -1) ||
      (! AudioItem.areSame(
      servicePlaylist.getItem(
      trackIndex), audioService.getCurrentItem())));
     if (missingCurrentTrack)
     {
      AudioItem runningTrack =
       audioService.getCurrentItem();
      if ((runningTrack != null))
      {
       trackIndex = newPlaylist
        .indexOf(runningTrack);
       if ((trackIndex == -1))
       {
        // Fall back to matching by URI.
        trackIndex =
         newPlaylist.indexOf(
         runningTrack.uri);
       }
      }
      else
      {
       trackIndex = -1;
      }
     }
     if ((newPlaylist.isValidIndex(trackIndex)))
     {
      newPlaylist.setCurrentIndex(trackIndex);
     }
    }
    // Restore the current paused/playing/etc state
    // from the player service.
    newPlaylist.playbackState = audioService.getPlaybackState();
   }
   // Replace the service's current playlist object.
   audioService.setPlaylist(newPlaylist);
   audioService.startPosition = 0;
  }
  return;
 }

 private void setCurrentTimeText(String timeText)
 {
  // The view is looked up lazily and cached; a missing view makes the call a no-op.
  if (this.currentTimeView == null)
  {
   this.currentTimeView =
    (TextView) findViewById(R.id.time_current);
  }
  if ((this.currentTimeView != null))
  {
   this.currentTimeView.setText(timeText);
  }
  return;
 }

 private void setTotalTimeText(String timeText)
 {
  if (this.totalTimeView == null)
  {
   this.totalTimeView =
    (TextView) findViewById(R.id.time_total);
  }
  if ((this.totalTimeView != null))
  {
   this.totalTimeView.setText(timeText);
  }
  return;
 }

 private void refreshList()
 {
  if (recyclerView != null)
  {
   // The adapter is created once, with this activity as its listeners; later calls only swap its
   // playlist.
   if ((recyclerView.getAdapter() == null))
   {
    recyclerView.setAdapter(new PlaylistAdapter(
     this, this,
     this, playlist,
     R.layout.audio_list_row_audio250030));
   }
   else
   {
    PlaylistAdapter adapter = (PlaylistAdapter)
     recyclerView.getAdapter();
    if ((adapter != null))
    {
     adapter.setPlaylist(playlist);
    }
   }
   // getPreferences is this activity's own file, separate from PREFS_NAME, and listIndex defaults
   // to 0, which is the top.
   SharedPreferences settings = getPreferences(MODE_PRIVATE);
   if (settings != null)
   {
    int listIndex = settings.getInt("listIndex", 0);
    // Scroll the saved item to the top
    if ((layoutManager != null))
    {
     layoutManager.scrollToPosition(listIndex);
    }
   }

   // Play the new playlist if an old one was being played
   // before it was updated.
   if (needsPlaylistRefresh &&
    (playlist != null) && (audioService != null))
   {
    boolean playingCurrentPlaylist =
     playlist.isSamePlaylist(audioService.getPlaylist());
    // The switch happens when the player is not stopped, or is paused on another list. For
    // example, a stopped player does not start a refreshed list, while one playing any list does.
    if ((! audioService.isStopped()) ||
     ((audioService.isPaused()) &&
     (! playingCurrentPlaylist)))
    {
     // Switch to the new playlist.
     playTrack(0);
    }
    needsPlaylistRefresh = false;
   }
  }
  return;
 }

 private void setTrackTitle(String title)
 {
  // statusText records the title even when the view is missing, so onSaveInstanceState and the
  // Stopped check see the latest value.
  this.statusText = title;
  if ((titleView == null))
  {
   titleView = (TextView)
    findViewById(R.id.track_title);
  }
  if ((titleView != null))
  {
   titleView.setText(title);
  }
  return;
 }

 private void savePlaybackPosition()
 {
  if ((layoutManager != null))
  {
   // -1, meaning no row is fully visible, is saved as 0.
   int listIndex = layoutManager
    .findFirstCompletelyVisibleItemPosition();
   if (listIndex == -1)
   {
    listIndex = 0;
   }
   SharedPreferences settings = getPreferences(MODE_PRIVATE);
   if ((settings != null))
   {
    SharedPreferences.Editor editor = settings.edit();
    if (editor != null)
    {
     editor.putInt("listIndex", listIndex);
     if (playlist != null)
     {
      // playbackState is set only once a loaded list is merged with the service's.
      editor.putString("playerState", String.valueOf(playlist.playbackState));
      editor.putInt("currentTrack", playlist.getCurrentIndex());
     }
     editor.commit();
    }
   }
  }
  return;
 }

 private void showToast(String message)
 {
  // Empty or null messages show nothing.
  if (message != null && message.length() > 0)
  {
   if (toast == null)
   {
    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
   }
   if (toast != null)
   {
    toast.setText(message);
    toast.show();
   }
  }
  return;
 }

 private void showRefreshSpinner()
 {
  // Before the menu exists, the request is stored in startProgressWhenReady; once the action view
  // is expanded the flag is cleared.
  if ((refreshMenuItem != null))
  {
   android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
   startProgressWhenReady = false;
  }
  else
  {
   startProgressWhenReady = true;
  }
  return;
 }

 private void hideRefreshSpinner()
 {
  if ((refreshMenuItem != null))
  {
   android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
  }
  // The flag is cleared even without a menu item, so a stored request is not shown later.
  startProgressWhenReady = false;
  return;
 }

 private void setAsSound(int trackIndex, int ringtoneType)
 {
  String state = Environment.getExternalStorageState();
  // Sounds are set only with external storage mounted; otherwise a toast names the sound type.
  if (Environment.MEDIA_MOUNTED.equals(state))
  {
   String folder = "";
   if ((playlist != null))
   {
    folder = playlist.folder;
    AudioItem item = null;
    if ((playlist.isValidIndex(trackIndex)))
    {
     item = playlist.getItem(trackIndex);
    }
    if ((item != null))
    {
     // Live streams are refused, and a ringtone is refused on devices without telephony; anything
     // else goes to SetRingtoneService with the item, folder and type.
     if ((item.type.isLive()))
     {
      Toast.makeText(this,
       getString(R.string.unable_to_set_live_stream,
       getSoundTypeName(ringtoneType))
       , Toast.LENGTH_LONG)
       .show();
     }
     else
     if ((! hasTelephony()) &&
      (ringtoneType == RingtoneManager.TYPE_RINGTONE))
     {
      Toast.makeText(this,
       R.string.unable_to_set_ringtone_on_wifi,
       Toast.LENGTH_LONG)
       .show();
     }
     else
     {
      Intent intent = new Intent(this,
       SetRingtoneService.class);
      intent.putExtra("com.renrorel.nissasabyan.SetRingtoneService.AUDIO_ITEM",
       item);
      intent.putExtra("com.renrorel.nissasabyan.SetRingtoneService.AUDIO_FOLDER",
       folder);
      intent.putExtra(
       "com.renrorel.nissasabyan.SetRingtoneService.RINGTONE_TYPE",
       ringtoneType);
      startService(intent);
     }
    }
    else
    {
     Toast
      .makeText(this,
      R.string.error_could_not_get_selected_item,
      Toast.LENGTH_LONG)
      .show();
    }
   }
   else
   {
    Toast
     .makeText(this, R.string.error_no_playlist,
     Toast.LENGTH_LONG)
     .show();
   }
  }
  else
  {
   Toast.makeText(this,
    getString(R.string.unable_to_set_no_external_storage,
    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
    .show();
  }
  return;
 }

 private String getSoundTypeName(int ringtoneType)
 {
  String soundName;
  // Only the three RingtoneManager types used in this class are accepted; any other value throws
  // IllegalArgumentException.
  switch (ringtoneType)
  {
  case RingtoneManager.TYPE_RINGTONE:
   soundName = getString(R.string.ringtone);
   break;

  case RingtoneManager.TYPE_NOTIFICATION:
   soundName = getString(R.string.notification_sound);
   break;

  case RingtoneManager.TYPE_ALARM:
   soundName = getString(R.string.alarm_sound);
   break;

  default:
   throw new IllegalArgumentException(
    "Invalid type: " + ringtoneType);
  }
  return (soundName);
 }

 void showTrackInfo(final AudioItem trackItem,
  final ShoutcastMetadata shoutcastMetadata)
 {
  // The task and pending item are cleared at once, so a late cancel of the progress dialog finds
  // nothing to cancel. The UI work is posted through handler to the main thread.
  this.trackInfoTask = null;
  this.pendingTrackInfoItem = null;
  if ((this.handler != null))
  {
   this.handler.post(new Runnable()
   {
    @Override
    public void run()
    {
     removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

     // Show the metadata that we retrieved.
     if (shoutcastMetadata != null)
     {
      // Metadata is compared by identity with the shared empty instance. A real result adds the
      // song title after a blank line and builds a five-line server block.
      if (shoutcastMetadata != ShoutcastMetadata.empty())
      {
       // Show both the track title and
       // shoutcast track and server info.
       String crlf = System.getProperty("line.separator");
       String songTitle = shoutcastMetadata.getSongTitle();
       if (songTitle.length() > 0)
       {
        trackInfoTitle = trackItem.title + crlf + crlf
         + songTitle;
       }
       else
       {
        trackInfoTitle = trackItem.title;
       }
       // Any non-zero status reads as online and zero as offline.
       String serverPublished = shoutcastMetadata.status != 0 ? getString(
        R.string.metadata_status_online)
       : getString(R.string.metadata_status_offline)
        ;
       String currentListeners = getString(R.string.metadata_current_listeners,
        shoutcastMetadata.currentListeners, shoutcastMetadata.uniqueListeners);
       String peakListeners = getString(R.string.metadata_peak_listeners,
        shoutcastMetadata.peakListeners);
       String maxListeners = getString(
        R.string.metadata_max_listeners,
        shoutcastMetadata.maxListeners);
       String bitRate = getString(R.string.metadata_bitrate,
        shoutcastMetadata.bitrate);
       StringBuilder all = new StringBuilder();
       all.append(serverPublished).append(crlf)
        .append(currentListeners).append(crlf)
        .append(peakListeners)
        .append(crlf)
        .append(maxListeners)
        .append(crlf).append(bitRate);
       trackInfoShoutcast = all.toString();
      }
      else
      {
       trackInfoTitle = trackItem.title;
       trackInfoShoutcast = "";
      }
     }
     else
     {
      trackInfoTitle = trackItem.title;
      trackInfoShoutcast = "";
     }
     // Artist, album and year are blanked in this path, so the dialog shows only the title,
     // Shoutcast block and description.
     trackInfoArtist = "";
     trackInfoAlbum = "";
     trackInfoYear = "";
     trackInfoDescription = trackItem.description;
     // Default to showing at the top.
     trackInfoScrollY = 0;
     // Trigger display of the Track Info dialog.
     showingTrackInfo = true;
     showDialog(DIALOG_TRACK_INFO_ID);

     isNewBadHtml(trackItem.uri);
    }
   });
  }
  return;
 }

 private boolean isNewBadHtml(String url)
 {
  // A null URL is never treated as new; any other URL is new unless it equals lastBadHtml.
  return ((url != null) &&
   (!url.equals(this.lastBadHtml)));
 }
}
