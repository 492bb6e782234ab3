/*
 * Shows a list of audio tracks, drives playback through a bound AudioService by sending it action
 * intents, and mirrors the service's broadcasts on a seek bar, time labels, title text and
 * play/pause buttons. The playlist is either built straight from string-array resources or, when
 * expandable, loaded, expanded and saved by Audio250035_PlaylistManager, whose broadcasts replace
 * the list here and in the service. A second bound service, AudioCacheService, takes download and
 * delete requests, and CacheStatusTask brings its cache state in line with the playlist each time
 * it connects. Long-pressing a row offers track info dialogs, sharing, downloads and setting the
 * track as a system sound behind a settings-write and storage permission flow. onStart binds both
 * services and registers three receivers, and onStop undoes all of it, so every service and
 * broadcast update happens only while the screen is started.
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
 * Acts as the click listener for the transport buttons, the row-tap listener and the row
 * context-menu builder for the PlaylistAdapter it creates, so all three callbacks reach the shared
 * playlist and audioService fields below.
 */
public class Audio250035 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so every instance of this screen shares one helper; it only answers
     * isParentReachable here.
     */
    private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

    private static boolean defaultEnabled = true;

    /**
     * Holds -1 until onCreate replaces it with the app default colour; its only other use here is
     * naming the app in the fallback share text via AppColors.getDisplayName.
     */
    int accentColor = -1;

    /**
     * Started when the cache service connects and cancelled and cleared in onStop, so at most one
     * reconcile pass is tracked at a time.
     */
    private Audio250035.CacheStatusTask cacheStatusTask;

    /**
     * Lowercases the fixed word and appends a suffix, which yields "audio_event"; the event-point
     * calls below ignore the returned value.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static helper with the fixed key "material" to decide if the
        // parent screen can be navigated to.
        return helper.isReachable(this, "material");
    }

    /**
     * Group number (1 ringtone, 2 notification, 3 alarm) of a set-as-sound request waiting on a
     * permission answer; -1 means nothing is waiting.
     */
    private int pendingRequestCode = -1;

    /**
     * Playlist position that goes with pendingRequestCode; both are set together and reset
     * together to -1 once the request is served, refused or cancelled.
     */
    private int pendingTrackIndex = -1;

    /**
     * Kept apart from the permission request codes 1 to 3 so onActivityResult can tell the
     * write-settings screen returning from anything else.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio250035_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Each of these three receivers is created and registered in onStart and unregistered and set
     * to null in onStop, so a null field means it is not registered.
     */
    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True when the track resources need expansion by the playlist manager; restored from saved
     * state so a rotation keeps the choice made on first launch.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next point where both the playlist and the bound service exist starts track 0
     * and clears the flag.
     */
    private boolean refreshPending;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    /**
     * Rotation of the default display as it was during onCreate; stays -1 if no display was
     * returned.
     */
    private int displayRotation = -1;

    /**
     * Set when the framework asks to retain a non-config instance and cleared on every pause.
     */
    private boolean configRetained;

    /**
     * The list shown in the RecyclerView; after the audio service connects it can be replaced by
     * the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private Toast toast = null;

    private AudioCacheService cacheService;

    private AudioCacheStore cacheConnector;

    /**
     * Starts as a translucent white (alpha 0xDF) until applyThemeColor derives the toolbar text
     * colour; used for the transport buttons, times, title and active shuffle or repeat icons.
     */
    private int primaryColor = 0xDFFFFFFF;

    /**
     * Dimmer companion of primaryColor used for the shuffle and repeat icons while their mode is
     * off.
     */
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it once refreshMenuItem is found.
     */
    private boolean progressPending;

    /**
     * Decides whether the options menu keeps its refresh item; only expandable playlists set it.
     */
    private boolean needRefreshAction;

    /**
     * True between onServiceConnected and either a disconnect or onStop.
     */
    private boolean serviceBound;

    /**
     * Marks a bind already issued but not yet connected, so onStart does not bind twice while
     * waiting.
     */
    private boolean serviceBindRequested = false;

    /**
     * Holds the bindService return value and is cleared on disconnect or onStop.
     */
    private boolean cacheBound;

    /**
     * These four flags gate the matching context-menu entries both when the menu is built and when
     * an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    private boolean shareActionVisible = true;

    /**
     * Visibility the blink runnable applies on its next tick; it flips after each tick.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it touch views on that
     * thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Set from the binder in onServiceConnected; null before the first connection and after
     * onDestroy, and almost every playback path checks it first.
     */
    private AudioService audioService;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private TextView titleView;

    /**
     * Last text passed to setTrackTitle; saved in the instance state and reapplied in onCreate so
     * the title survives rotation.
     */
    private String statusText;


    /**
     * True while the track info dialog is open; saved so a restored activity knows to refill that
     * dialog.
     */
    boolean showingTrackInfo;

    /**
     * The trackInfo strings below are the texts the info dialog shows, filled by showTrackInfo and
     * saved and restored across rotation.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * The running fetch behind the progress dialog; cancelled when that dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Volatile so a write made on another thread is seen here; a live stream whose URL equals it
     * skips the HTML fetch and shows empty metadata.
     */
    volatile String lastBadHtml;

    /**
     * Item whose info is being fetched; its presence in saved state tells onCreate a fetch was
     * under way, which makes the playlist reload with a max age of 0.
     */
    AudioItem trackInfoItem;

    /**
     * Vertical scroll of the info dialog's scroll view, read in onSaveInstanceState and reapplied
     * after the description is set.
     */
    int trackInfoScrollY;

    /**
     * Root view of the info dialog, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;

    /**
     * Refresh item of the current options menu, or null when the menu drops it; the spinner
     * helpers expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Last non -1 swatch colour, painted on the media controls panel.
     */
    private int toolbarColor;


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio250035_activity_title);
        // Initialize MediaControls View
        final ViewStub mediaControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (mediaControlsStub != null) {

            // Inflating the stub with NO_ID as the inflated id keeps whatever id the layout itself
            // gives the controls panel, which onToolbarSwatchReady later looks up.
            mediaControlsStub.setLayoutResource(R.layout.music_controls);

            mediaControlsStub.setInflatedId(View.NO_ID);

            final View mediaControlsPanel = mediaControlsStub.inflate();

            // Hides the stub when inflation returns no panel.
            if (mediaControlsPanel == null) {
                mediaControlsStub.setVisibility(View.GONE);
            }

        }

        // The buttons are looked up lazily and reused; updatePlayPauseButtons does the same
        // lookup, so whichever runs first caches them.
        if (playButton == null) {
            playButton =  (ImageButton) findViewById(R.id.play); // Main Play Button
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton =  (ImageButton) findViewById(R.id.pause); // Main Pause Button
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton =  (ImageButton) findViewById(R.id.prev); // Main Prev Button

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next); // Main Next Button

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle); // Main Shuffle Button

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton =  (ImageButton) findViewById(R.id.indicator_repeat); // Main Repeat Button

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Initialize List View

        recyclerView =  (RecyclerView) findViewById(R.id.recycler);

        // Row changes never resize the list, which lets RecyclerView skip relayout of its own
        // bounds.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppColors.getDefaultColor(this); // Accent Color
        }

        // handle restore

        boolean expandOnFinished = false;

        // Keys read here must match those written in onSaveInstanceState; a missing key gives
        // false, null or 0.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"); // Get or Set ShowingTrackInfo

            // The key keeps its exact spelling because onSaveInstanceState writes the same string.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"); // Get or Set GettingTrackInfo

            // A restored in-flight item counts like an open dialog when choosing the load age
            // below.
            expandOnFinished = trackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle"); // Get or Set TrackInfoTitle

            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum"); // Get or Set TrackInfoAlbum

            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist"); // Get or Set TrackInfoArtist

            trackInfoYear = savedInstanceState.getString("TrackInfoYear"); // Get or Set TrackInfoYear

            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast"); // Get or Set TrackInfoShoutcast

            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription"); // Get or SetTrackInfoDescription

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0); // Get or Set TrackInfoScrollY

            statusText = savedInstanceState.getString("StatusText"); // Get or Set StatusText

            // Pushes the restored title to the view; setTrackTitle also stores it back into
            // statusText.
            if (statusText != null) {

                setTrackTitle(statusText);

            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady"); // Get or Set Start Progress When Action Ready

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction"); // Get Or Set Need Refresh Action

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable"); // Get Or Set Playlist Is Expandable

        }

        // Cleared on every create so a stale request cannot start track 0.
        refreshPending = false;

        // When the manager is already loading or expanding, no new load is started; the list it
        // already holds is shown and its broadcast supplies the result.
        if (Audio250035_PlaylistManager.isLoadingOrExpanding(this)) {

            // Only a fresh launch computes expandability here; a restored activity keeps the saved
            // value.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio250035_track_types,
                        R.array.Audio250035_track_files);

                needRefreshAction = playlistExpandable;

            }

            // The list the manager already holds shows until its broadcast brings the new one.
            playlist = Audio250035_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                setupRecyclerAdapter();
            }

            // Expanding takes longer than loading, so only that case shows the refresh spinner.
            if (Audio250035_PlaylistManager.isExpanding(this)) {

                startRefreshSpinner();

            }

        } else {

            // With the manager idle, expandable lists go through it and others are built on the
            // spot.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio250035_track_types,
                    R.array.Audio250035_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;

                // Max age is 0 when the info dialog is open or a fetch was pending, else 24 * 60 *
                // 60 * 1000 = 86,400,000 ms, one day.
                loadPlaylistWithMaxAge((showingTrackInfo || expandOnFinished) ? 0 : 24 * 60 * 60 * 1000);

            } else {

                // A non-expandable list is built directly from the four parallel resource arrays
                // and shown at once, with the stored shuffle and repeat modes.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

                playlistBuilder.name = "Audio250035/playlist_731007_245788_250035";

                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.addTracks(this,
                        R.array.Audio250035_track_files,
                        R.array.Audio250035_track_titles,
                        R.array.Audio250035_track_descriptions,
                        R.array.Audio250035_track_types);

                tracksBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;

                tracksBuilder.shuffleMode = getShuffleMode();

                tracksBuilder.repeatMode = getRepeatMode();

                tracksBuilder.activityClassName = getClass().getName();

                playlist = tracksBuilder.build();

                setupRecyclerAdapter();

            }
        }

        // Set volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize Ad Layout
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get current rotation setting
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // Rotation is only recorded when a display is available, so displayRotation can stay -1.
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {

            displayRotation = display.getRotation();

        }

        // Passing -1 asks applyThemeColor to derive the colours from the toolbar theme instead of
        // a swatch.
        applyThemeColor(-1); // Apply Theme Color

    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the row
     * saved under "listIndex" by savePlaybackState, defaulting to row 0.
     */
    private void setupRecyclerAdapter()
    {

        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null) {

                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio250035); // Playlist Adapter

                recyclerView.setAdapter(adapter);

            } else {

                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter!= null) {

                    adapter.setPlaylist(playlist);

                }

            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE); // Shared Configuration

            if (prefs != null) {

                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {

                    layoutManager.scrollToPosition(listIndex);

                }

            }

            // A pending refresh starts track 0 when the service is stopped, or when it is paused
            // on some other playlist; a service that is playing, or paused on this list, is left
            // alone.
            if (refreshPending) {

                if (playlist != null && audioService != null) {

                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped()) {

                        playTrack(0);

                    } else if (audioService.isPaused()) {

                        if (!isCurrentPlaylist) {

                            playTrack(0);

                        }

                    }

                    // The flag is cleared only once both the playlist and the service exist, so
                    // onServiceConnected can still act on it if the service connects later.
                    refreshPending = false;

                }

            }

        }

    }

    /**
     * Id 2 is the track info dialog and id 3 the indeterminate progress dialog shown while info is
     * fetched; any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {

        Dialog dialog = null;

        switch (id) {

            case 2:

                LayoutInflater inflater = LayoutInflater.from(this);

                // Inflated without a parent because the alert dialog hosts it; kept in a field so
                // later calls can fill and read it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null); // Track Info Layout

                // Build alert dialog

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Clearing the flag on OK or cancel stops a later restore from
                                // reopening the dialog.
                                showingTrackInfo = false;

                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {

                                showingTrackInfo = false;

                            }
                        })
                        .create();

                break;

            case 3:

                ProgressDialog progressDiag = new ProgressDialog(this);

                dialog = progressDiag;

                progressDiag.setMessage(getString(R.string.getting_track_info));

                progressDiag.setIndeterminate(true);

                progressDiag.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Cancelling with interrupt stops the fetch, and clearing the item keeps a
                        // saved state from restarting it; removeDialog drops the managed dialog so
                        // the next showDialog(3) builds a fresh one.
                        if (trackInfoTask != null) {

                            trackInfoTask.cancel(true);

                            trackInfoTask = null;

                            trackInfoItem = null;

                            removeDialog(3);

                        }

                    }

                });

                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Play, pause and stop send intents to the service; prev and next use the service only when it
     * holds this list and otherwise just move the local selection; shuffle toggles and repeat
     * cycles.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            switch (viewId) {
                case R.id.play:
                    // Hands this list to the service, resets its start position to 0 and asks it
                    // to play the current index, or 0 when there is no list; player type 0 is sent
                    // as the player type extra.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass()); // Play Intent
                        intent.putExtra("com.renrorel.nissasabyan.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.renrorel.nissasabyan.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass()); // Pause Intent
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass()); // Stop Intent
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // When the service holds this list, the rewind action moves it back; otherwise
                    // the selection moves locally and the adapter redraws to show it.
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass()); // Previous Intent
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass()); // Next Intent
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on)); // Shuffle is ON.
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off)); // Shuffle is OFF.
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                    // toast naming the new mode.
                    switch (repeatMode) {
                        case OFF:
                        {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); // Repeating Current Song.
                            break;
                        }

                        case ONE_TRACK:
                        {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); // Repeating All Songs.
                            break;
                        }

                        case ALL_TRACKS:
                        {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); // Repeat is OFF.
                            break;
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
        // Each entry's group id names the action and its item id carries the row position, which
        // onContextItemSelected decodes; for example Share on row 5 is group 4, item 5.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info); // Track Info
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title); // Audio
            }

            // The ringtone entry needs both its flag and a telephony-capable device.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone); // Set as Ringtone
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound); // Set as Notification Sound
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound); // Set as Alarm Sound
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share); // Share
            }
       }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        // Only the write-settings screen's return is handled; if permission was granted and a
        // request is pending it moves on to the storage permission step, otherwise the pending
        // request is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {

            if (canWriteSettings()) {

                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {

                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);

                }
            } else {

                pendingRequestCode = -1;

                pendingTrackIndex = -1;

            }

        }

        // The superclass always sees the result, including codes handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position comes from the item id that onCreateItemContextMenu assigned; -1 is
        // passed straight to the superclass.
        final int position = item.getItemId();

        boolean handled = false;

        if (position != -1) {
            // handle context menu item.
            int groupId = item.getGroupId();

            switch (groupId) {
                case 1:
                    // Set as Ringtone
                    if (ringtoneMenuEnabled) {
                        // Setting a sound takes two permissions: write-settings first, through the
                        // system screen, then storage inside setRingtoneWithPermission.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    // Set as Notification Sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    // Set as Alarm Sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }

                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlaying = formatNowPlaying(audioItem);
                                // A track with neither title nor uri gives an empty text, which is
                                // replaced by a line naming the app.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            AppColors.getDisplayName(this, accentColor)); // Listening To
                                }
                                intent = new Intent(Intent.ACTION_SEND); // Send
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6: // Track Info
                    if (playlist != null) {
                        AudioItem trackInfoItem = playlist.getItem(position);
                        if (trackInfoItem != null) {
                            trackInfoItem.type.isLive();
                            // Stores the item in the field so onPrepareDialog(3) knows what to
                            // fetch once showDialog(3) runs.
                            Audio250035.this.trackInfoItem = trackInfoItem;
                            showDialog(3);
                        }
                    }
                break;

                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Downloads are only started for cacheable, non-live items; the bound
                            // service is called directly, and with no connection an intent to the
                            // cache service carries the uri and the autoplay flag.
                            if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.example.audioplayer.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.example.audioplayer.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case 12: // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.example.audioplayer.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.example.audioplayer.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 13: // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14: // Play
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15: // Play
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                break;

                case 16: // Pause
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause, stop and stop-and-forget act on the service only when the service
                        // holds this list and the row is its current track.
                        if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass()); // Pause
                            startService(intent);
                        }
                    }
                    break;

                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass()); // Stop
                            startService(intent);
                        }
                    }
                    break;

                case 18: // Stop and Forget Position
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // The current track is also rewound in the service; for any other row only
                        // the cached progress is reset, and the adapter redraws only when
                        // something changed.
                        if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            changed = true;
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(position), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletion goes to the bound service when connected, otherwise through
                            // a DELETE intent.
                            if (cacheService != null) {
                                cacheService.deleteCacheItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.example.audioplayer.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.audioplayer.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                break;

                // Unknown groups return the superclass answer directly, skipping the handled flag
                // below.
                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;

        } else {

            handled =  super.onContextItemSelected(item);

        }

        return handled;

    }

    /**
     * Inflates the options menu, pins or removes the share item, and keeps the refresh item only
     * for expandable lists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu); // Audio List Options Menu

        if (shareActionVisible) {
            MenuItem share = menu.findItem(R.id.share); // Share
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share); // Remove Share Menu
        }

        // If a spinner was requested before this menu existed, it is started now that the refresh
        // item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh); // Refresh
            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh); // Remove Refresh
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any track info fetch and drops the service reference, so callbacks arriving
     * afterwards see a null service.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null) {

            trackInfoTask.cancel(true);

            trackInfoTask = null;

        }

        trackInfoItem = null;

        audioService = null;

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll row and playlist state on every pause so setupRecyclerAdapter can
        // restore the row next time.
        savePlaybackState();
        configRetained = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return to an expandable list, the manager's status decides: EXPANDED expands again,
        // SAVED reloads with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Audio250035_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {

                loadPlaylistWithMaxAge(24 * 60 * 60 * 1000);

            }

        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that the activity is being kept for a configuration change; onPause clears it
        // again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item is written only when a fetch is pending, since onCreate treats its presence as
        // that signal.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is shown; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview); // Scroll View
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        boolean handled = false;

        // Share, stop and refresh are handled here; the shuffle items report not handled so the
        // superclass also sees them, and the repeat items count as handled only when a playlist
        // exists.
        switch (item.getItemId()) {

            case R.id.share: {

                String msg = "";
                // With a track in the service, the text is "listening to" the now-playing text
                // (skipped when it is the no-track string) plus the uri for remote items;
                // otherwise it comes from formatNowPlaying on the current list item.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title); // Listening to
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        boolean isUrl = audioItem.isRemote();
                        if (isUrl) {
                            if (msg.length() > 0) {
                                msg += " ";
                            }
                            msg += audioItem.uri;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        msg = formatNowPlaying(playlist.getCurrentItem());
                    }
                }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppColors.getDisplayName(this, accentColor)); // Listening To
                }

                Intent intent = new Intent(Intent.ACTION_SEND); // Send
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);

                handled = true;

                break;

            }

            case R.id.stop: {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass()); // Stop
                    startService(intent);
                }

                handled = true;

                break;

            }

            case R.id.refresh: {

                // Saves the scroll row before asking the manager to rebuild the list.
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;

                break;

            }

            case R.id.shuffle_mode_on: {

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                handled = false;

                break;

            }

            case R.id.shuffle_mode_off: {

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                handled = false;

                break;

            }

            case R.id.repeat_mode_off: {

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;

                }

                break;

            }

            case R.id.repeat_mode_single: {

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;

                }

                break;

            }

            case R.id.repeat_mode_all: {

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;

                }

                break;

            }

            case R.id.goto_current_track: {

                // Shows the no-current-track toast and does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;

                break;

            }


            default:
                handled = false;
        }

        if (!handled) {

            handled = super.onOptionsItemSelected(item);

        }

        return handled;

    }

    /**
     * Fills the info dialog (id 2) from the trackInfo fields, or starts the fetch behind the
     * progress dialog (id 3) for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id) {

            case 2:
                // Preparing the dialog when it is not meant to be showing, or before its view
                // exists, leaves it unchanged.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text); // Title Text
                if (titleText != null) {
                    // An empty or null title shows the no-title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading); // Artist Heading
                final View artistLine = trackInfoView.findViewById(R.id.artist_line); // Artist Line
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text); // Artist Text
                // Each of artist, album, year, shoutcast and description shows its heading,
                // divider line and text only when its string is non-empty, and hides all three
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading); // Album Heading
                final View albumLine = trackInfoView.findViewById(R.id.album_line); // Album Line
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text); // Album Text
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading); // Year Heading
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text); // Year Text
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading); // Shoutcast Heading
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line); // Shoutcast Line
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text); // Shoutcast Text
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading); // Description Heading
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line); // Description Line
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text); // Description Text
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description is laid
                            // out; scrolling now would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:

                // Live streams get HTML metadata unless their URL is the recorded bad one; assets
                // are read through an asset file descriptor; anything else is looked up through
                // the cache by uri.
                final AudioItem audioItem = trackInfoItem;

                if (audioItem != null) {
                    boolean isLiveStream = audioItem.type.isLive();

                    if (isLiveStream) {

                        if (isNewTrackInfo(audioItem.uri)) {

                            Audio250035.this.trackInfoItem = audioItem;

                            HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(new Audio250035_TrackInfoResultListener(Audio250035.this, audioItem));

                            Audio250035.this.trackInfoTask = htmlTask;

                            htmlTask.execute(new String[]{audioItem.uri});

                        } else {

                            // A URL equal to lastBadHtml skips the network and shows the info with
                            // empty metadata at once.
                            showTrackInfo(audioItem, ShoutcastMetadata.empty());

                        }

                    } else {

                        Audio250035.this.trackInfoItem = audioItem;

                        TrackInfoCallback callback = new Audio250035_TrackInfoLoadedCallback(Audio250035.this, audioItem);

                        boolean isAsset = audioItem.isAsset();

                        if (isAsset) {

                            AssetInfoTask assetTask = new AssetInfoTask(callback);

                            Audio250035.this.trackInfoTask = assetTask;

                            try {

                                String assetPath = audioItem.uri;

                                // A non-empty playlist folder is prefixed to the asset path; for
                                // example folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                                String assetFolder = playlist != null ? playlist.folder : null;

                                if (assetFolder != null && ! "".equals(assetFolder)) {

                                    assetPath = assetFolder + "/" + assetPath;

                                }

                                AssetFileDescriptor afd = getAssets().openFd(assetPath);

                                assetTask.execute(new AssetFileDescriptor[]{afd});

                            } catch (IOException e) {

                                // If the asset cannot be opened, the fetch state is cleared and
                                // the basic info is shown through a posted runnable instead.
                                e.printStackTrace();

                                Audio250035.this.trackInfoTask = null;

                                Audio250035.this.trackInfoItem = null;

                                if (uiHandler != null) {

                                    uiHandler.post(new Audio250035_ShowTrackInfoRunnable(Audio250035.this, audioItem));

                                }

                            }

                        } else {

                            CacheTrackInfoTask cacheTask = new CacheTrackInfoTask(callback);

                            Audio250035.this.trackInfoTask = cacheTask;

                            cacheTask.execute(new String[]{audioItem.uri});

                        }

                    }

                } else {

                    // With no item to fetch (for example, after a cancel), the progress dialog is
                    // removed at once and the failure is reported.
                    if (uiHandler != null) {

                        uiHandler.post(new Audio250035_UnableToGetTrackInfoRunnable(Audio250035.this));

                    }

                }

                break;

        }

    }

    /**
     * Checks the radio item matching the stored shuffle mode and the one matching the stored
     * repeat mode before the superclass prepares the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean result = true;

        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {

            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu(); // Shuffle Menu

            if (shuffleMenu != null) {

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                MenuItem checkItem = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on); // Shuffle Off or Shuffle ON

                if (checkItem != null) {

                    checkItem.setChecked(true);

                }

            }

        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {

            SubMenu repeatMenu = repeatMenuItem.getSubMenu(); // Repeat Menu

            if (repeatMenu != null) {

                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Starts at the OFF item so an unlisted mode still checks something.
                int repeatId = R.id.repeat_mode_off;

                switch (repeatMode) {

                    case OFF: {

                        repeatId = R.id.repeat_mode_off; // Repeat OFF

                        break;

                    }

                    case ONE_TRACK: {

                        repeatId = R.id.repeat_mode_single; // Repeat Single

                        break;

                    }

                    case ALL_TRACKS: {

                        repeatId = R.id.repeat_mode_all; // Repeat All

                        break;

                    }

                }

                MenuItem checkItem = repeatMenu.findItem(repeatId);

                if (checkItem != null) {

                    checkItem.setChecked(true);

                }

            }

        }

        result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone, notification and alarm and match the codes
     * setRingtoneWithPermission requests with; a denied or empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted,
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted,
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted,
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after every result, including codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;

    }

    @Override
    protected void onStart()
    {
        // Binds the audio and cache services, registers the three receivers, then refreshes the
        // seek bar from whatever the service already holds.
        super.onStart();

        playerType = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound) {
            // The START intent used for binding carries player type 0; serviceBindRequested blocks
            // a second bind while the first is still connecting.
            if (! serviceBindRequested) {
                serviceBindRequested = true;
                Intent intent = new Intent("com.renrorel.nissasabyan.audio.action.START", null, this, AudioService.class); // Start Action
                intent.putExtra("com.renrorel.nissasabyan.extra.PLAYER_TYPE", 0);
                this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheBound) {
            // cacheBound takes the bindService result, so a failed bind is retried on the next
            // start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the receiver

        if (audioReceiver == null) {

            // All receivers add CATEGORY_DEFAULT to their filters; the audio receiver takes state,
            // now-playing text, position, track and error broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.renrorel.nissasabyan.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.renrorel.nissasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED");

            intentFilter.addAction("com.renrorel.nissasabyan.broadcast.POSITION_CHANGED");

            intentFilter.addAction("com.renrorel.nissasabyan.broadcast.TRACK_CHANGED");

            intentFilter.addAction("com.renrorel.nissasabyan.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {

                registerReceiver(audioReceiver, intentFilter);

            }

        }

        // Listens for the set-ringtone service reporting success or error.
        if (ringtoneReceiver == null) {

            // Create a Broadcast Receiver
            IntentFilter intentFilter = new IntentFilter("com.renrorel.nissasabyan.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.renrorel.nissasabyan.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();


            if (ringtoneReceiver != null) {

                registerReceiver(ringtoneReceiver, intentFilter);

            }

        }

        if (playlistReceiver == null) {

            // Takes the playlist manager's loaded, not-loaded, saved, expanded and error
            // broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.renrorel.nissasabyan.Audio250035.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.renrorel.nissasabyan.Audio250035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            intentFilter.addAction("com.renrorel.nissasabyan.Audio250035.PlaylistManager.broadcast.PLAYLIST_SAVED");

            intentFilter.addAction("com.renrorel.nissasabyan.Audio250035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            intentFilter.addAction("com.renrorel.nissasabyan.Audio250035.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {

                registerReceiver(playlistReceiver, intentFilter);

            }

        }

        updateSeekBar();

    }

    @Override
    protected void onStop()
    {
        // Saves an expandable list unless the manager is already saving or expanding, stops the
        // cache reconcile, unbinds both services and unregisters the receivers.
        super.onStop();

        if (playlistExpandable) {

            if (!Audio250035_PlaylistManager.isSavingOrExpanding(this)) {

                savePlaylist();

            }

        }

        if (cacheStatusTask != null) {

            cacheStatusTask.cancel(true);

            cacheStatusTask = null;

        }

        // Unbinds when bound or asked to bind, and resets the request flag so onStart binds again.
        if (serviceBound || serviceBindRequested) {

            unbindService(serviceConnection);

            serviceBound = false;

            serviceBindRequested = false;

        }

        if (cacheBound) {

            unbindService(cacheServiceConnection);

            cacheBound = false;

        }

        if (audioReceiver != null) {

            unregisterReceiver(audioReceiver);

            audioReceiver = null;

        }

        if (ringtoneReceiver != null) {

            unregisterReceiver(ringtoneReceiver);

            ringtoneReceiver = null;

        }

        if (playlistReceiver != null) {

            unregisterReceiver(playlistReceiver);

            playlistReceiver = null;

        }

        // clear all document references
        titleView = null;
        // Title and seek bar are looked up again on next use.
        seekBar = null;

        // Collapses the spinner and clears any spinner request still pending.
        stopRefreshSpinner();
    }

    /**
     * Builds the share text. For example, title "Song", artist "A" and year "2001" give "Song (A,
     * 2001)", with the uri added for url items. A non-empty text is wrapped in the listening_to
     * string.
     */
    private String formatNowPlaying(AudioItem audioItem)
    {
        String msg = "";

        if (audioItem != null) {
            msg = audioItem.title;
            if (msg != null && msg.length() > 0) {
                final String artist = audioItem.artist,
                        album = audioItem.album,
                        year =  audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0, hasAlbum = album != null && album.length() > 0, hasYear = year != null
                        && year.length() > 0;
                // Present parts join with ", " inside one pair of brackets; for example title
                // "Song" with only album "B" gives "Song (B)", and a title with no other parts
                // gets no brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    msg += " (";
                    if (hasArtist) {
                        msg += artist;
                        if (hasAlbum) {
                            msg += ", " + album;
                        }
                        if (hasYear) {
                            msg += ", " + year;
                        }
                    } else if (hasAlbum) {
                        msg += album;
                        if (hasYear) {
                            msg += ", " + year;
                        }
                    } else if (hasYear) {
                        msg += year;
                    }
                    msg += ")";
                }
                if (audioItem.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += audioItem.uri;
                }
            } else {
                // With no title the uri alone is used, or an empty text when the uri is also
                // empty.
                msg = audioItem.uri;
                if (msg != null && msg.length() > 0) {
                    msg = audioItem.uri;
                } else {
                    msg = "";
                }
            }
        }

        // An empty result stays empty so callers can substitute their own fallback text.
        msg = msg.length() > 0 ? getString(R.string.listening_to, msg) : msg;

        return msg;
    }

    /**
     * Each tick makes the current time visible or invisible from blinkOn and then flips it, so
     * paused time alternates on and off; ticks are skipped while the time view is not yet looked
     * up.
     */
    private final BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Before API 23 (M) there is no runtime check for writing system settings, so the answer is
     * true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (!Settings.System.canWrite(this)) {
                result = false;
            }
        }

        return result;
    }

    /**
     * A swatch of -1 means none was found, leaving the panel background unchanged; the theme
     * colour is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {

        if (swatchColor != -1) {

            toolbarColor = swatchColor;

            LinearLayout musicControlsPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsPanel != null) {
                musicControlsPanel.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(themeColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the set-ringtone service's success and error actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (!"com.renrorel.nissasabyan.SetRingtoneService.RINGTONE_SET".equals(action)) {

                "com.renrorel.nissasabyan.SetRingtoneService.ERROR".equals(action);

            }
        }
    }

    /**
     * On connect it takes the service from the binder, syncs the seek bar, starts the blink if the
     * service is paused on this list, and reconciles playlists.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is cast to ServiceBinder and the service read from its serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;

            // update the seekbar and timers
            updateSeekBar();

            // A service that is already paused on this list shows the blinking time as soon as the
            // screen binds.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && isPlayingCurrentPlaylist()) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by this one without resuming.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else {
                    // playlist exists in service
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // same playlist: use the service's instance
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Indicators are redrawn from the stored modes now that the service can be updated by
            // them.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {

            // Points the cache service at this screen's own cache file and starts a fresh
            // reconcile pass on every connection.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheBound = true;

            cacheService.switchCache("Audio250035_cache.dat");

            cacheStatusTask = new CacheStatusTask(Audio250035.this);

            cacheStatusTask.execute();

        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {

            cacheBound = false;

            cacheConnector = null;

        }

    };

    /**
     * Looks the seek bar up again on every call because onStop drops it; the bar is enabled only
     * while the service holds this list.
     */
    private void updateSeekBar()
    {

        seekBar =  (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService != null && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    // The bar's range is the service duration, in the same units as
                    // getCurrentPosition, so progress maps straight onto it.
                    seekBar.setMax(audioService.getDuration());

                    // title

                    if (titleView == null) {

                        setTrackTitle(audioService.getNowPlayingText());

                    }

                    // set progress and current time
                    int currentTime = audioService.getCurrentPosition();

                    // A position of -1 means none is known, shown as 0:00 with the bar at 0.
                    if (currentTime != -1) {

                        seekBar.setProgress(currentTime);

                        setCurrentTime(TimeFormatter.format(currentTime));

                    } else {

                        seekBar.setProgress(0);

                        setCurrentTime("0:00");

                    }

                    // set total time

                    int duration = audioService.getDuration();

                    if (duration != -1) {

                        setTotalTime(TimeFormatter.format(duration));

                    } else {

                        setTotalTime("0:00");

                    }

                    // While playing, a once-a-second update is scheduled on the seek bar;
                    // progressUpdater reschedules itself.
                    if (audioService.isPlaying()) {

                        // start progress updates

                        seekBar.postDelayed(progressUpdater, 1000);

                    }

                } else {

                    seekBar.setProgress(0);
                }

                // Only user drags are handled: they seek the service when it holds this list and
                // update the time label either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if (fromUser) {

                            if (audioService != null) { // prevent NullPointerException

                                if (isPlayingCurrentPlaylist()) {

                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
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

                updatePlayPauseButtons(audioService.isPlaying());

            } else {

                seekBar.setEnabled(false);

            }
        }
    }

    /**
     * The current-time view is looked up once and reused; nothing changes if it is missing.
     */
    private void setCurrentTime(String positionText)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(positionText);
        }
    }

    private void setTotalTime(String durationText)
    {
        if (totalTimeView == null) {
            totalTimeView =  (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(durationText);
        }
    }

    /**
     * Records the text in statusText before showing it, so the title can be restored even when the
     * view is missing.
     */
    private void setTrackTitle(String trackTitle)
    {

        statusText = trackTitle;

        if (titleView == null) {

            titleView =  (TextView) findViewById(R.id.track_title);

        }

        if (titleView != null) {

            titleView.setText(trackTitle);

        }

    }

    /**
     * Refreshes the bar and time from the service and reschedules itself every 1000 ms while the
     * service is playing, so polling ends by itself once playback stops or the bar is dropped.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run()
        {

            if (audioService != null) { // shouldn't happen, but can in certain race conditions with screen rotation, service closing, etc

                if (seekBar != null) {

                    int currentTime = audioService.getCurrentPosition();

                    if (currentTime != -1) {

                        seekBar.setProgress(currentTime);

                        setCurrentTime(TimeFormatter.format(currentTime));

                    } else {

                        seekBar.setProgress(currentTime);

                        setCurrentTime("0:00");

                    }

                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(progressUpdater, 1000);

                    }
                }
            }
        }
    };

    /**
     * A playing flag counts only when the service holds this list; with both buttons present, one
     * is shown and the other gone.
     */
    private void updatePlayPauseButtons(boolean playing)
    {

        boolean isPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {

            playButton =  (ImageButton) findViewById(R.id.play);

        }

        if (playButton != null) {

            if (isPlaying) {

                playButton.setVisibility(View.GONE);

            } else {

                playButton.setVisibility(View.VISIBLE);

            }
        }

        if (pauseButton == null) {

            pauseButton = (ImageButton) findViewById(R.id.pause);

        }

        if (pauseButton != null) {

            if (isPlaying) {

                pauseButton.setVisibility(View.VISIBLE);

            } else {

                pauseButton.setVisibility(View.GONE);

            }
        }
    }

    /**
     * True whenever the service holds the same playlist as this screen, whatever its playback
     * state.
     */
    private boolean isPlayingCurrentPlaylist()
    {

        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

    }

    private boolean isNewTrackInfo(String url)
    {
        // A null URL is never new; a URL equal to the last bad HTML one is not new either.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state at once, then on the main thread removes the progress dialog, fills
     * the info fields and opens the info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metadata)
    {
        trackInfoTask = null;

        trackInfoItem = null;

        if (uiHandler != null) {

            uiHandler.post(new Runnable() {

                @Override
                public void run() {

                    removeDialog(3);

                    String lineSeparator = System.getProperty("line.separator");

                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {

                        // A non-empty stream song title goes under the item title after two line
                        // separators; otherwise the item title stands alone.
                        if (metadata.getSongTitle().length() > 0) {

                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();

                        } else {

                            trackInfoTitle = audioItem.title;

                        }

                        // Five lines: online or offline (status 0 reads as offline), current and
                        // unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = ((metadata.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);

                    } else {

                        trackInfoTitle = audioItem.title;

                        trackInfoShoutcast = "";

                    }

                    // Artist, album and year are blanked so values from an earlier track do not
                    // show; the description comes from the item and the scroll starts at the top.
                    trackInfoArtist = "";

                    trackInfoAlbum = "";

                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    isNewTrackInfo(audioItem.uri);

                }
            });

        }

    }

    /**
     * Publishes an empty list with this screen's name and modes as the manager's current playlist,
     * then sends EXPAND with the four resource arrays, the JSON file name and save-after-expanding
     * set; PLAYLIST_EXPANDED or an ERROR broadcast ends the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.renrorel.nissasabyan.Audio250035.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio250035_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = "Audio250035/playlist_731007_245788_250035";

        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;

        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        builder.shuffleMode = shuffleMode;

        Playlist.RepeatMode repeatMode = getRepeatMode();

        builder.repeatMode = repeatMode;

        builder.activityClassName = getClass().getName();

        Playlist newPlaylist = builder.build();

        Audio250035_PlaylistManager.setCurrentPlaylist(newPlaylist);


        intent.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio250035_track_files);

        intent.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio250035_track_titles);

        intent.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio250035_track_descriptions);

        intent.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio250035_track_types);

        intent.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.FILENAME", "Audio250035_playlist.json");

        intent.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // start async loader or refresher
        startService(intent);

        // show the spinner
        startRefreshSpinner();
    }

    /**
     * The manager's current playlist is set before the intent is sent, because the intent carries
     * only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.renrorel.nissasabyan.Audio250035.PlaylistManager.action.SAVE", null, this,
                Audio250035_PlaylistManager.class);

        intent.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.FILENAME", "Audio250035_playlist.json");

        Audio250035_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Reads REPEAT_MODE from the shared "AudioActivity" preferences, default OFF; the playlist and
     * service fallbacks apply only if no preferences object is returned, and an unknown stored
     * name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {

        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.renrorel.nissasabyan.AudioActivity", MODE_PRIVATE); // Shared Configuration

        if (prefs != null) {

            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        }

        if (repeatMode == null) {

            if (playlist != null) {

                repeatMode = playlist.repeatMode; // Playlist Repeat Mode

            } else if (audioService != null) {

                repeatMode = audioService.getRepeatMode(); // AudioService Repeat Mode

            } else {

                repeatMode = Playlist.RepeatMode.OFF;

            }

        }

        return repeatMode;

    }

    /**
     * Applies the mode to the service and the local list, redraws the icon, commits it to
     * preferences synchronously and shows the toast when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {

        if (audioService != null) {

            audioService.setRepeatMode(repeatMode);

        }

        if (playlist != null) {

            playlist.repeatMode = repeatMode; // Repeat Mode

        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.renrorel.nissasabyan.AudioActivity", MODE_PRIVATE); // Shared Configuration

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString("REPEAT_MODE", repeatMode.name());

                editor.commit();

            }
        }

        if (msg != null && msg.length() > 0) {

            showToast(msg);

        }

    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {

        // OFF draws the plain icon in the dim colour; ONE_TRACK draws the one-track icon and
        // ALL_TRACKS the plain icon, both in the primary colour.
        ImageView repeatIndicator =  (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {

            switch (repeatMode) {

                case OFF: {

                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp)); // OFF

                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                    break;

                }

                case ONE_TRACK: {

                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)); // One Track

                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

                    break;

                }

                case ALL_TRACKS: {

                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp)); // ALL Tracks

                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

                    break;

                }

                default:

                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                    break;

            }

        }

    }

    /**
     * Reads PLAYLIST_MODE from the same preferences, default SEQUENTIAL, with the same fallbacks
     * and valueOf behaviour as getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.renrorel.nissasabyan.AudioActivity", MODE_PRIVATE); // Shared Configuration

        if (prefs != null) {

            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        }

        if (shuffleMode == null) {

            if (playlist != null) {

                shuffleMode = playlist.shuffleMode; // Playlist Shuffle Mode

            } else if (audioService != null) {

                shuffleMode = audioService.getShuffleMode(); // AudioService Shuffle Mode

            } else {

                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

            }

        }

        return shuffleMode;

    }

    /**
     * Shuffles the local list when shuffle turns on, then the service's list only if it has no
     * match here or its order differs; a service sharing this list's instance already has the same
     * order and is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {

        if (playlist != null) {

            playlist.shuffleMode = shuffleMode; // Playlist Mode

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

                playlist.shuffle();

            }

        }

        Playlist servicePlaylist = null;

        if (audioService != null) {

            servicePlaylist = audioService.getPlaylist();

        }

        if (servicePlaylist != null) {

            servicePlaylist.shuffleMode = shuffleMode; // Playlist Shuffle Mode

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

                if (playlist == null || ! servicePlaylist.hasSameOrder(playlist)) {

                    servicePlaylist.shuffle();
                }

            }

        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.renrorel.nissasabyan.AudioActivity", MODE_PRIVATE); // Shared Configuration

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString("PLAYLIST_MODE", shuffleMode.name());

                editor.commit();

            }

        }

        if (msg != null && msg.length() > 0) {

            showToast(msg);

        }

        // The adapter redraws so the list shows the new order.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {

            adapter.notifyDataSetChanged();

        }

    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {

        ImageButton shuffleIndicator =  (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {

            switch (shuffleMode) {

                case SEQUENTIAL: {

                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)); // Disabled

                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                    break;

                }

                // Shuffle on only changes the tint and keeps whatever icon is set.
                case SHUFFLE: {

                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

                    break;

                }

                default: {

                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                    break;

                }

            }

        }

    }

    /**
     * A swatch of -1 takes the primary colour from the toolbar theme's primary text colour, any
     * other value uses the swatch; the secondary colour is derived from the same theme, falling
     * back to the primary colour when no toolbar theme resolves.
     */
    private void applyThemeColor(int swatchColor)
    {
        if (swatchColor == -1) {

            int toolbar_theme_resource = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);

            if (toolbar_theme_resource != 0) {

                this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbar_theme_resource));

            }

        } else {

            this.primaryColor = swatchColor;
        }

        this.secondaryColor = this.primaryColor;

        int toolbar_theme_resource = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);

        if (toolbar_theme_resource != 0) {

            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbar_theme_resource), this.primaryColor);

        }

        ImageView playButton =  (ImageView) findViewById(R.id.play);

        if (playButton != null) {

            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        }

        ImageView pauseButton =  (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {

            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        }

        TextView titleTextView =  (TextView) findViewById(R.id.track_title);

        if (titleTextView != null) {

            titleTextView.setTextColor(primaryColor);

        }

        TextView currentTimeTextView =  (TextView) findViewById(R.id.time_current);

        if (currentTimeTextView != null) {

            currentTimeTextView.setTextColor(primaryColor);

        }

        ImageView prevButton =  (ImageView) findViewById(R.id.prev);

        if (prevButton != null) {

            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        }

        ImageView nextButton =  (ImageView) findViewById(R.id.next);

        if (nextButton != null) {

            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        }

        // Shuffle and repeat start in the dim colour; their update methods later switch an active
        // mode to the primary colour.
        ImageView shuffleButton =  (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {

            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        }

        ImageView repeatButton =  (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {

            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        }

        TextView totalTimeTextView =  (TextView) findViewById(R.id.time_total);

        if (totalTimeTextView != null) {

            totalTimeTextView.setTextColor(primaryColor);

        }

    }

    /**
     * Stores the first fully visible row (NO_POSITION becomes 0), plus the playback state name and
     * current index when a playlist exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE); // Shared Configuration

            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {

                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null) {

                        editor.putString("playerState", playlist.playbackState.name());

                        editor.putInt("currentTrack", playlist.getCurrentIndex());

                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Needs mounted external storage and a valid row; live streams are refused, ringtones are
     * refused without telephony, and the rest go to SetRingtoneService with the item, playlist
     * folder and sound type.
     */
    private void setAsSound(int index, int type)
    {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {

                AudioItem audioItem = null;

                if (playlist.isValidIndex(index)) {

                    audioItem = playlist.getItem(index);

                }

                if (audioItem != null) {

                    if (audioItem.type.isLive()) {

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();

                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    } else {

                        Intent setRingtoneServiceIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneServiceIntent.putExtra("com.renrorel.nissasabyan.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneServiceIntent.putExtra("com.renrorel.nissasabyan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneServiceIntent.putExtra("com.renrorel.nissasabyan.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneServiceIntent);

                    }

                } else {

                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                }

            } else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            }

        } else {

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();

        }

    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int type)
    {

        String soundTypeName;

        switch (type) {

            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);

        }

        return soundTypeName;
    }

    /**
     * Selects the row, reads the item from the adapter, and only when both an item and a service
     * exist hands this list to the service and asks it to play that index from the start.
     */
    private void playTrack(int index)
    {

        if (playlist != null) {

            playlist.setCurrentIndex(index);

        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem audioItem = null;

        if (adapter != null) {

            audioItem = adapter.getItem(index);

        }

        if (audioItem != null) {

            if (audioService != null) {

                audioService.setPlaylist(playlist);

                audioService.startPosition = 0;

                audioService.setResumePlayback(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.renrorel.nissasabyan.extra.TRACK_INDEX", index);

                startService(intent);

                // Dropping the title view makes the next updateSeekBar reload the title from the
                // service.
                titleView = null;

                // With the service reference kept but not bound, the same play intent is used to
                // bind again; otherwise the seek bar is refreshed now.
                if (!serviceBound) {

                    serviceBindRequested = true;

                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

                } else {

                    updateSeekBar();

                }

            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise remembers the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshSpinner()
    {

        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            progressPending = false;

        } else {

            progressPending = true;

        }

    }

    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * One toast is created and reused, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);

        // A missing telephony manager counts as telephony; only PHONE_TYPE_NONE means the device
        // has no phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

    }

    /**
     * Both buttons report to positiveClickListener, which tells them apart by its which argument;
     * the cancel listener covers back or an outside tap.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener positiveClickListener,
                                   final DialogInterface.OnCancelListener cancelListener)
    {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this); // Build
        builder.setMessage(message).setPositiveButton(android.R.string.ok, positiveClickListener).setNegativeButton(android.R.string.cancel, positiveClickListener);
        builder.setOnCancelListener(cancelListener).create().show(); // Cancel Listener
    }

    /**
     * Records the pending request, then either asks for storage permission (with an explanation
     * dialog if the user refused before) or, if already granted, sets the sound at once and clears
     * the pending request.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex)
    {

        pendingRequestCode = requestCode;

        pendingTrackIndex = trackIndex;

        boolean permissionMissing = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;

        if (permissionMissing) {

            // Should we show an explanation?

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; after the user
                // sees the explanation, the permission can be requested again.

                // permission for writing was previously requested, but denied
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code sent is the pending group number, 1 to 3, which
                                // onRequestPermissionsResult maps back to a sound type.
                                ActivityCompat.requestPermissions(Audio250035.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                        }

                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {

                        pendingRequestCode = -1;

                        pendingTrackIndex = -1;

                    }

                };

                showConfirmDialog(message, positiveClickListener, cancelListener);

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

            }

        } else {

            // Group 1 sets a ringtone, 2 a notification sound and 3 an alarm sound; for example a
            // notification request on row 4 calls setAsSound(4, TYPE_NOTIFICATION).
            switch (requestCode) {

                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;

            pendingTrackIndex = -1;

        }

    }

    /**
     * Records the pending action first, because the settings screen returns through
     * onActivityResult with WRITE_SETTINGS_REQUEST_CODE.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex)
    {

        pendingRequestCode = requestCode;

        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);


        DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:

                        // Opens the system write-settings page for this app's package, whose
                        // return arrives in onActivityResult with WRITE_SETTINGS_REQUEST_CODE.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.renrorel.nissasabyan"));

                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // A refusal, any other button or a cancel drops the pending request.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };


        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                pendingRequestCode = -1;

                pendingTrackIndex = -1;

            }

        };

        showConfirmDialog(message, positiveClickListener, cancelListener);

    }

    // Hands the new playlist to the service, keeping the service's current track where possible
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // When the service's list is the very one shown here, or it is missing, the new list is
        // handed over with only the playback state copied.
        if (audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                if (!servicePlaylist.isIdenticalTo(playlist)) {

                    // A service playing some other playlist is left alone.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {

                        return;

                    }

                    int trackPos = servicePlaylist.getCurrentIndex();

                    // The service's own index is kept when it still points at the service's
                    // current item; otherwise the current item is searched in the new list, first
                    // as an item and then by uri.
                    if (trackPos == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackPos), audioService.getCurrentItem())) {

                        AudioItem servCurrItem = audioService.getCurrentItem();

                        if (servCurrItem != null) {

                            trackPos = newPlaylist.indexOf(servCurrItem);

                            if (trackPos == -1) {

                                trackPos = newPlaylist.indexOf(servCurrItem.uri);

                            }

                        } else {

                            trackPos = -1;

                        }

                    }

                    // An index not found (-1) or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackPos)) {

                        newPlaylist.setCurrentIndex(trackPos);

                    }

                }

                newPlaylist.playbackState = audioService.getPlaybackState();

            }

            audioService.setPlaylist(newPlaylist);

            audioService.startPosition = 0;

        }
    }

    /**
     * Applies the manager's results: loaded and expanded lists replace the current list here and
     * in the service, not-loaded triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.renrorel.nissasabyan.Audio250035.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the list is replaced, so it compares the service with the list
                // shown until now; a service with no list counts as current.
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // capture state from existing repeat and shuffle modes

                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist managerPlaylist = Audio250035_PlaylistManager.getCurrentPlaylist();

                if (managerPlaylist != null) {

                    // update activity playlist

                    playlist = managerPlaylist;

                    // set capture repeat and shuffle mode in new playlist

                    playlist.repeatMode = repeatMode;

                    playlist.shuffleMode = shuffleMode;

                    // update service playlist

                    updateServicePlaylist(playlist);

                    setupRecyclerAdapter();

                    updateShuffleIndicator(getShuffleMode());

                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded list is saved back through the manager; the expanded case
                    // skips this because the expand request already asks to save.
                    savePlaylist();

                    if (isCurrentPlaylist) {

                        audioService.setPlaylist(playlist);

                        audioService.startPosition = 0;

                    }

                    // update UI
                    updateSeekBar();

                    // A service already paused on the new list starts the blinking time.
                    if (audioService != null && isPlayingCurrentPlaylist()) {

                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                            if (blinkTimer != null) {

                                blinkTimer.start();

                            }

                        }

                    }

                }

            } else if ("com.renrorel.nissasabyan.Audio250035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();

            } else if ("com.renrorel.nissasabyan.Audio250035.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // capture state from existing repeat and shuffle modes

                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist managerPlaylist = Audio250035_PlaylistManager.getCurrentPlaylist();

                if (managerPlaylist != null) {

                    // update activity playlist

                    playlist = managerPlaylist;

                    // set capture repeat and shuffle mode in new playlist

                    playlist.repeatMode = repeatMode;

                    playlist.shuffleMode = shuffleMode;

                    // update service playlist

                    updateServicePlaylist(playlist);

                    setupRecyclerAdapter();

                    updateShuffleIndicator(getShuffleMode());

                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrentPlaylist) {

                        audioService.setPlaylist(playlist);

                        audioService.startPosition = 0;

                    }

                }

                stopRefreshSpinner();

            } else if (!"com.renrorel.nissasabyan.Audio250035.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.renrorel.nissasabyan.Audio250035.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusValue = intent.getStringExtra("com.renrorel.nissasabyan.PlaylistManager.extra.STATUS");

                if (statusValue != null) {

                    // An unknown status name makes valueOf throw; only ERROR_EXPANDING stops the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

                    switch (status) {

                        case ERROR_EXPANDING:

                            stopRefreshSpinner();

                            break;

                        default:

                            break;

                    }
                }
            }
        }
    }

    /**
     * Updates the controls from service broadcasts, ignoring every broadcast unless the service
     * holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {

                if ("com.renrorel.nissasabyan.broadcast.STATE_CHANGED".equals(action)) {

                    String state = intent.getStringExtra("com.renrorel.nissasabyan.extra.STATE");

                    intent.getIntExtra("com.renrorel.nissasabyan.extra.PLAYER_TYPE", 0);

                    // Playing and Preparing stop the blink and show the time; Paused starts the
                    // blink; Preparing and Stopped reset the bar and time to 0:00.
                    switch (AudioService.PlaybackState.valueOf(state)) {

                        case Playing: {

                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null) {

                                if (currentTimeView != null) {

                                    blinkTimer.stop();

                                    currentTimeView.setVisibility(View.VISIBLE);

                                }

                            }

                            break;

                        }

                        case Paused: {

                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {

                                blinkTimer.start();

                            }

                            break;

                        }

                        case Preparing: {

                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null) {

                                if (currentTimeView != null) {

                                    blinkTimer.stop();

                                    currentTimeView.setVisibility(View.VISIBLE);

                                }

                            }

                            if (seekBar != null) {

                                seekBar.setProgress(0);

                            }

                            setCurrentTime("0:00");

                            break;

                        }

                        case Stopped: {

                            if (seekBar == null) {

                                seekBar = (SeekBar) findViewById(R.id.seekbar);

                            }

                            if (seekBar != null) {

                                seekBar.setProgress(0);

                            }

                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {

                                if (currentTimeView != null) {

                                    blinkTimer.stop();

                                    currentTimeView.setVisibility(View.VISIBLE);

                                }

                            }

                            // On stop the title is blanked unless it already shows the no-track
                            // string.
                            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {

                                setTrackTitle("");

                            }

                            break;

                        }

                        default:

                            break;

                    }

                    // The list redraws after every state change so rows can show their new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {

                        adapter.notifyDataSetChanged();

                    }

                } else if ("com.renrorel.nissasabyan.broadcast.POSITION_CHANGED".equals(action)) {

                    if (seekBar != null) {

                        int newPosition = intent.getIntExtra("com.renrorel.nissasabyan.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(newPosition);

                        setCurrentTime(TimeFormatter.format(newPosition));

                    }

                } else if ("com.renrorel.nissasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String nowPlaying = intent.getStringExtra("com.renrorel.nissasabyan.extra.NOW_PLAYING_TEXT");

                    // Empty text shows the no-track string; while stopped with a real title
                    // showing, new text blanks the title instead.
                    if (nowPlaying == null || nowPlaying.length() == 0) {

                        nowPlaying = getString(R.string.no_track);

                    } else {

                        if (audioService != null) {

                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {

                                if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {

                                    nowPlaying = "";

                                }
                            }

                        }

                    }

                    setTrackTitle(nowPlaying);

                } else if (!"com.renrorel.nissasabyan.broadcast.TRACK_CHANGED".equals(action)
                        && "com.renrorel.nissasabyan.broadcast.ERROR".equals(action)) {

                    String error = intent.getStringExtra("com.renrorel.nissasabyan.extra.ERROR_MESSAGE");

                    // Service errors replace the track title with the message.
                    if (error != null) {

                        setTrackTitle(error);

                    }
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON list with the given max age in milliseconds; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistWithMaxAge(long maxAge)
    {
        Intent intent = new Intent("com.renrorel.nissasabyan.Audio250035.PlaylistManager.action.LOAD", null, this, Audio250035_PlaylistManager.class);
        intent.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.FILENAME", "Audio250035_playlist.json");
        intent.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        public AudioCacheServiceReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Walks the playlist on a worker thread and updates the cache service's per-item state to
     * match the files and the service's current track, then redraws the list on the main thread if
     * anything changed.
     */
    final class CacheStatusTask extends AsyncTask
    {
        Audio250035 activity;

        CacheStatusTask(Audio250035 activity)
        {
            super();
            this.activity = activity;
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // check the cache and update shared state if necessary to make the playlist match the state of the cache

            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {

                // check cache settings
                boolean deleteOnSuccess = CacheSettings.isEnabled();
                boolean cacheInBackground = CacheSettings.isEnabled();

                if (activity.audioService != null) {
                    // only compare the service playlist if it's the current playlist
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, an empty item stands in for its track,
                    // so no row counts as the service's track.
                    AudioItem serviceTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount; i++) {
                        // Cancellation from onStop is checked before each item, so a pass ends
                        // early between items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isServiceTrack = audioItem.isSameTrack(serviceTrack);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                // A saved item is marked unsaved when the setting is off, or when
                                // its cached file is missing; for example with caching on and the
                                // file gone, saved becomes false.
                                if (item.saved && (! deleteOnSuccess || !(activity.cacheService != null &&
                                        uri != null && uri.length() > 0 && new File(activity.cacheService.getPath(uri)).exists()))) {
                                    activity.cacheService.setSaved(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheItemState status = item.state;
                                // With caching on, queued items that are cacheable and not live
                                // start downloading without autoplay.
                                if (cacheInBackground && status == CacheItem.CacheItemState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                        activity.cacheService.startDownload(audioItem.uri, false, false);
                                    }
                                } else {
                                    if (status == CacheItem.CacheItemState.PLAYING || status == CacheItem.CacheItemState.STREAMING) {
                                        // reset cached track that's no longer current
                                        if (!isCurrentPlaylist || !isServiceTrack) {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing and PAUSED when paused; other states leave it unchanged.
                            if (isCurrentPlaylist && isServiceTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
                                        changed = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the saved flags are checked.
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                if (item.saved && (! deleteOnSuccess || !(activity.cacheService != null &&
                                        uri != null && uri.length() > 0 && new File(activity.cacheService.getPath(uri)).exists()))) {
                                    activity.cacheService.setSaved(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.cacheService;
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // The list redraws only when the pass finished without cancellation and changed
            // something.
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed.booleanValue()) {

                if (activity.recyclerView != null) {

                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {

                        adapter.notifyDataSetChanged();

                    }

                }

            }

        }

    }

}
