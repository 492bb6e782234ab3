/*
 * Shows one audio playlist, built from resource arrays, as a list with player controls tied to a
 * bound playback service and a bound cache service. Lists that need expansion go through
 * Audio250032_PlaylistManager, which loads the saved JSON file or expands the arrays, hands the
 * result over through its static current playlist and announces it by broadcast for
 * PlaylistManagerReceiver to install and sync into the service. Commands go out as intents to
 * service actions, and state returns through AudioServiceReceiver broadcasts and a once-per-second
 * position poll. Shuffle and repeat modes persist in the PREF_TAG preferences. Bindings and
 * receivers live from onStart to onStop.
 */
package com.renrorel.nissasabyan;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener; refreshPlaylistView passes this three times to PlaylistAdapter, and
 * onCreate attaches it to play, pause, previous, next, shuffle and repeat.
 */
public class Audio250032 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Section: Class variables and constants

    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * These values are context-menu group ids, not item ids: onCreateItemContextMenu puts the row
     * position in the item id, so onContextItemSelected reads the action from getGroupId and the
     * row from getItemId. The menu built in this class adds only the track info, ringtone,
     * notification, alarm and share groups.
     */
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CACHE_CANCEL = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_PLAY_CACHED_TRACK = 15;
    private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_CACHE_DELETE = 19;

    /**
     * Ids for the managed dialog calls showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog; the progress dialog is shown first and is replaced by the info dialog once
     * showTrackInfo runs.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The three REQUEST_SET values serve both as runtime permission request codes and as the
     * stored pendingPermissionRequest; REQUEST_SYSTEM_SETTINGS is the startActivityForResult code
     * for the write-settings screen, so onActivityResult can pick that return out from others.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    private static final int REQUEST_SYSTEM_SETTINGS = 50;

    /**
     * Preferences file for shuffle and repeat modes only; the list scroll row and playback state
     * go to getPreferences, a file private to this activity, in savePlaylistState.
     */
    private static final String PREF_TAG = "com.appmaker.nissasabyan.AudioActivity";

    /**
     * Keys of the extras that setAsSound puts on the SetRingtoneService intent: the parcelled
     * track, the playlist folder and the RingtoneManager sound type.
     */
    private static final String KEY_AUDIO_ITEM = "com.renrorel.nissasabyan.SetRingtoneService.AUDIO_ITEM";
    private static final String KEY_AUDIO_FOLDER = "com.renrorel.nissasabyan.SetRingtoneService.AUDIO_FOLDER";
    private static final String KEY_RINGTONE_TYPE = "com.renrorel.nissasabyan.SetRingtoneService.RINGTONE_TYPE";
    /**
     * KEY_PLAYER_TYPE and KEY_TRACK_INDEX travel on play intents and the bind intent; KEY_FROM_URI
     * and KEY_AUTOPLAY travel on cache download and delete intents.
     */
    private static final String KEY_PLAYER_TYPE = "com.renrorel.nissasabyan.extra.PLAYER_TYPE";
    private static final String KEY_TRACK_INDEX = "com.renrorel.nissasabyan.extra.TRACK_INDEX";
    private static final String KEY_FROM_URI = "com.example.audioplayer.extra.FROM_URI";
    private static final String KEY_AUTOPLAY = "com.example.audioplayer.extra.AUTOPLAY";

    /**
     * The two results SetRingtoneReceiver is registered for in onStart.
     */
    private static final String ACTION_RINGTONE_SET = "com.renrorel.nissasabyan.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_SET_ERROR = "com.renrorel.nissasabyan.SetRingtoneService.ERROR";

    /**
     * Actions on intents to Audio250032_PlaylistManager: load the saved file in loadPlaylistFile,
     * expand the resource arrays in expandPlaylist, write the file in savePlaylist.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.appmaker.nissasabyan.Audio250032.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.appmaker.nissasabyan.Audio250032.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.appmaker.nissasabyan.Audio250032.PlaylistManager.action.SAVE";

    /**
     * Extras on those manager intents; the resource-id extras name the four parallel arrays that
     * expandPlaylist sends, and EXTRA_STATUS is read back from error broadcasts as a
     * PlaylistStatus name.
     */
    private static final String EXTRA_FILENAME = "com.appmaker.nissasabyan.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.appmaker.nissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.appmaker.nissasabyan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.appmaker.nissasabyan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.appmaker.nissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.appmaker.nissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.appmaker.nissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.appmaker.nissasabyan.PlaylistManager.extra.STATUS";

    /**
     * Broadcasts from the manager for this playlist; PlaylistManagerReceiver handles loaded, not
     * loaded, expanded and error, and takes no step on saved.
     */
    private static final String ACTION_PLAYLIST_LOADED_AUDIO250032 = "com.appmaker.nissasabyan.Audio250032.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED_AUDIO250032 = "com.appmaker.nissasabyan.Audio250032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED_AUDIO250032 = "com.appmaker.nissasabyan.Audio250032.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED_AUDIO250032 = "com.appmaker.nissasabyan.Audio250032.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR_AUDIO250032 = "com.appmaker.nissasabyan.Audio250032.PlaylistManager.broadcast.ERROR";

    /**
     * Used only when the cache service is not bound, so the request reaches AudioCacheService
     * through startService instead of a direct call.
     */
    private static final String ACTION_DOWNLOAD_TRACK = "com.example.audioplayer.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE_TRACK = "com.example.audioplayer.AudioCache.action.DELETE";

    private static final String ACTION_START_PLAYER = "com.renrorel.nissasabyan.audio.action.START";

    /**
     * Broadcasts from the player service, all registered in one filter for AudioServiceReceiver in
     * onStart.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.renrorel.nissasabyan.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.renrorel.nissasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.renrorel.nissasabyan.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.renrorel.nissasabyan.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.renrorel.nissasabyan.broadcast.ERROR";

    private static final String EXTRA_STATE = "com.renrorel.nissasabyan.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.renrorel.nissasabyan.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.renrorel.nissasabyan.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.renrorel.nissasabyan.extra.ERROR_MESSAGE";

    /**
     * PLAYLIST_FILENAME is the JSON file the manager loads and saves, CACHE_FILENAME is selected
     * with switchCache as soon as the cache service connects, and PLAYLIST_PATH becomes the
     * builder's name for every Playlist built here.
     */
    private static final String PLAYLIST_FILENAME = "Audio250032_playlist.json";
    private static final String CACHE_FILENAME = "Audio250032_cache.dat";
    private static final String PLAYLIST_PATH = "Audio250032/playlist_731007_245788_250032";

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate to restore the track info
     * dialog, the status line and the refresh flags after recreation.
     */
    private static final String SAVED_INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_INSTANCE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SAVED_INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String SAVED_INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_INSTANCE_STATUS_TEXT = "StatusText";

    private static final String SAVED_INSTANCE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String SAVED_INSTANCE_NEED_REFRESH = "NeedRefreshAction";
    private static final String SAVED_INSTANCE_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Keys in the activity's own preferences written by savePlaylistState; within this class only
     * the row index is read back, by refreshPlaylistView, to restore the scroll position.
     */
    private static final String DEFAULT_ROW_INDEX_KEY = "listIndex";
    private static final String DEFAULT_PLAYLIST_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Values under these keys are enum constant names written with name() and parsed with valueOf,
     * so renaming a ShuffleMode or RepeatMode constant breaks values already stored.
     */
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Built at each call; evaluates to "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    private static boolean enabledByDefault = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Last text passed to setTrackTitleText, kept even when the view isn't found. It is saved in
     * the bundle, and the receiver compares it with the no_track string to decide whether to blank
     * the title on stop.
     */
    private String statusText;
    /**
     * Swatch color from onToolbarSwatchReady, painted as the background of the music controls.
     */
    private int toolbarColor;


    // Section: Member variables

    // Service components
    private AudioService audioService;
    /**
     * audioService comes from playerConnection. It stays set after onStop and after a
     * disconnection, and only onDestroy clears it, so a non-null value doesn't mean the binding is
     * live. The receiver is created and registered in onStart and unregistered in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Service connection

    private boolean cacheBound;
    /**
     * cacheBound is set from bindService's return in onStart, before the connection arrives, and
     * set again on connect; audioCacheService stays null until onServiceConnected and returns to
     * null on disconnect, so every use checks it.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Each receiver is non-null exactly while registered: onStart creates one only if none exists,
     * and onStop unregisters and clears it.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Started each time the cache service connects and cancelled in onStop; it reads this
     * activity's fields from its background thread.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog for the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    // Track Info
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. applyTrackInfo fills them, onPrepareDialog shows each
     * section only when its text is non-empty, and all survive recreation through the bundle.
     * applyTrackInfo always sets album, artist and year to empty, so those sections stay hidden
     * unless restored values say otherwise.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Track info UI.
    AudioItem pendingTrackItem;
    /**
     * pendingTrackItem is the track whose info was asked for. onPrepareDialog reads it to start a
     * fetch, it is parcelled into the bundle while set, and showTrackInfo or a cancel clears it.
     * trackInfoTask is the fetch in flight, kept so the progress dialog's cancel and onDestroy can
     * stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewBadHtml: a live track whose uri equals it is shown without fetching stream
     * metadata. Volatile, so a write on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the resource arrays need the manager. It decides
     * whether onCreate goes through the manager, whether onRestart reloads and whether onStop
     * saves the file.
     */
    private boolean playlistExpandable;
    /**
     * While true, the next service connection or list refresh restarts playback at row 0 and
     * clears the flag; onCreate resets it to false.
     */
    private boolean refreshPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;
    // Section: UI elements

    // UI Components
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item from the inflated options menu. It is null when refresh is not offered or
     * the menu isn't built yet, and showRefreshAction falls back to startProgressWhenReady in that
     * case.
     */
    private MenuItem refreshMenuItem;
    // Flags for the refresh action

    private boolean startProgressWhenReady;
    /**
     * startProgressWhenReady records a spinner request made before the menu existed, so
     * onCreateOptionsMenu can start it later; needRefreshAction decides whether the menu keeps its
     * refresh item at all. showingTrackInfo is true from showTrackInfo until the info dialog is
     * confirmed or cancelled.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;

    // Section: Variables for UI elements

    // Playlist
    private Playlist playlist;

    private AudioCacheStore cacheServiceRef;

    // Progress view
    private SeekBar seekBar;
    /**
     * These views are looked up lazily on first use and then kept. onStop clears seekBar and
     * trackTitleView so they are found again, and seekToTrack clears trackTitleView so
     * updateSeekBar reloads the title.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    // Player Controls
    private ImageButton playButton;
    /**
     * updatePlayPauseButtons keeps exactly one of these visible: pause while the service plays
     * this playlist, play otherwise.
     */
    private ImageButton pauseButton;

    /**
     * -1 means not yet read; onCreate replaces it with AppColors.getDefaultColor, and the share
     * handlers pass it to getDisplayName for the fallback message.
     */
    int defaultColor = -1;

    // Custom fields
    private int pendingPermissionRequest = -1;
    /**
     * -1 in both means no grant flow is pending. requestStoragePermission and
     * requestWriteSettingsPermission store the request code and row here so onActivityResult and
     * onRequestPermissionsResult can finish the job; every deny, cancel or final result resets
     * both.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * rather than queueing another.
     */
    private Toast toast = null;

    /**
     * Both colors are replaced by applyThemeColor, which onCreate calls and onToolbarSwatchReady
     * calls again; the indicator updates tint with whichever values are current.
     */
    private int normalIconColor = -536870913;  // Color for enabled buttons and active indicators
    private int dimmedIconColor = -536870913;  // Color for inactive indicators

    private boolean serviceBound = false;
    /**
     * serviceBound is set in onServiceConnected and cleared on disconnect or in onStop.
     * serviceBindRequested is set before each bindService call so onStart doesn't bind twice, and
     * onStop unbinds when either flag is set, which covers a bind still waiting for its
     * connection.
     */
    private boolean serviceBindRequested = false;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Switches for the context-menu entries and for showing share as a toolbar action; all are
     * true here.
     */
    private boolean shareAsAction = true;
    /**
     * Flipped by every blink tick, so the current time alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so Runnables posted to
     * it from task callbacks run where views and dialogs may be touched.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    // Section: Service lifecycle
    /**
     * Service connection callback handler
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs once the bind from onStart or seekToTrack completes. It seeds an empty service with
        // this playlist, or adopts the service's own playlist object when both describe the same
        // list, so the two sides then share one instance and the list shows the service's current
        // track and state.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The seek bar and play/pause buttons are refreshed first; a paused service holding
            // this playlist starts the blinking time.
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && isPlayingThisPlaylist()) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }
            // When the service holds a playlist that isSamePlaylist rejects, neither branch runs:
            // the service keeps its list and the activity keeps its own.
            if (Audio250032.this.playlist != null && audioService != null)
            {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0)
                    {
                        audioService.setPlaylist(Audio250032.this.playlist);
                        // Start position 0 and no resume: the service is given a fresh list rather
                        // than told to continue from a saved position.
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                    }
                    else if (Audio250032.this.playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Same instance from here on, so later changes to this.playlist, such as
                        // the shuffle or repeat mode fields, reach the service's list too.
                        Audio250032.this.playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                if (refreshPending)
                {
                    seekToTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators come from the saved preferences, not from the service, so they match what
            // onClick will toggle.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its old reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Selects this playlist's cache file before the sync task reads cache entries, so the
            // task sees the right store.
            audioCacheService.switchCache(CACHE_FILENAME);
            // A fresh task per connection; the old one, if any, was cancelled in onStop.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio250032.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            cacheBound = false;
            audioCacheService = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkController blinkTask = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each run shows or hides the time according to blinkVisible and then flips it, so
            // successive runs from the blink controller alternate; a missing view skips the tick
            // without flipping.
            if (currentTimeView != null)
            {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second: it writes the position to the seek bar and time
     * text, then reposts itself only while the service is playing, so a pause ends the loop until
     * updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position, and the time text falls back to 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // The repost goes through the seek bar; onStop nulls seekBar, and the next
                        // run then stops at the null check above without reposting.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for a track. A title gets album, artist and year in parentheses, joined
     * with ", " and skipping empty parts, and remote tracks add their uri; without a title the uri
     * alone is used. For title "Song", artist "Band", year "1999" and no album the text is "Song
     * (Band, 1999)". A non-empty result is wrapped in listening_to; an empty one stays "".
     */
    private String describeTrack(AudioItem track) {

        String description = "";

        if (track != null)
         {
            if (track.title != null && track.title.length() > 0)
            {
                // Has title, use it.
                description = track.title;

                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses appear only when at least one part is present, so a bare title gets
                // no "()".
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";

                    if (hasAlbum) {
                        description += album;

                        if (hasArtist) {
                            description += ", " + artist;
                        }

                        if (hasYear) {
                            description += ", " + year;
                        }

                    } else {
                        if (hasArtist) {
                            description += artist;

                            if (hasYear) {
                                description += ", " + year;
                            }

                        } else {
                            if (hasYear) {
                                description += year;
                            }
                        }

                    }
                    description += ")";
                }

                // Only titled tracks reach this uri suffix; the untitled branch already uses the
                // uri as the whole text.
                if (track.isRemote())
                {
                    if (description.length() > 0)
                    {
                        description += " ";
                    }
                    description += track.uri;
                }
            }
            else
            {
                String fileName = track.uri;

                if (fileName != null && fileName.length() > 0)
                {
                    description = track.uri;
                }
            }
        }
        // A non-empty description is wrapped in the listening_to string.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Finishes the storage step of setting a sound. The request code and row are stored first so
     * the rationale dialog and onRequestPermissionsResult can use them. Without the grant, the
     * system dialog is requested directly or after a rationale the user accepts; with the grant,
     * setAsSound runs at once and the pending fields are cleared.
     */
    private void requestStoragePermission(final int request, final int trackIndex) {

        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

        pendingPermissionRequest = request;
        pendingPermissionTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Show an explanation first; the permission is requested if the user agrees.

                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The system answers in onRequestPermissionsResult with this
                                // request code, which picks the sound type there.
                                ActivityCompat.requestPermissions(Audio250032.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;

                            default:
                                // Negative button: the flow ends and the pending values are
                                // dropped.
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
            }
        } else {
            // Permission already held: the sound is applied now; an unknown request code does
            // nothing.
            switch (request) {
                case REQUEST_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }


    // Custom Methods

    private void loadPlaylistFile(long maxAgeMillis)
    {
        // Asks the manager to read the saved playlist file with maxAgeMillis as its age limit; the
        // answer arrives as a loaded or not-loaded broadcast, and not loaded falls back to
        // expandPlaylist.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Audio250032_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(intent);
    }



    // Track info

    private void applyTrackInfo(AudioItem track, ShoutcastMetadata metadata) {

        // Without stream metadata (missing or the "none" marker) only the title is shown.
        if ((metadata == null) || (metadata == ShoutcastMetadata.empty())) {
            // The identity test matches only the exact object empty() returns.
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
        } else {

            // With metadata, a non-empty song title goes under the track title after a blank line,
            // so track title "Station" and song "Song" give "Station", separator, separator,
            // "Song"; the stats block lists online state, listeners, peak, maximum and bitrate on
            // separate lines.
            String newLine = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = track.title + newLine + newLine + metadata.getSongTitle();
            } else {
                trackInfoTitle = track.title;
            }

            String onlineOffline;
            // Any non-zero status counts as online.
            if (metadata.status != 0)
            {
                onlineOffline = getString(R.string.metadata_status_online);
            } else {
                onlineOffline = getString(R.string.metadata_status_offline);
            }
            onlineOffline += newLine;

            trackInfoShoutcast = onlineOffline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
            newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
            newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
            newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
        }

        // These three are always blank after this call, so the info dialog hides the album, artist
        // and year sections.
        trackInfoYear = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";

        trackInfoDescription = track.description;
    }

    /**
     * Called when a metadata fetch ends. It drops the task and pending track at once on the
     * calling thread, then posts to uiHandler so the dialogs change on the main thread: the
     * progress dialog is removed, the fields filled, the scroll reset to the top and the info
     * dialog shown.
     */
    void showTrackInfo(final AudioItem track, final ShoutcastMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Dismiss the "Getting Track Info" dialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    applyTrackInfo(track, metadata);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Show the Track Info dialog.
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * Update the Shuffle indicator
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        // SHUFFLE only tints the drawable already set, while the other modes also reset it to the
        // shuffle icon before dimming.
        ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    // Highlight the icon.
                    shuffleView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    // Draw dimmed icon
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(dimmedIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    // Draw dimmed icon
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(dimmedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist. When both share
     * one instance, playlist.shuffle already reordered it and hasSameOrder stops a second shuffle;
     * a separate service list with a different order is shuffled on its own. The mode is then
     * shown, committed to preferences, announced when the text is non-empty, and the list redrawn
     * because row order may have changed.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String announcement) {

        // Set shuffle mode
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;

            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;

            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean samePlaylist = playlist != null && servicePlaylist.hasSameOrder(playlist);
                if (!samePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the shuffle mode indicator
        updateShuffleIndicator(newShuffleMode);

        // Persist the shuffle mode.
        SharedPreferences preferences = this.getSharedPreferences(PREF_TAG, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(SHUFFLE_MODE_KEY, newShuffleMode.name());
                // commit writes synchronously, so a getSavedShuffleMode call right after sees the
                // new value.
                preferencesEditor.commit();
            }
        }

        // Display toast if set.
        if (announcement != null) {
            if (announcement.length() > 0) {
                showToast(announcement);
            }
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) { adapter.notifyDataSetChanged(); }
    }

    /**
     * Reads the saved shuffle mode, SEQUENTIAL when nothing is stored. Enum.valueOf throws on an
     * unknown name rather than returning null, so the fallback chain below runs only when
     * getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;

        // Load the shuffle mode preference
        SharedPreferences preferences = this.getSharedPreferences(PREF_TAG, MODE_PRIVATE);
        if (preferences != null) {
            String shuffleModeText = preferences.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeText);
        }

        if (shuffleMode == null) {
            // Preference load failed - use current setting
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Update the Repeat indicator.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
    {

        // ALL_TRACKS and ONE_TRACK swap in different drawables tinted with the normal color; OFF
        // and any other value draw the plain repeat icon dimmed.
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            switch (repeatMode)
            {
                case ALL_TRACKS:
                    // Draw repeat icon, highlighted.
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    // Draw repeat 1 icon, highlighted.
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    // Draw dimmed icon.
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(dimmedIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    // Draw dimmed icon.
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(dimmedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first, then to the local playlist, the indicator, the
     * preferences and the optional toast. Unlike setShuffleMode the list is not redrawn, since row
     * order doesn't change.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String announcement)
    {
        // Update repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // Update the repeat mode indicator
        updateRepeatIndicator(repeatMode);

        // Persist the state.
        SharedPreferences preferences = this.getSharedPreferences(PREF_TAG, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(REPEAT_MODE_KEY, repeatMode.name());
                preferencesEditor.commit();
            }
        }

        // Display toast if set.
        if (announcement != null && announcement.length() > 0)
        {
            showToast(announcement);
        }
    }

    /**
     * Same lookup as getSavedShuffleMode, defaulting to OFF; an unknown stored name makes valueOf
     * throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        // Load the repeat mode preference
        SharedPreferences preferences = this.getSharedPreferences(PREF_TAG, MODE_PRIVATE);
        if (preferences != null) {
            String repeatModeText = preferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeText);
        }

        if (repeatMode == null) {
            // Preference load failed - use playlist setting
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Both buttons share one listener that tells them apart by which; back or a touch outside goes
     * to cancelListener instead, so callers clear pending state in both.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this); builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only while isPlaying is true and the service holds this playlist; if
     * another playlist plays, this screen offers play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the cache service maps the uri to a path and a file exists there; false when the
     * service is unbound or the uri is null or empty. CacheSyncTask calls it from its background
     * thread.
     */
    private boolean isCachedOnDisk(String fromURI) {

        boolean cachedOnDisk = false;

        if ((audioCacheService != null) && (fromURI != null) && (fromURI.length() > 0)) {
            String cachePath = audioCacheService.getPath(fromURI);
            File cacheFile = new File(cachePath);
            if (cacheFile.exists()) {
                cachedOnDisk = true;
            }
        }
        return cachedOnDisk;
    }

    /**
     * True for a non-null uri different from lastBadHtml; when lastBadHtml is null, any non-null
     * uri counts as new.
     */
    private boolean isNewBadHtml(String htmlUrl) {

        return ((htmlUrl != null) && (!htmlUrl.equals(lastBadHtml)));
    }


    /**
     * Request permission to write settings (internal).
     *
     * @param permissionRequest
     *            The request identifier to continue after the permission is granted.
     * @param trackIndex
     *            The playlist row to set as the sound.
     */
    private void requestWriteSettingsPermission(int permissionRequest, int trackIndex)
    {
        pendingPermissionRequest = permissionRequest;
        pendingPermissionTrack = trackIndex;

        // OK opens the system write-settings screen for this package; onActivityResult then checks
        // the grant and, if given, continues to the storage step with the stored request and row.
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Request access for this app to the Settings Table
                        Intent requestIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        requestIntent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(requestIntent, REQUEST_SYSTEM_SETTINGS);
                        break;
                    }
                    default:
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Installs a freshly loaded playlist in the service. A service with no playlist simply
     * receives it; one holding another list returns early and keeps it. For the same list, the
     * service's index is reused when its item there is the service's current item; otherwise the
     * current item is searched in the new list, first as an item and then by uri. Example: service
     * index -1 with current uri "b.mp3" gives indexOf(track), else indexOf("b.mp3").
     */
    private void syncPlaylistToService(Playlist playlist) {

        if (audioService != null && playlist != null)
        {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null)
                {
                    // Unless the service already holds this activity's playlist, carry its current track over
                    // to the new playlist; give up if the service plays a different playlist.
                    if (!servicePlaylist.isIdenticalTo(Audio250032.this.playlist))
                    {
                        if (!servicePlaylist.isSamePlaylist(playlist))
                        {
                            return;
                        }

                        int currentIndex = servicePlaylist.getCurrentIndex();

                        if ((currentIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())))
                        {
                            AudioItem track = audioService.getCurrentItem();
                            if (track != null)
                            {
                                // The current service track doesn't match, try to find it in the playlist.
                                currentIndex = playlist.indexOf(track);
                                if (currentIndex == -1) {
                                    currentIndex = playlist.indexOf(track.uri);
                                }
                            }
                            else
                            {
                                currentIndex = -1;
                            }
                        }

                        // An index of -1, or one past the new list's end, is not applied, leaving
                        // the new list's own current index.
                        if (playlist.isValidIndex(currentIndex))
                        {
                            playlist.setCurrentIndex(currentIndex);
                        }
                    }

                    // Inherit the player state from the service.
                    playlist.playbackState = audioService.getPlaybackState();
                }

                // Set the playlist in the service.
                audioService.setPlaylist(playlist);
                // startPosition is reset with every hand-over, as in the other places that set a
                // playlist on the service.
                audioService.startPosition = 0;
        }
    }

    /**
     * Shortcut function for displaying toast.
     * @param text The text to display
     */
    private void showToast(String text) {

        // Null or empty text shows nothing.
        if (text != null) {
            if (text.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    private void setTotalTimeText(String text) {

        // Lazy lookup, kept for later calls.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets icon and text colors for the controls. -1 derives the normal color from the
     * toolbar_theme's primary text color, keeping the old value when that attribute doesn't
     * resolve; any other value is used as the color. The dimmed color is the theme's secondary
     * text color computed from the normal one, or the normal color itself without a theme. Shuffle
     * and repeat start dimmed, and their update methods tint them again.
     */
    private void applyThemeColor(int normalColorResource)
    {
        // Without a given color, derive the foreground color from the toolbar theme.

        if (normalColorResource == -1)
        {
            int themeResource = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                normalIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResource));
            }
        }
        else
        {
            normalIconColor = normalColorResource;
        }

        dimmedIconColor = normalIconColor;

        // Dimmed icon color
        int themeResource = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (themeResource != 0) {
            dimmedIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResource), normalIconColor);
        }

        // Player control buttons
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) { view.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN); }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) { view.setColorFilter(normalIconColor,PorterDuff.Mode.SRC_IN); }


        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) { textView.setTextColor(normalIconColor); }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) { textView.setTextColor(normalIconColor); }
        view = (ImageView)findViewById(R.id.prev);
        if (view != null) { view.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN); }
        view = (ImageView)findViewById(R.id.next);
        if (view != null) { view.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN); }

        // Shuffle icon color

        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) { view.setColorFilter(dimmedIconColor, PorterDuff.Mode.SRC_IN); }
        // Repeat icon color

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) { view.setColorFilter(dimmedIconColor, PorterDuff.Mode.SRC_IN); }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) { textView.setTextColor(normalIconColor); }
    }

    /**
     * Starts SetRingtoneService for the row when external storage is mounted, a playlist exists,
     * the row is valid and not a live stream, and, for ringtones only, the device can place calls.
     * Each failure shows its own long toast, and the service's answer comes back as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null) {

                AudioItem track = null;

                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }

                if (track != null)
                {
                    // Live streams are refused for every sound type, with the type's name in the
                    // message.
                    if (track.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

                    } else {
                        // Only allow setting Ringtone if voice-capable.
                        if (!isVoiceCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // Create Intent
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(KEY_AUDIO_ITEM, track);
                            intent.putExtra(KEY_AUDIO_FOLDER, playlist.folder);
                            intent.putExtra(KEY_RINGTONE_TYPE, ringtoneType);
                            startService(intent);
                        }
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Plays the given row. The local index is set first so the service, handed this playlist,
     * starts from it; the track comes from the adapter, so with no adapter nothing is sent. The
     * play intent carries the index, and a service that has since been unbound is bound again with
     * the same intent.
     */
    private void seekToTrack(int index) {

        // Make sure everything is sync'd up.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(index) : null;

        if (track != null && audioService != null) {

            // Make sure everything is sync'd up.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);


            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(KEY_TRACK_INDEX, index);
            startService(intent);

            // Dropping the cached title view makes updateSeekBar fetch the service's now-playing
            // text again.
            trackTitleView = null;

            // audioService is non-null here, so this branch runs only after onStop or a
            // disconnection left the old reference in place with serviceBound false.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Name used in toasts; only the three RingtoneManager types are accepted and any other value
     * throws IllegalArgumentException, so callers pass one of them.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        String typeName;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }
    /**
     * statusText is updated even when no title view is found, so the saved state keeps the latest
     * text.
     */
    private void setTrackTitleText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts a full expansion. The manager receives an empty playlist carrying the name, the saved
     * modes and this activity's class name, plus the ids of the four track arrays, and is told to
     * save the file afterwards; the spinner runs until the expanded or error broadcast arrives.
     */
    private void expandPlaylist() {

        Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Audio250032_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_PATH;
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.activityClassName = getClass().getName();

        // Static handoff: the template is stored on the manager class before the intent goes out.
        Audio250032_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio250032_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio250032_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio250032_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio250032_track_types);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Shows this.playlist in the list. The adapter is created once and later only given the new
     * playlist, the scroll row saved by savePlaylistState is restored, and a pending refresh
     * restarts at row 0 when the service is stopped, or paused on another list.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio250032));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is this activity's own file, where savePlaylistState stores the first
            // fully visible row; 0 when nothing is stored.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                int index = preferences.getInt(DEFAULT_ROW_INDEX_KEY, 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (refreshPending && playlist != null && audioService != null)
            {
                boolean restartCurrent = false;

                Playlist servicePlaylist = audioService.getPlaylist();
                // A playing service is left alone, and a paused one only when it holds this
                // playlist, so a refresh never cuts off audio that is playing.
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped())
                {
                    restartCurrent = true;
                }
                else if (audioService.isPaused())
                {
                    if (!samePlaylist)
                    {
                        restartCurrent = true;
                    }
                }

                if (restartCurrent)
                {
                    seekToTrack(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * Saves this.playlist to PLAYLIST_FILENAME through the manager, handing the object over
     * through the static current playlist before the intent goes out.
     */
    private void savePlaylist() {

        Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Audio250032_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio250032_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    // Section: PlaylistAdapter.ItemClickListener

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0)
        {
            seekToTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    // PlaylistAdapter.ContextMenuListener
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Builds the row menu with the action in the group id and the row in the item id. The
        // title comes from the track, or a generic title when the row has no item; ringtone is
        // offered only on devices that can place calls, matching the check in setAsSound.
        if (playlist != null) {

            if (playlist.isValidIndex(position)) {

                AudioItem track = playlist.getItem(position);

                if (track != null) {

                    menu.setHeaderTitle(track.title);
                    menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);

                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Only allow setting ringtone if voice-capable
                if (ringtoneEnabled) {
                    if (isVoiceCapable()) {
                        menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
                    }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio250032_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity() { return false;
    }
    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared navigation helper with the "material" key.
        return navigationHelper.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    } // Section: Activity lifecycle

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The grant is judged by asking canWriteSettings, not by resultCode. With the grant and a
        // complete pending request, the flow moves on to the storage step; otherwise the pending
        // values are dropped.
        if (requestCode == REQUEST_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play and pause send intents to the service; previous and next
     * go to the service only when it holds this playlist, and otherwise just move this list's
     * cursor and redraw. Shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF, both starting from the saved preferences.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Without a bound service the play button does nothing. The service gets this
                // playlist and is told to start at its current row, or at 0 with no playlist.
                if (audioService != null) {

                    // Make sure everything is sync'd up.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(KEY_TRACK_INDEX, (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra(KEY_PLAYER_TYPE, 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) { adapter.notifyDataSetChanged(); }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) { adapter.notifyDataSetChanged(); }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggling reads the saved mode, so the button and the menu stay in step even when
                // the playlist field differs.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }
    // Section: Event handlers
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row arrives in the item id and the action in the group id; -1 or an unknown group
        // goes to the base class.
        boolean handled = false;

        int position = item.getItemId();

        if (position != -1) {


            switch (item.getGroupId()) {
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        // Setting a system sound needs two grants in turn. Write settings comes
                        // first, through the system settings screen, then storage, through the
                        // runtime permission dialog. The row position travels with the permission
                        // request until setAsSound receives it as the track index.
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_NOTIFICATION:
                    // Same two-step grant as the ringtone case, carrying the notification code.
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, position);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_ALARM:
                    // Same two-step grant, carrying the alarm code.
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM, position);
                        }
                    }
                    handled = true;
                    break;

                // Shares describeTrack's text as plain text, or listening_to with the app's
                // display name when the track gives no text. A missing track or playlist shows a
                // toast and nothing is sent.
                case CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {

                            AudioItem track = playlist.getItem(position);

                            if (track != null) {
                                // Share message

                                String description = describeTrack(track);

                                // Fall back to a generic message if there is no description.
                                String shareText = description.length() == 0 ? getString(R.string.listening_to, AppColors.getDisplayName(this, defaultColor)) : description;

                                        intent = new Intent(android.content.Intent.ACTION_SEND);
                                        intent.setType("text/plain");
                                        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_TRACK_INFO: {
                    if (playlist != null) {

                        AudioItem track = playlist.getItem(position);

                        if (track != null) {
                            track.type.isLive();
                            // The fetch starts in onPrepareDialog for the progress dialog, which
                            // reads pendingTrackItem.
                            pendingTrackItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                }
                break;

                case CONTEXT_MENU_CACHE_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            // Only cacheable, non-live tracks are downloaded. The bound service is
                            // called directly with autoplay true; otherwise the same request goes
                            // by intent, which starts the cache service.
                            if (track.isCacheable() && (!track.type.isLive())) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(track.uri, false, true);
                                } else {
                                    // Without a bound cache service, ask the service to start and enqueue the item.
                                    Intent intent = new Intent(ACTION_DOWNLOAD_TRACK, null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(KEY_FROM_URI, track.uri);
                                    intent.putExtra(KEY_AUTOPLAY, true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handled = true;
                }
                break;

                case CONTEXT_MENU_CACHE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (track.isCacheable() && (!track.type.isLive())) {
                                if (audioCacheService != null) {
                                    // Same as download-and-play, with autoplay false.
                                    audioCacheService.startDownload(track.uri, false, false);
                                } else {
                                    // Without a bound cache service, ask the service to start and enqueue the item.
                                    Intent intent = new Intent(ACTION_DOWNLOAD_TRACK, null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(KEY_FROM_URI, track.uri);
                                    intent.putExtra(KEY_AUTOPLAY, false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                }
                break;

                case CONTEXT_MENU_CACHE_CANCEL: {
                    // Cancelling needs the bound cache service; without it the item is still
                    // marked handled and nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    handled = true;
                }
                break;

                case CONTEXT_MENU_PLAY_TRACK:
                    // Both play entries just seek to the row.
                    seekToTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case CONTEXT_MENU_PLAY_CACHED_TRACK:
                    seekToTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case CONTEXT_MENU_PAUSE_TRACK: {
                    // Pause and stop act only on the row the service is currently playing from
                    // this playlist; other rows are marked handled with no effect.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    handled = true;
                }
                break;

                case CONTEXT_MENU_STOP_TRACK: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    handled = true;
                }
                break;

                case CONTEXT_MENU_RESET_POSITION: {
                    if (audioService != null && playlist != null) {
                        boolean changed;

                        // The current track is rewound in the service and its cached progress
                        // zeroed; any other row only has its cached progress zeroed, which needs
                        // the cache service. The list is redrawn when either happened.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            // Rewind the current track.
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                }
                break;

                case CONTEXT_MENU_CACHE_DELETE: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            // Delete goes to the bound cache service, or by intent when unbound so
                            // the service is started for it.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCacheItem(track.uri);
                            } else {
                                Intent intent = new Intent(ACTION_DELETE_TRACK, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(KEY_FROM_URI, track.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                }
                break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the screen: inflates the music controls, wires the buttons, sets up the list and
     * restores saved state, then gets a playlist one of three ways. If the manager is already
     * busy, its current playlist is shown; an expandable playlist is loaded from the file;
     * otherwise it is built straight from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio250032_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (android.support.v7.widget.RecyclerView)findViewById(R.id.recycler);
        // Declares that adapter changes don't alter the RecyclerView's own size, which lets it
        // skip some layout work.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first creation of this object reads the default color.
        if (defaultColor == -1)
        {
            defaultColor = AppColors.getDefaultColor(this);
        }

        // True when the restored state had a fetch in progress or the info dialog open; it relaxes
        // the file age limit below.
        boolean retrievalStarted = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(SAVED_INSTANCE_LAST_BAD_7_HTML);

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(SAVED_INSTANCE_GETTING_TRACK_INFO);
            // Track info is being retrieved or shown.
            retrievalStarted = pendingTrackItem != null ? true : showingTrackInfo;

            // Track info
            trackInfoTitle = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_INSTANCE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(SAVED_INSTANCE_STATUS_TEXT);

            // Restores the status line only if one was saved.
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(SAVED_INSTANCE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_INSTANCE_NEED_REFRESH);
            // Restore state.
            playlistExpandable = savedInstanceState.getBoolean(SAVED_INSTANCE_EXPANDABLE);
        }

        refreshPending = false;

        // If the playlist is already being loaded/expanded by the service, expand UI to match.
        if (Audio250032_PlaylistManager.isLoadingOrExpanding(this))
        {
            // If this is a new instance, figure out if the playlist is expandable.
            if (savedInstanceState == null)
            {
                // A new instance works out expandability; a recreated one keeps the restored
                // value. needRefreshAction follows it, so the menu offers refresh only for
                // expandable lists.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio250032_track_types, R.array.Audio250032_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The list the manager already holds shows until its broadcast brings the new one.
            playlist = Audio250032_PlaylistManager.getCurrentPlaylist();
            if (playlist != null)
            {
                refreshPlaylistView();
            }

            // While an expansion is running, the spinner starts, or is flagged for when the menu
            // appears.
            if (Audio250032_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }
        else
        {
            // Otherwise, load and expand the playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio250032_track_types, R.array.Audio250032_track_files);

            if (playlistExpandable)
            {
                // Expandable lists always offer refresh, and their playlist arrives later through
                // the manager's broadcast rather than here.
                needRefreshAction = true;

                // Load the saved playlist file; while track info is retrieved or shown, any saved file is accepted.
                long maxAge = 0;

                // DAY_IN_MILLIS is 86,400,000 ms and is the limit sent in the usual case; with
                // track info retrieved or shown, 0 is sent instead.
                if (!showingTrackInfo && !retrievalStarted)
                {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }

                loadPlaylistFile(maxAge);
            }
            else
            {
                // The playlist is not expandable, so just load and start using it.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Non-expandable lists skip the manager entirely, so no broadcasts follow and the
                // list is shown at once.
                builder.name = PLAYLIST_PATH;

                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio250032_track_files, R.array.Audio250032_track_titles, R.array.Audio250032_track_descriptions, R.array.Audio250032_track_types);
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();

                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }


        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Colors are first derived from the theme; onToolbarSwatchReady may apply them again
        // later.
        applyThemeColor(-1);
    }

    /**
     * Creates the two managed dialogs. The progress dialog's cancel stops the running fetch and
     * removes the dialog so a new one is built next time. The info dialog's OK and cancel clear
     * showingTrackInfo, so it is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        // A cancel with no task in flight leaves the pending track and the dialog
                        // registration alone.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            case DIALOG_SHOW_TRACK_INFO: {

                // Inflated with no parent because the AlertDialog attaches it; onPrepareDialog
                // fills it each time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Builds the options menu. Share becomes an always-visible action with an icon when
     * shareAsAction is set, or is removed. Refresh is kept only when needRefreshAction is set, and
     * then a spinner asked for before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();

        // Inflate the menu from the resource.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show share as an action if configured to do so.
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Share prefers the service's now-playing text, unless it equals the no_track string, with a
     * remote track's uri added; without a service track it describes this playlist's current row;
     * with nothing it falls back to the app's display name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.share:
                String shareText = "";

                // Get name of current track, if there is a current track.
                if (audioService != null && audioService.hasTrack()) {
                    // This branch depends on hasTrack alone, not isPlayingThisPlaylist, so a track
                    // from another playlist is shared too.
                    String currentTrack = audioService.getNowPlayingText();

                    if (currentTrack != null && currentTrack.length() > 0) {
                        if (!currentTrack.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, currentTrack);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null){
                        if (audioItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText = shareText + " ";
                            }
                            shareText = shareText + audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                // Fall back to a generic message if there is no description.
                shareText = shareText.length() == 0 ? getString(R.string.listening_to, AppColors.getDisplayName(this, defaultColor)) : shareText;

                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // Scroll state is saved first so the list keeps its row when the expanded playlist
                // replaces it.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Shuffle choices leave handled false, so the base class also sees the item; no toast
            // is shown from the menu.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat choices apply only with a playlist; otherwise the item falls through to
                // the base class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // This entry always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    @Override
    protected void onPause() {
        super.onPause();


        // Scroll row, playback state and current index are saved every time the activity leaves
        // the foreground.
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Runs on every showDialog for an id, including when dialogs are shown again after recreation.
     * For the info dialog each section appears with its heading and divider only when its text is
     * non-empty, and the title falls back to track_has_no_title. For the progress dialog it starts
     * the fetch that matches the pending track's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_TRACK_INFO) {

            if (showingTrackInfo) {

                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }

                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }

                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }

                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }

                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Posted so it runs after layout, when the content is tall enough to
                            // scroll; trackInfoScrollY is 0 for a fresh dialog or the restored
                            // offset after recreation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }

                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }

                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            AudioItem track = pendingTrackItem;
            if (track != null)
            {
                // Live streams fetch stream metadata from their uri in HtmlTrackInfoTask, unless
                // the uri equals lastBadHtml, in which case the dialog opens at once without it.
                if (track.type.isLive())
                {
                    String htmlUrl = track.uri;

                    if (isNewBadHtml(htmlUrl))
                    {
                        pendingTrackItem = track;

                        // Fetch the stream's metadata.
                        TrackInfoResultListener callback = new TrackInfoResultListener(this, track);
                        HtmlTrackInfoTask task = new HtmlTrackInfoTask(callback);
                        trackInfoTask = task;

                        String[] params = new String[1];
                        params[0] = htmlUrl;
                        task.execute(params);
                    }
                    else
                    {
                        // This URL failed before; show the info without stream metadata.
                        showTrackInfo(track, ShoutcastMetadata.empty());
                    }
                }
                else
                {
                    // Read the metadata from the asset or the cached file.
                    boolean fileReturned = false;

                    pendingTrackItem = track;

                    TrackInfoLoadedCallback callback = new TrackInfoLoadedCallback(this, track);
                    // Asset tracks are opened from the app's assets and read by AssetInfoTask;
                    // other tracks are read by CacheTrackInfoTask by uri.
                    if (track.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;

                        try
                        {
                            String fileName = track.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;

                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            if ((audioFolder != null) && (!"".equals(audioFolder)))
                            {
                                audioFolder += "/";
                                fileName = audioFolder + fileName;
                            }
                            // openFd throws IOException when the asset can't be opened as a file
                            // descriptor, which leaves fileReturned false.
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(fileName);

                            AssetFileDescriptor[] params = new AssetFileDescriptor[1];
                            params[0] = fileDescriptor;
                            task.execute(params);

                            fileReturned = true;
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            // Fall through to display error.
                        }
                    }
                    else
                    {
                        // No open step can fail here, so success is set before the task starts.
                        fileReturned = true;

                        CacheTrackInfoTask task = new CacheTrackInfoTask(callback);
                        trackInfoTask = task;

                        String fromUri = track.uri;

                        String[] params = new String[1];
                        params[0] = fromUri;
                        task.execute(params);
                    }

                    // If the asset couldn't be opened, display the error.
                    if (!fileReturned)
                    {
                        // The failure path shows the info dialog through ShowTrackInfoRunnable
                        // instead of waiting for a task.
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (uiHandler != null)
                        {
                            uiHandler.post(new ShowTrackInfoRunnable(this, track));
                        }
                    }
                }
            }
            else
            {
                // Without a pending track, the unable-to-get-info runnable is posted instead.
                if (uiHandler != null)
                {
                    uiHandler.post(new UnableToGetTrackInfoRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the radio entries matching the saved shuffle and repeat modes each time the menu is
     * shown; an unlisted repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                int id;
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int request, String permissions[], int[] grantResults)
    {
        // setAsSound runs only on a grant, using the row stored by requestStoragePermission.
        switch (request) {
            case REQUEST_SET_RINGTONE:
                // grantResults is empty when the request was interrupted, and then nothing is set.
                // pendingPermissionTrack holds the row position stored by requestStoragePermission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(request, permissions, grantResults);
                break;
        }
        // Cleared after every result, granted or not, so a later return from the settings screen
        // can't replay the request.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }



    /**
     * For expandable lists only, the ad area is refreshed and the manager's last status chooses
     * the reload; statuses other than EXPANDED and SAVED leave the list unchanged.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        // Reload the playlist if it is expandable.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio250032_PlaylistManager.getStatus(this);
            // An expanded result is expanded again. A saved one is reloaded only if it is younger
            // than a day.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }

        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog and refresh state for recreation. The pending track is stored only when set, so
     * onCreate reads null otherwise; the scroll offset is taken from the dialog only while it
     * shows, and otherwise onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null)
        {
            savedInstanceState.putParcelable(SAVED_INSTANCE_GETTING_TRACK_INFO, pendingTrackItem);
        }

        savedInstanceState.putString(SAVED_INSTANCE_LAST_BAD_7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(SAVED_INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(SAVED_INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(SAVED_INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(SAVED_INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(SAVED_INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(SAVED_INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(SAVED_INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(SAVED_INSTANCE_START_PROGRESS, startProgressWhenReady);
        savedInstanceState.putBoolean(SAVED_INSTANCE_NEED_REFRESH, needRefreshAction);
        savedInstanceState.putBoolean(SAVED_INSTANCE_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(SAVED_INSTANCE_STATUS_TEXT, statusText);
    }

    /**
     * Reconnects what onStop released: reads the player mode, binds the player and cache services,
     * registers the three receivers, then refreshes the seek bar. On the first start there is no
     * service yet, so the bar stays disabled until onServiceConnected refreshes it.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);
        // Bind to Service
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed; the intent carries the start action
            // and player type 0.
            Intent intent = new Intent(ACTION_START_PLAYER, null, this, AudioService.class);
            intent.putExtra(KEY_PLAYER_TYPE, 0);

            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            // bindService returns true when the binding is under way, before onServiceConnected,
            // which keeps onStop's unbind paired with this call.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Registration is guarded by null so a repeated onStart never registers a second receiver.
        if (audioServiceReceiver == null)
        {
            // Set up an intent filter to receive broadcasts from the player service
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            // Create and register ringtone service callbacks.
            IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_RINGTONE_SET_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            // Create and register playlist manager callbacks.
            IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED_AUDIO250032);
            filter.addAction(ACTION_PLAYLIST_NOT_LOADED_AUDIO250032);
            filter.addAction(ACTION_PLAYLIST_SAVED_AUDIO250032);
            filter.addAction(ACTION_PLAYLIST_EXPANDED_AUDIO250032);
            filter.addAction(ACTION_PLAYLIST_ERROR_AUDIO250032);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistManagerReceiver, filter);
        }

        updateSeekBar();

    }

    /**
     * Releases what onStart took: saves the file for expandable lists when the manager is idle,
     * cancels the sync task, unbinds both services, unregisters the receivers, drops cached views
     * and stops the spinner. Broadcasts sent while stopped are missed, and onStart and
     * onServiceConnected refresh the screen instead.
     */
    @Override
    protected void onStop() {
        super.onStop();

            // Save the playlist unless the manager is already saving or expanding it.
            if (playlistExpandable && !Audio250032_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }

            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
                cacheSyncTask = null;
            }

            // Also unbinds a bind still waiting for its connection, since bindService was already
            // called.
            if (serviceBound || serviceBindRequested) {
                unbindService(playerConnection);
                serviceBound = false;
                serviceBindRequested = false;
            }

            if (cacheBound) {
                unbindService(cacheConnection);
                cacheBound = false;
            }

            if (audioServiceReceiver != null) {
                unregisterReceiver(audioServiceReceiver);
                audioServiceReceiver = null;
            }

            if (setRingtoneReceiver != null) {
                unregisterReceiver(setRingtoneReceiver);
                setRingtoneReceiver = null;
            }

            if (playlistManagerReceiver != null) {
                unregisterReceiver(playlistManagerReceiver);
                playlistManagerReceiver = null;
            }

            // These views are looked up again after the next start.
            trackTitleView = null;
            seekBar = null;

            hideRefreshAction();

    }

    /**
     * A swatch of -1 means no color is available and the controls keep their background; the icon
     * colors are recomputed either way from the given color, with -1 meaning derive from the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int normalColorResource)
    {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            // Set the background color of the music controls
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(normalColorResource);
    }
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Expands the refresh item's action view to show progress; before the menu exists it only sets
     * startProgressWhenReady so onCreateOptionsMenu can do it.
     */
    private void showRefreshAction() {

        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view and drops any deferred request.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the progress area from the service. The bar is enabled only when the service holds
     * this playlist; with a track it takes the duration as maximum, shows position and total as
     * text (-1 shows 0:00), loads the title when the cached view was dropped, and restarts the
     * once-a-second poll while playing. It also installs the drag listener and updates the
     * play/pause buttons.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // If already playing, make sure position updates are queued.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Only drags by the user seek; setProgress calls from the poll or
                        // broadcasts don't. The time text follows the drag even when the service
                        // holds another playlist, but no seek is sent then.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Save the current state of the list in case the activity is restarted or paused.
     */
    private void savePlaylistState()
    {
        // Stores the first fully visible row, or 0 when none is visible, as with an empty list,
        // along with the playlist's state name and current index; refreshPlaylistView reads the
        // row back.
        if (layoutManager != null)
        {
            int firstCompleteIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompleteIndex == RecyclerView.NO_POSITION)
            {
                firstCompleteIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                if (preferencesEditor != null)
                {
                    preferencesEditor.putInt(DEFAULT_ROW_INDEX_KEY, firstCompleteIndex);

                    if (playlist != null)
                    {
                        preferencesEditor.putString(DEFAULT_PLAYLIST_STATE_KEY, playlist.playbackState.name());
                        preferencesEditor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    preferencesEditor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whatever its playback state, so paused
     * and stopped count too.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }


    /**
     * Before API level M the write-settings grant isn't checked and the result is true; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * False only for a phone type of NONE, meaning no phone radio; true when TelephonyManager
     * isn't available.
     */
    private boolean isVoiceCapable() {

        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }



    // Cache sync task.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set before execute; the task reads the activity's playlist and both services directly
         * from its background thread.
         */
        Audio250032 activity;

        /**
         * Reconciles cache entries with the list. For each row in the cache it clears the saved
         * flag when caching is off or the file is gone, starts queued downloads when one-at-a-time
         * caching is on, and stops PLAYING or STREAMING marks on rows that aren't the service's
         * current track; the current track then gets STREAMING, PLAYING or PAUSED from the service
         * state. Without the player service only the saved-flag cleanup runs. The result says
         * whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            boolean invalidate = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheOnDemand = CacheSettings.isEnabled();
                boolean cacheOneAtATime = CacheSettings.isEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another playlist in the service, the comparison item is
                    // AudioItem.empty(), and the marking below also needs samePlaylist, so no row
                    // gets a playing, streaming or paused mark.
                    AudioItem currentPlaylistItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    // isCancelled is checked on each row, so onStop's cancel ends the loop early.
                    for (int i = 0; (i < itemCount) && (!isCancelled()); ++i) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String fromUri = listItem.uri;
                            boolean currentItem = listItem.isSameTrack(currentPlaylistItem);

                            if (activity.audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                                // Remove old files if necessary
                                if (cacheItem.saved) {
                                    if (!cacheOnDemand || !activity.isCachedOnDisk(fromUri)) {
                                        activity.audioCacheService.setSaved(fromUri, false);
                                        invalidate = true;
                                    }
                                }

                                CacheItem.CacheItemState state = cacheItem.state;
                                if (cacheOneAtATime && (state == CacheItem.CacheItemState.QUEUED)) {
                                    if (listItem.isCacheable() && !(listItem.type.isLive())) {
                                        activity.audioCacheService.startDownload(listItem.uri, false, false);
                                    }
                                } else {
                                    if ((state == CacheItem.CacheItemState.PLAYING) || (state == CacheItem.CacheItemState.STREAMING)) {
                                        if (!samePlaylist || !currentItem) {
                                            activity.audioCacheService.setStatus(fromUri, CacheItem.CacheItemState.STOPPED);
                                            invalidate = true;
                                        }
                                    }
                                }
                            }

                            if (samePlaylist && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheItemState.STREAMING);
                                        invalidate = true;
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheItemState.PLAYING);
                                        invalidate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheItemState.PAUSED);
                                    invalidate = true;
                                }
                            }
                        }
                    }

                } else {
                    // Look for old files to remove.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; (i < itemCount) && (!isCancelled()); ++i) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String fromUri = listItem.uri;

                            if (activity.audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                                // Remove old files if necessary
                                if (cacheItem.saved) {
                                    // Same test as in the branch above, written as a negated
                                    // conjunction.
                                    if (!(cacheOnDemand && activity.isCachedOnDisk(fromUri))) {
                                        activity.audioCacheService.setSaved(fromUri, false);
                                        invalidate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            // Boxed because the raw AsyncTask passes results as Object.
            return new Boolean(invalidate);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is redrawn only when rows changed and the task wasn't
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean invalidate = (Boolean) result;
            if (!isCancelled() && invalidate) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    // Receiver for broadcasts from the cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Receiver for processing broadcasts from service
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Updates the controls from player broadcasts, ignoring all of them unless the service
         * holds this playlist. State changes set the buttons, blink and progress and redraw the
         * rows; position changes move the bar; text changes and errors set the title line.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            {
                if (isPlayingThisPlaylist()) {

                    if (BROADCAST_STATE_CHANGED.equals(action)) {
                        String stateText = intent.getStringExtra(EXTRA_STATE);
                        intent.getIntExtra(KEY_PLAYER_TYPE, 0);

                        // valueOf needs the extra to hold the exact name of a PlaybackState
                        // constant; a missing or unknown name throws.
                        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                        switch (state) {
                            case Paused: {
                                updatePlayPauseButtons(false);
                                if (blinkTask != null)
                                blinkTask.start();
                                }
                                break;

                            case Playing: {

                                // updateSeekBar restarts the once-a-second poll for the new
                                // playback.
                                updateSeekBar();

                                updatePlayPauseButtons(true);
                                if (blinkTask != null && currentTimeView != null) {
                                    blinkTask.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                    }
                                }
                                break;

                            case Stopped:
                                if (seekBar == null) {
                                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                                }
                                if (seekBar != null) {
                                    seekBar.setProgress(0);
                                }

                                setCurrentTimeText("0:00");
                                updatePlayPauseButtons(false);
                                if (blinkTask != null && currentTimeView != null) {
                                    blinkTask.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }

                                // The title is cleared on stop unless it shows the no_track text,
                                // which stays.
                                if (statusText != null) {
                                    if (!statusText.equals(getString(R.string.no_track))) {
                                        setTrackTitleText("");
                                    }
                                }
                                break;

                            case Preparing:
                                if (audioService != null) {
                                    setTrackTitleText(audioService.getNowPlayingText());
                                }

                                // Preparing already counts as playing for the buttons, so pause
                                // shows while the track loads.
                                updatePlayPauseButtons(true);
                                if (blinkTask != null && currentTimeView != null) {
                                    blinkTask.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }

                                if (seekBar != null) {
                                    seekBar.setProgress(0);
                                }

                                setCurrentTimeText("0:00");
                                break;
                            default:
                            break;
                        }

                        // Rows are redrawn after every state change so their state marks follow
                        // the service.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                        // Only an already cached seek bar takes the position, and the time text is
                        // skipped too when it is null.
                        if (seekBar != null) {
                            int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                        // Empty text becomes no_track. While the service is stopped, a real title
                        // becomes "" unless the line already shows no_track, in which case the
                        // incoming title is kept.
                        String newText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                        if ((newText == null) || (newText.length() == 0)) {
                            newText = getString(R.string.no_track);
                        } else if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null) {
                                    if (!statusText.equals(getString(R.string.no_track))) {
                                        newText = "";
                                    }
                                }
                            }
                        }

                        setTrackTitleText(newText);
                    } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
                    } else if (BROADCAST_ERROR.equals(action)) {
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null) {
                            setTrackTitleText(errorMessage);
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!ACTION_RINGTONE_SET.equals(action)) {
                ACTION_RINGTONE_SET_ERROR.equals(action);
            }
        }
    }




    // Receiver for processing broadcasts from playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Applies the manager's results. Loaded and expanded both install the manager's current
         * playlist with the saved modes, sync it into the service, redraw and update the
         * indicators; loaded also saves it back and refreshes progress and blink, while expanded
         * stops the spinner. Not loaded starts an expansion, and an expansion error stops the
         * spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();


            if (ACTION_PLAYLIST_LOADED_AUDIO250032.equals(action)) {
                // The playlist has been loaded from the file. Use it.
                boolean isCurrent = false;
                // Checked against the old list before playlist is replaced: a service holding no
                // playlist, or this one, is handed the new list below.
                if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))))
                {
                    isCurrent = true;
                }


                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist newPlaylist = Audio250032_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The saved modes override whatever the loaded list carries.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistToService(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Written back through the manager right after loading.
                    savePlaylist();


                    // Hand the new playlist to the service if it was playing this one.
                    if (isCurrent)
                    {
                        // audioService is non-null whenever isCurrent is true, by the test above.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTask != null) {
                                    blinkTask.start();
                                }
                            }
                        }
                    }
                }

            } else if (ACTION_PLAYLIST_NOT_LOADED_AUDIO250032.equals(action)) {
                // Just expand the playlist
                expandPlaylist();
            }
            else if (ACTION_PLAYLIST_EXPANDED_AUDIO250032.equals(action)) {
                // The playlist has been expanded. Use it.
                boolean isCurrent = false;
                if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))))
                {
                    isCurrent = true;
                }


                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist newPlaylist = Audio250032_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // No save here, because the expand intent asked the manager to save
                    // afterwards.
                    syncPlaylistToService(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Hand the new playlist to the service if it was playing this one.
                    if (isCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even if the manager had no playlist to hand over.
                hideRefreshAction();
            }
            else if (ACTION_PLAYLIST_SAVED_AUDIO250032.equals(action)) {
                // Nothing to do once the playlist is saved.
            }
            else if (ACTION_PLAYLIST_ERROR_AUDIO250032.equals(action)) {
                String status = intent.getStringExtra(EXTRA_STATUS);
                if (status != null) {

                    // Any status other than ERROR_EXPANDING is ignored; valueOf throws on an
                    // unknown name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

}
