/*
 * Drives an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and hands playback to a bound AudioService by starting it with play,
 * pause, stop, skip and rewind action intents. A second bound AudioCacheService holds per-track
 * download state, and once it connects a CacheSyncTask reconciles each track's cache entry with
 * the files on storage and with the player. Expandable playlists are loaded, expanded and saved by
 * Audio250041_PlaylistManager, whose broadcasts replace the shared playlist field and push it to
 * the service. Both services are bound and all receivers registered in onStart and released in
 * onStop, so the service fields are live only between those calls; shuffle and repeat modes
 * persist in shared preferences and are reapplied after every load.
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

import com.renrorel.nissasabyan.AudioService.PlaybackState;
import com.renrorel.nissasabyan.Playlist.AdvanceReason;
import com.renrorel.nissasabyan.Playlist.ExpansionMode;
import com.renrorel.nissasabyan.Playlist.RepeatMode;
import com.renrorel.nissasabyan.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport buttons and as the adapter's row-click and
 * context-menu listener, so the adapter that refreshAdapter creates with this activity passed
 * three times routes taps and long presses back into onItemClick and onCreateItemContextMenu.
 */
public class Audio250041 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
	{
	/**
	 * Evaluates to "audio_event"; getAnalyticsEventName returns it, and several handlers call that
	 * getter after a play, download or refresh.
	 */
	private static final String ANALYTICS_EVENT_NAME = "Audio".toLowerCase() + "_event";
	private static final String ANALYTICS_ACTIVITY_TYPE = "Audio";

	/**
	 * Group ids for context-menu items: onContextItemSelected switches on the group id and reads
	 * the track index from the item id, so each value must stay distinct. The menu built in
	 * onCreateItemContextMenu adds only the track-info, ringtone, notification, alarm and share
	 * groups.
	 */
	private static final int CONTEXT_SUBGROUP_RINGTONE = 1;
	private static final int CONTEXT_SUBGROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_SUBGROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_SUBGROUP_SHARE = 4;
	private static final int CONTEXT_SUBGROUP_TRACK_INFO = 6;
	private static final int CONTEXT_SUBGROUP_DOWNLOAD = 11;
	private static final int CONTEXT_SUBGROUP_QUEUE = 12;
	private static final int CONTEXT_SUBGROUP_CANCEL = 13;
	private static final int CONTEXT_SUBGROUP_PLAY = 14;
	private static final int CONTEXT_SUBGROUP_RESTART = 15;
	private static final int CONTEXT_SUBGROUP_PAUSE = 16;
	private static final int CONTEXT_SUBGROUP_STOP = 17;
	private static final int CONTEXT_SUBGROUP_REWIND = 18;
	private static final int CONTEXT_SUBGROUP_DELETE = 19;

	/**
	 * Request codes for the storage permission, one per sound type. They are the values passed as
	 * requestCode to handleStoragePermissionAndSet.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
	 * onActivityResult reacts only to this code and passes every other result to the superclass.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Content view of dialog 2, inflated once in onCreateDialog and filled in onPrepareDialog;
	 * onSaveInstanceState reads the scroll offset of its scroll view so the description reopens at
	 * the same place.
	 */
	private View trackInfoView;
	/**
	 * Text shown in the track-info dialog. All of these fields are written to the instance Bundle
	 * and read back in onCreate, so the dialog can be rebuilt with the same content after the
	 * activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info dialog 3 is fetching. After recreation a non-null value makes onCreate pass
	 * 0 instead of one day to loadPlaylist, and showTrackInfo, onDestroy and the progress dialog's
	 * cancel handler clear it.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info fetch; onDestroy and the cancel handler of dialog 3 cancel it with interruption
	 * allowed and drop the reference.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewHtml: a live item whose uri equals this value skips the HTML fetch and goes
	 * straight to showTrackInfo with empty metadata. It is kept across recreation through the
	 * instance Bundle.
	 */
	volatile String lastBadHtml;
	private int toolbarColor;
	/**
	 * -1 means unset, and onCreate then takes AppColors' default; the value is passed to
	 * AppColors.getDisplayName when share text falls back to the app's own name.
	 */
	int accentColor = -1;
	/**
	 * True when the track type and file arrays describe a list the manager must expand. It turns
	 * on the refresh action, the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and track index held while a permission
	 * dialog or the system settings screen is pending. -1 means nothing pending; the negative,
	 * cancel and result paths all reset both to -1.
	 */
	private int pendingPermissionType = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private int pendingPermissionTrack = -1;
	/**
	 * When true, onServiceConnected and refreshAdapter start playback at index 0 and then clear
	 * it; onCreate sets it false before choosing how to obtain the playlist.
	 */
	private boolean pendingPlaylistRefresh;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	private Playlist playlist;
	/**
	 * Set to true while a configuration change is retaining the activity instance and cleared
	 * again in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queueing a second toast.
	 */
	private Toast toast = null;
	/**
	 * Tint colors for the controls. applyThemeColors overwrites both, and the shuffle and repeat
	 * indicators use activeColor for an enabled mode and inactiveColor otherwise.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Refresh action item, set in onCreateOptionsMenu only when needRefreshAction is true. While
	 * it is null, startRefreshAnimation only sets startProgressWhenReady, and the menu callback
	 * starts the animation once the item exists.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is open: showTrackInfo sets it, and the dialog's OK and cancel handlers
	 * clear it. It is saved so a recreated activity reopens the dialog with the stored fields.
	 */
	boolean showingTrackInfo;
	/**
	 * serviceBinding is set before bindService is called and serviceBound once the connection
	 * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
	 * a binding still in flight is released as well.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Switches for the context-menu entries and the toolbar share button, read by
	 * onCreateItemContextMenu, onContextItemSelected and onCreateOptionsMenu.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareButtonEnabled = true;
	private TextView titleView;
	/**
	 * Last text passed to setTitleText; it is saved and restored so the title survives recreation,
	 * and the Stopped and now-playing handlers compare it with the no_track string.
	 */
	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it posts to the main thread; track-info results and error
	 * runnables are posted through it so dialog work runs there.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioCacheStore cacheLoadTask;
	private CacheSyncTask cacheSyncTask;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it about the "material" key.
	 */
	private static AndromoActivity.NavigationHelper reachabilityChecker = new AndromoActivity.NavigationHelper();

	private static boolean firstRunPending = true;

	/**
	 * Runs when the AudioService binding completes. It reconciles the two playlists: an empty
	 * service receives this activity's list, the same playlist already in the service is adopted
	 * so both sides share one instance, and a different playlist in the service is left playing
	 * untouched.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
		{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
			{
			// The cast requires the binder to be a ServiceBinder whose reference yields an
			// AudioService.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			// Must follow the assignment above, because updateSeekBar reads audioService to decide
			// whether to enable the bar.
			updateSeekBar();

			// A paused service on this screen's playlist makes the current-time label blink,
			// matching what the Paused broadcast does.
			if ( audioService.getPlaybackState() == PlaybackState.Paused && isCurrentPlaylistPlaying() )
				{
				startBlinking();
				}

			// playlist can still be null here when onCreate found the manager busy and it held no
			// list yet; the service then keeps whatever it had until a manager broadcast arrives.
			if ( playlist != null && audioService != null )
				{
				Playlist serviceList = audioService.getPlaylist();

				if ( serviceList == null || serviceList.size() == 0 )
					{
					// First load.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					}

				else if ( playlist.isSamePlaylist(serviceList) )
					{
					// Adopt the service's instance of the same playlist.
					playlist = serviceList;
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					// The adapter is pointed at the adopted instance too; otherwise its rows would
					// keep reading index and state from the discarded copy.
					PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

					if ( playlistAdapter != null )
						{
						playlistAdapter.setPlaylist(serviceList);
						}
					}

				// Runs only after the service has been reconciled above, so playTrackAt hands it
				// the adopted or freshly set list.
				if ( pendingPlaylistRefresh )
					{
					playTrackAt(0);
					pendingPlaylistRefresh = false;
					}
				}

			// Redraws both indicators from the saved preferences now that a service exists to hold
			// the modes.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
			}

		@Override
		public final void onServiceDisconnected(ComponentName name)
			{
			// Only the flag is cleared; audioService keeps its last value until onDestroy sets it
			// to null.
			serviceBound = false;
			}
		};

	/**
	 * When the cache service connects, it switches to this screen's own cache file and starts a
	 * CacheSyncTask. Because the task is started only here, the reconcile runs once per successful
	 * bind.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
		{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
			{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			// Switching happens before the sync task starts, so the task reads this screen's
			// entries rather than another cache file's.
			cacheService.switchCache("Audio250041_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// The task reaches the playlist and both services through this reference, so it must
			// be set before execute is called.
			cacheSyncTask.activity = Audio250041.this;
			cacheSyncTask.execute();
			}

		@Override
		public final void onServiceDisconnected(ComponentName name)
			{
			cacheBound = false;
			cacheLoadTask = null;
			}
		};

	// Toggles the current time display while playback is paused.
	private BlinkController timeBlinker = new BlinkController(new Runnable()
		{
		@Override
		public final void run()
			{
			// currentTimeView is looked up lazily by setCurrentTimeText, so blinking has no effect
			// before the first time text is shown.
			if ( currentTimeView != null )
				{
				if ( blinkVisible )
					{
					currentTimeView.setVisibility(View.VISIBLE);
					}

				else
					{
					currentTimeView.setVisibility(View.INVISIBLE);
					}

				// Flipped after each tick, so successive runs alternate between visible and
				// invisible.
				blinkVisible = !blinkVisible;
				}
			}
		});

	/**
	 * Polls the service while it plays: it copies the position into the bar and the label, then
	 * reposts itself after 1000 ms. The chain ends when playback stops, and updateSeekBar starts
	 * it again.
	 */
	private Runnable progressUpdater = new Runnable()
		{
		@Override
		public final void run()
			{
			if ( audioService != null )
				{
				if ( seekBar != null )
					{
					int servicePosition = audioService.getCurrentPosition();

					// -1 means the service has no position. SeekBar clamps the -1 written below to
					// its minimum, while the label shows 0:00.
					if ( servicePosition != - 1 )
						{
						seekBar.setProgress(servicePosition);
						setCurrentTimeText(TimeFormatter.format(servicePosition));
						}

					else
						{
						seekBar.setProgress(servicePosition);
						setCurrentTimeText("0:00");
						}

					if ( audioService.isPlaying() )
						{
						// Posted on the seek bar, so the next tick runs on the UI thread and is
						// dropped when the view is detached.
						seekBar.postDelayed(progressUpdater, 1000L);
						}
					}
				}
			}
		};

	@Override
	protected void setContentView()
		{
		setContentView(R.layout.audio_main);
		}

	@Override
	protected boolean getHandleCustomWindowColor()
		{
		return false;
		}

	@Override
	protected String getActivityTitleForAnalytics()
		{
		return getString(R.string.Audio250041_activity_title);
		}

	@Override
	protected String getActivityTypeForAnalytics()
		{
		return ANALYTICS_ACTIVITY_TYPE;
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
	public String[] getParentClassNamesArray()
		{
		return getResources().getStringArray(R.array.activity_000_classes);
		}

	@Override
	protected boolean isParentReachable()
		{
		return reachabilityChecker.isReachable(this, "material");
		}

	/**
	 * Wires the control buttons, restores dialog and title state, then obtains the playlist in one
	 * of three ways: from the manager when it is already loading or expanding, through a load
	 * request when the list is expandable, or by building it directly from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle storedState)
		{
		super.onCreate(storedState);
		setToolbarTitle(R.string.Audio250041_activity_title);
		ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);

		// The control bar is inflated from a stub. setInflatedId(NO_ID) keeps whatever id the
		// layout gives its root, and the stub is hidden if inflation yields nothing.
		if ( musicStub != null )
			{
			musicStub.setLayoutResource(R.layout.music_controls);
			musicStub.setInflatedId(View.NO_ID);
			View inflated = musicStub.inflate();

			if ( inflated == null )
				{
				musicStub.setVisibility(View.GONE);
				}
			}

		// Both buttons are kept in fields because updatePlayPauseButtons later swaps their
		// visibility; the null checks keep any earlier lookup.
		if ( playButton == null )
			{
			playButton = (ImageButton)findViewById(R.id.play);
			}

		if ( playButton != null )
			{
			playButton.setOnClickListener(this);
			}

		if ( pauseButton == null )
			{
			pauseButton = (ImageButton)findViewById(R.id.pause);
			}

		if ( pauseButton != null )
			{
			pauseButton.setOnClickListener(this);
			}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

		if ( prevButton != null )
			{
			prevButton.setOnClickListener(this);
			}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);

		if ( nextButton != null )
			{
			nextButton.setOnClickListener(this);
			}

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

		if ( shuffleIndicator != null )
			{
			shuffleIndicator.setOnClickListener(this);
			}

		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);

		if ( repeatIndicator != null )
			{
			repeatIndicator.setOnClickListener(this);
			}

		// Several handlers call recyclerView.getAdapter() without a null check, so the layout must
		// contain R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if ( accentColor == -1 )
			{
			accentColor = AppColors.getDefaultColor(this);
			}

		boolean haveInfoTask = false;

		if ( storedState != null )
			{
			showingTrackInfo = storedState.getBoolean("ShowingTrackInfo");
			// The key must match the one onSaveInstanceState writes, character for character.
			lastBadHtml = storedState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)storedState.getParcelable("GettingTrackInfo");
			// True if an info fetch was in progress or the info dialog was open when the state was
			// saved.
			haveInfoTask = ( pendingTrackItem != null ) || showingTrackInfo;
			trackInfoTitle = storedState.getString("TrackInfoTitle");
			trackInfoAlbum = storedState.getString("TrackInfoAlbum");
			trackInfoArtist = storedState.getString("TrackInfoArtist");
			trackInfoYear = storedState.getString("TrackInfoYear");
			trackInfoShoutcast = storedState.getString("TrackInfoShoutcast");
			trackInfoDescription = storedState.getString("TrackInfoDescription");
			trackInfoScrollY = storedState.getInt("TrackInfoScrollY", 0);
			statusText = storedState.getString("StatusText");

			// setTitleText also writes statusText back, so the restored title is saved again on
			// the next recreation.
			if ( statusText != null )
				{
				setTitleText(statusText);
				}

			startProgressWhenReady = storedState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = storedState.getBoolean("NeedRefreshAction");
			playlistExpandable = storedState.getBoolean("PlaylistIsExpandable");
			}

		pendingPlaylistRefresh = false;

		// When the manager is already busy, a second load request is not sent, and the current
		// list comes from the manager instead.
		if ( ! Audio250041_PlaylistManager.isLoadingOrExpanding(this) )
			{
			// Decided from the track type and file arrays; the result is stored in
			// playlistExpandable, which later drives onRestart and onStop.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio250041_track_types, R.array.Audio250041_track_files);

			if ( playlistExpandable )
				{
				// An expandable list gets a refresh action.
				needRefreshAction = true;
				// A stored playlist is only accepted when fresh unless track info is being restored.
				loadPlaylist( ! showingTrackInfo && ! haveInfoTask ? DateUtils.DAY_IN_MILLIS : 0L );
				}

			else
				{
				// Non-expandable lists are built synchronously from the four resource arrays.
				// addTracks returns the builder used for the remaining settings, and the modes
				// come from the saved preferences.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio250041/playlist_731007_245788_250041";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio250041_track_files, R.array.Audio250041_track_titles, R.array.Audio250041_track_descriptions, R.array.Audio250041_track_types);
				trackBuilder.expansionMode = ExpansionMode.AUTOMATIC;
				trackBuilder.shuffleMode = loadShuffleMode();
				trackBuilder.repeatMode = loadRepeatMode();
				trackBuilder.activityClassName = this.getClass().getName();
				playlist = trackBuilder.build();
				refreshAdapter();
				}
			}

		else
			{
			if ( storedState == null )
				{
				// Only on a fresh start; after recreation both flags already came from the Bundle.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio250041_track_types, R.array.Audio250041_track_files);
				}

			// The list the manager already holds shows until its broadcast brings the new one.
			playlist = Audio250041_PlaylistManager.getCurrentPlaylist();

			if ( playlist != null )
				{
				refreshAdapter();
				}

			// While the manager is expanding, the refresh animation is requested; it is deferred
			// until onCreateOptionsMenu if the menu does not exist yet.
			if ( Audio250041_PlaylistManager.isExpanding(this) )
				{
				startRefreshAnimation();
				}
			}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if ( display != null )
			{
			lastRotation = display.getRotation();
			}

		// -1 makes applyThemeColors take the toolbar theme's primary text color as the active
		// tint; onToolbarSwatchReady may repaint later with a real swatch.
		applyThemeColors(-1);
		}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
		{
		super.onRestoreInstanceState(savedInstanceState);
		}

	/**
	 * Asks the manager service to read the saved JSON playlist. The answer comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and a
	 * not-loaded answer leads to expandPlaylist. The age limit is forwarded as an extra; callers
	 * pass one day or 0.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
		{
		Intent intent = new Intent("com.renrorel.nissasabyan.Audio250041.PlaylistManager.action.LOAD", null, this, Audio250041_PlaylistManager.class);
		intent.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.FILENAME", "Audio250041_playlist.json");
		intent.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
		}

	/**
	 * Seeds the manager with a playlist built without tracks but with this screen's name and
	 * modes, then asks it to fill that list from the resource arrays and save it. A
	 * PLAYLIST_EXPANDED or ERROR broadcast later stops the refresh animation started at the end.
	 */
	private void expandPlaylist()
		{
		Intent intent = new Intent("com.renrorel.nissasabyan.Audio250041.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio250041_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio250041/playlist_731007_245788_250041";
		builder.expansionMode = ExpansionMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.activityClassName = this.getClass().getName();
		Audio250041_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio250041_track_files);
		intent.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio250041_track_titles);
		intent.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio250041_track_descriptions);
		intent.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio250041_track_types);
		intent.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.FILENAME", "Audio250041_playlist.json");
		intent.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
		}

	/**
	 * Creates the adapter on first use; afterwards it only swaps in the current playlist. It then
	 * scrolls to the first fully visible row that savePlaybackState stored, defaulting to row 0.
	 */
	private void refreshAdapter()
		{
		if ( recyclerView != null )
			{
			if ( recyclerView.getAdapter() == null )
				{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio250041));
				}

			else
				{
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

				if ( playlistAdapter != null )
					{
					playlistAdapter.setPlaylist(playlist);
					}
				}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if ( preferences != null )
				{
				int listIndex = preferences.getInt("listIndex", 0);

				if ( layoutManager != null )
					{
					layoutManager.scrollToPosition(listIndex);
					}
				}

			// Starts track 0 if the service is stopped, or if it is paused on another playlist.
			// Because && binds tighter than ||, a stopped service starts whatever list it held.
			if ( pendingPlaylistRefresh && playlist != null && audioService != null )
				{
				boolean isServiceList = playlist.isSamePlaylist(audioService.getPlaylist());

				if ( audioService.isStopped() || audioService.isPaused() && ! isServiceList )
					{
					playTrackAt(0);
					}

				pendingPlaylistRefresh = false;
				}
			}
		}

	/**
	 * Reads the mode name from the "AudioActivity" preferences file that setRepeatMode writes,
	 * defaulting to OFF. valueOf throws IllegalArgumentException for a stored name that is not a
	 * RepeatMode constant.
	 */
	private RepeatMode loadRepeatMode()
		{
		RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences("com.renrorel.nissasabyan.AudioActivity", MODE_PRIVATE);

		if ( settings != null )
			{
			String defaultMode = RepeatMode.OFF.name();
			String preferredMode = settings.getString("REPEAT_MODE", defaultMode);
			repeatMode = RepeatMode.valueOf(preferredMode);
			}

		if ( repeatMode == null )
			{
			if ( playlist != null )
				{
				repeatMode = playlist.repeatMode;
				}

			else if ( audioService != null )
				{
				repeatMode = audioService.getRepeatMode();
				}

			else
				{
				repeatMode = RepeatMode.OFF;
				}
			}

		return repeatMode;
		}

	/**
	 * Same pattern as loadRepeatMode for the PLAYLIST_MODE key, which setPlaylistMode writes; the
	 * default is SEQUENTIAL.
	 */
	private ShuffleMode loadShuffleMode()
		{
		ShuffleMode shuffleMode = null;
		SharedPreferences settings = getSharedPreferences("com.renrorel.nissasabyan.AudioActivity", MODE_PRIVATE);

		if ( settings != null )
			{
			String defaultMode = ShuffleMode.SEQUENTIAL.name();
			String preferredMode = settings.getString("PLAYLIST_MODE", defaultMode);
			shuffleMode = ShuffleMode.valueOf(preferredMode);
			}

		if ( shuffleMode == null )
			{
			if ( playlist != null )
				{
				shuffleMode = playlist.shuffleMode;
				}

			else if ( audioService != null )
				{
				shuffleMode = audioService.getShuffleMode();
				}

			else
				{
				shuffleMode = ShuffleMode.SEQUENTIAL;
				}
			}

		return shuffleMode;
		}

	/**
	 * Null or empty messages are ignored; otherwise the single cached Toast is retargeted and
	 * shown again.
	 */
	private void showToast(String message)
		{
		if ( message != null && message.length() > 0 )
			{
			if ( toast == null )
				{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

			if ( toast != null )
				{
				toast.setText(message);
				toast.show();
				}
			}
		}

	/**
	 * Applies a shuffle mode to the activity's list and to the service's list, which may or may
	 * not be the same instance. It then redraws the indicator, saves the mode name under
	 * PLAYLIST_MODE, shows the toast and redraws the rows, because shuffling changes their order.
	 */
	private void setPlaylistMode(ShuffleMode newMode, String toastMessage)
		{
		Playlist currentPlaylistInstance = playlist;
		Playlist serviceList = null;

		if ( currentPlaylistInstance != null )
			{
			currentPlaylistInstance.shuffleMode = newMode;

			if ( newMode == ShuffleMode.SHUFFLE )
				{
				currentPlaylistInstance.shuffle();
				}
			}

		if ( audioService != null )
			{
			serviceList = audioService.getPlaylist();
			}

		// Only reshuffle the service list if it isn't already in the client's order.
		if ( serviceList != null )
			{
			serviceList.shuffleMode = newMode;

			if ( newMode == ShuffleMode.SHUFFLE )
				{
				if ( currentPlaylistInstance == null || ! serviceList.hasSameOrder(currentPlaylistInstance) )
					{
					serviceList.shuffle();
					}
				}
			}

		updateShuffleIndicator(newMode);
		SharedPreferences settings = getSharedPreferences("com.renrorel.nissasabyan.AudioActivity", MODE_PRIVATE);

		if ( settings != null )
			{
			SharedPreferences.Editor editor = settings.edit();

			if ( editor != null )
				{
				editor.putString("PLAYLIST_MODE", newMode.name());
				// commit writes synchronously, so the loadShuffleMode calls that follow read the
				// new value.
				editor.commit();
				}
			}

		if ( toastMessage != null && toastMessage.length() > 0 )
			{
			showToast(toastMessage);
			}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();

		if ( adapter != null )
			{
			adapter.notifyDataSetChanged();
			}
		}

	/**
	 * Sets the mode on the service and on the list separately, since they may be different
	 * instances, then saves the name under REPEAT_MODE for loadRepeatMode.
	 */
	private void setRepeatMode(RepeatMode newMode, String toastMessage)
		{
		if ( audioService != null )
			{
			audioService.setRepeatMode(newMode);
			}

		if ( playlist != null )
			{
			playlist.repeatMode = newMode;
			}

		updateRepeatIndicator(newMode);
		SharedPreferences settings = getSharedPreferences("com.renrorel.nissasabyan.AudioActivity", MODE_PRIVATE);

		if ( settings != null )
			{
			SharedPreferences.Editor editor = settings.edit();

			if ( editor != null )
				{
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
				}
			}

		if ( toastMessage != null && toastMessage.length() > 0 )
			{
			showToast(toastMessage);
			}
		}

	/**
	 * SHUFFLE only retints the icon and keeps the drawable already set; SEQUENTIAL and any other
	 * value reset the shuffle drawable and dim it.
	 */
	private void updateShuffleIndicator(ShuffleMode mode)
		{
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);

		if ( imageView != null )
			{
			switch ( mode )
				{
				case SEQUENTIAL:
					{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
					}

				case SHUFFLE:
					{
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
					}

				default:
					{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
					}
				}
			}
		}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat
	 * drawable and differ only in tint.
	 */
	private void updateRepeatIndicator(RepeatMode mode)
		{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

		if ( imageView != null )
			{
			switch ( mode )
				{
				case OFF:
					{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
					}

				case ONE_TRACK:
					{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
					}

				case ALL_TRACKS:
					{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
					}

				default:
					{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
					}
				}
			}
		}

	/**
	 * The positive and negative buttons share one listener that switches on the button id, and a
	 * separate listener handles back-press or outside-tap cancellation.
	 */
	private void showPermissionDialog(String messageString, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
		{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(messageString)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
		}

	/**
	 * The item id carries the track index and the group id carries the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
		{
		boolean handled;
		int index = item.getItemId();
		boolean available;
		Intent intent;

		// An item id of -1 goes to the superclass. Every recognised group reports the item as
		// handled, even when its guards skip the action.
		if ( index != -1 )
			{
			switch ( item.getGroupId() )
				{
				case CONTEXT_SUBGROUP_RINGTONE:
					{
					if ( ringtoneMenuEnabled )
						{
						// From Android M the write-settings grant is needed first. The chain is
						// write-settings screen, then storage permission, then setRingtone, and
						// pendingPermissionType and pendingPermissionTrack carry the choice across
						// each step.
						available = canWriteSettings();

						if ( available )
							{
							handleStoragePermissionAndSet(PERMISSION_REQUEST_RINGTONE, index);
							}

						else
							{
							requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
							}
						}

					break;
					}

				case CONTEXT_SUBGROUP_NOTIFICATION_SOUND:
					{
					if ( notificationMenuEnabled )
						{
						available = canWriteSettings();

						if ( available )
							{
							handleStoragePermissionAndSet(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
							}

						else
							{
							requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
							}
						}

					break;
					}

				case CONTEXT_SUBGROUP_ALARM_SOUND:
					{
					if ( alarmMenuEnabled )
						{
						available = canWriteSettings();

						if ( available )
							{
							handleStoragePermissionAndSet(PERMISSION_REQUEST_ALARM_SOUND, index);
							}

						else
							{
							requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, index);
							}
						}

					break;
					}

				case CONTEXT_SUBGROUP_SHARE:
					{
					if ( shareMenuEnabled )
						{
						// buildNowPlayingText returns text already wrapped in listening_to, or an
						// empty string when the item has neither a title nor a uri.
						String nowPlayingText = "";
						intent = null;

						if ( playlist != null )
							{
							AudioItem currentItem = playlist.getItem(index);

							if ( currentItem != null )
								{
								nowPlayingText = buildNowPlayingText(currentItem);

								if ( nowPlayingText.length() == 0 )
									{
									nowPlayingText = getString(R.string.listening_to, AppColors.getDisplayName(this, accentColor));
									}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
								}

							else
								{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}

						else
							{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}

						if ( intent != null )
							{
							startActivity(intent);
							}
						}

					break;
					}

				case CONTEXT_SUBGROUP_TRACK_INFO:
					{
					if ( playlist != null )
						{
						AudioItem infoItem = playlist.getItem(index);

						if ( infoItem != null )
							{
							infoItem.type.isLive();
							// showDialog(3) shows the progress dialog, and onPrepareDialog for id
							// 3 starts the fetch for pendingTrackItem, so the field must be set
							// first.
							pendingTrackItem = infoItem;
							showDialog(3);
							}
						}

					break;
					}

				case CONTEXT_SUBGROUP_DOWNLOAD:
					{
					if ( playlist != null )
						{
						AudioItem downloadItem = playlist.getItem(index);

						// Only cacheable, non-live items are downloaded. The bound service is
						// called directly; without a binding, the same request goes out as a start
						// intent with matching extras.
						if ( downloadItem != null && downloadItem.isCacheable() && ! downloadItem.type.isLive() )
							{
							if ( cacheService != null )
								{
								boolean append = false;
								boolean autoplay = true;
								cacheService.startDownload(downloadItem.uri, append, autoplay);
								}

							else
								{
								intent = new Intent("com.example.audioplayer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.example.audioplayer.extra.FROM_URI", downloadItem.uri);
								intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", true);
								startService(intent);
								}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							}
						}

					break;
					}

				case CONTEXT_SUBGROUP_QUEUE:
					{
					if ( playlist != null )
						{
						AudioItem queueItem = playlist.getItem(index);

						if ( queueItem != null && queueItem.isCacheable() && ! queueItem.type.isLive() )
							{
							if ( cacheService != null )
								{
								boolean append = false;
								boolean autoplay = false;
								cacheService.startDownload(queueItem.uri, append, autoplay);
								}

							else
								{
								intent = new Intent("com.example.audioplayer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.example.audioplayer.extra.FROM_URI", queueItem.uri);
								intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", false);
								startService(intent);
								}
							}
						}

					break;
					}

				case CONTEXT_SUBGROUP_CANCEL:
					{
					// Cancelling needs the bound cache service; there is no intent fallback for
					// it.
					if ( playlist != null && cacheService != null )
						{
						AudioItem cancelItem = playlist.getItem(index);

						if ( cancelItem != null )
							{
							cacheService.cancelDownload(cancelItem.uri);
							}
						}

					break;
					}

				// Play and restart both go through playTrackAt, which also resets the start
				// position to 0.
				case CONTEXT_SUBGROUP_PLAY:
					{
					playTrackAt(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
					}

				case CONTEXT_SUBGROUP_RESTART:
					{
					playTrackAt(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
					}

				case CONTEXT_SUBGROUP_PAUSE:
					{
					// Pause and stop act only when this row is the current track of the playlist
					// the service holds; otherwise the item does nothing.
					if ( audioService != null && playlist != null )
						{
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean alreadyPlaying = isCurrent && playlist.isCurrentIndex(index);

						if ( alreadyPlaying )
							{
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							}
						}

					break;
					}

				case CONTEXT_SUBGROUP_STOP:
					{
					if ( audioService != null && playlist != null )
						{
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean alreadyPlaying = isCurrent && playlist.isCurrentIndex(index);

						if ( alreadyPlaying )
							{
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
							}
						}

					break;
					}

				// For the playing track it seeks to 0 and clears the saved cache progress; for any
				// other track only the cache progress is reset. Rows are redrawn whenever
				// something was reset.
				case CONTEXT_SUBGROUP_REWIND:
					{
					if ( audioService != null && playlist != null )
						{
						boolean serviceNeedsUpdate;
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean alreadyPlaying = isCurrent && playlist.isCurrentIndex(index);

						if ( alreadyPlaying )
							{
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);
							audioService.seekTo(0);

							if ( cacheService != null )
								{
								cacheService.setProgress(playlist.getItemUri(index), 0);
								}

							serviceNeedsUpdate = true;
							}

						else if ( cacheService != null )
							{
							cacheService.setProgress(playlist.getItemUri(index), 0);
							serviceNeedsUpdate = true;
							}

						else
							{
							serviceNeedsUpdate = false;
							}

						if ( serviceNeedsUpdate )
							{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if ( adapter != null )
								{
								adapter.notifyDataSetChanged();
								}
							}
						}

					break;
					}

				case CONTEXT_SUBGROUP_DELETE:
					{
					if ( playlist != null )
						{
						AudioItem deleteItem = playlist.getItem(index);

						if ( deleteItem != null )
							{
							if ( cacheService != null )
								{
								cacheService.deleteCacheItem(deleteItem.uri);
								}

							else
								{
								intent = new Intent("com.example.audioplayer.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.example.audioplayer.extra.FROM_URI", deleteItem.uri);
								startService(intent);
								}
							}
						}

					break;
					}

				default:
					{
					return super.onContextItemSelected(item);
					}
				}

			handled = true;
			}

		else
			{
			handled = super.onContextItemSelected(item);
			}

		return handled;
		}

	/**
	 * Builds the long-press menu for a valid row; the ringtone entry appears only on devices with
	 * a phone radio, as reported by hasCellularService.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
		{
		if ( playlist != null && playlist.isValidIndex(index) )
			{
			AudioItem currentTrack = playlist.getItem(index);

			if ( currentTrack != null )
				{
				menu.setHeaderTitle(currentTrack.title);
				menu.add(CONTEXT_SUBGROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
				}

			else
				{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

			if ( ringtoneMenuEnabled && hasCellularService() )
				{
				menu.add(CONTEXT_SUBGROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
				}

			if ( notificationMenuEnabled )
				{
				menu.add(CONTEXT_SUBGROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
				}

			if ( alarmMenuEnabled )
				{
				menu.add(CONTEXT_SUBGROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
				}

			if ( shareMenuEnabled )
				{
				menu.add(CONTEXT_SUBGROUP_SHARE, index, 0, R.string.audio_context_menu_share);
				}
			}
		}

	/**
	 * Cancels an unfinished info fetch so its callback no longer refers to this instance.
	 */
	@Override
	protected void onDestroy()
		{
		super.onDestroy();

		if ( trackInfoTask != null )
			{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
			}

		pendingTrackItem = null;
		audioService = null;
		}

	@Override
	protected void onPause()
		{
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
		}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, for refreshAdapter to
	 * scroll back to, plus the playlist's playback state and current index. Called from onPause
	 * and before a manual refresh.
	 */
	private void savePlaybackState()
		{
		if ( layoutManager != null )
			{
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if ( firstVisibleIndex == RecyclerView.NO_POSITION )
				{
				firstVisibleIndex = 0;
				}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if ( preferences != null )
				{
				SharedPreferences.Editor editor = preferences.edit();

				if ( editor != null )
					{
					editor.putInt("listIndex", firstVisibleIndex);

					if ( playlist != null )
						{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
						}

					editor.commit();
					}
				}
			}
		}

	/**
	 * Refreshes expandable lists when the activity comes back from being stopped: an EXPANDED
	 * status re-runs the expansion, a SAVED status reloads the file with a one-day age limit, and
	 * other statuses leave the list as it is.
	 */
	@Override
	protected void onRestart()
		{
		super.onRestart();

		if ( playlistExpandable )
			{
			AdManager.refresh();
			PlaylistStatus status = Audio250041_PlaylistManager.readStatus(this);

			if ( status == PlaylistStatus.EXPANDED )
				{
				expandPlaylist();
				}

			else if ( status == PlaylistStatus.SAVED )
				{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
				}
			}
		}

	@Override
	protected void onResume()
		{
		super.onResume();
		}

	@Override
	protected void onStart()
		{
		super.onStart();
		playerMode = PodcastPreferences.getPlayerMode(this);

		if ( ! serviceBound && ! serviceBinding )
			{
			serviceBinding = true;
			// This intent is used only for binding; the extra selects player type 0, the same
			// value the play button sends.
			Intent intent = new Intent("com.renrorel.nissasabyan.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.renrorel.nissasabyan.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}

		if ( ! cacheBound )
			{
			// cacheBound takes bindService's return value at once, so onStop unbinds even if the
			// connection has not arrived yet.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			}

		if ( audioReceiver == null )
			{
			IntentFilter playerFilter = new IntentFilter("com.renrorel.nissasabyan.broadcast.STATE_CHANGED");
			playerFilter.addAction("com.renrorel.nissasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerFilter.addAction("com.renrorel.nissasabyan.broadcast.POSITION_CHANGED");
			playerFilter.addAction("com.renrorel.nissasabyan.broadcast.TRACK_CHANGED");
			playerFilter.addAction("com.renrorel.nissasabyan.broadcast.ERROR");
			playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if ( audioReceiver != null )
				{
				registerReceiver(audioReceiver, playerFilter);
				}
			}

		if ( ringtoneReceiver == null )
			{
			IntentFilter ringtoneFilter = new IntentFilter("com.renrorel.nissasabyan.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.renrorel.nissasabyan.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if ( ringtoneReceiver != null )
				{
				registerReceiver(ringtoneReceiver, ringtoneFilter);
				}
			}

		if ( playlistReceiver == null )
			{
			IntentFilter playlistFilter = new IntentFilter("com.renrorel.nissasabyan.Audio250041.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.renrorel.nissasabyan.Audio250041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.renrorel.nissasabyan.Audio250041.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.renrorel.nissasabyan.Audio250041.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.renrorel.nissasabyan.Audio250041.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if ( playlistReceiver != null )
				{
				registerReceiver(playlistReceiver, playlistFilter);
				}
			}

		// The service is usually not bound yet at this point, so this call typically disables the
		// bar; onServiceConnected calls it again once the service arrives.
		updateSeekBar();
		}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, stops the sync
	 * task, unbinds both services and unregisters all three receivers, mirroring onStart.
	 */
	@Override
	protected void onStop()
		{
		super.onStop();

		if ( playlistExpandable && ! Audio250041_PlaylistManager.isSavingOrExpanding(this) )
			{
			savePlaylist();
			}

		if ( cacheSyncTask != null )
			{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
			}

		if ( serviceBound || serviceBinding )
			{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
			}

		if ( cacheBound )
			{
			unbindService(cacheConnection);
			cacheBound = false;
			}

		if ( audioReceiver != null )
			{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
			}

		if ( ringtoneReceiver != null )
			{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
			}

		if ( playlistReceiver != null )
			{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
			}

		// Dropping these cached views makes the next setTitleText and updateSeekBar look them up
		// again.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
		}

	@Override
	public void onSaveInstanceState(Bundle outBundle)
		{
		super.onSaveInstanceState(outBundle);

		if ( pendingTrackItem != null )
			{
			outBundle.putParcelable("GettingTrackInfo", pendingTrackItem);
			}

		outBundle.putString("LastBad7Html", lastBadHtml);
		outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is taken from the live dialog view, because trackInfoScrollY is only
		// updated here and in showTrackInfo.
		if ( showingTrackInfo && trackInfoView != null )
			{
			View scroll = trackInfoView.findViewById(R.id.scrollview);

			if ( scroll != null )
				{
				trackInfoScrollY = scroll.getScrollY();
				outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}

		outBundle.putString("TrackInfoTitle", trackInfoTitle);
		outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
		outBundle.putString("TrackInfoArtist", trackInfoArtist);
		outBundle.putString("TrackInfoYear", trackInfoYear);
		outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outBundle.putString("TrackInfoDescription", trackInfoDescription);

		outBundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outBundle.putBoolean("NeedRefreshAction", needRefreshAction);
		outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outBundle.putString("StatusText", statusText);
		}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
		{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
		}

	@Override
	public void onBackPressed()
		{
		super.onBackPressed();
		}

	@Override
	protected void onUserLeaveHint()
		{
		}

	/**
	 * Share prefers the service's now-playing text plus the remote uri of the current item; with
	 * no track loaded it builds the text from the playlist's current item. For example, service
	 * text S with a remote item gives listening_to(S) followed by a space and the uri.
	 */
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item)
		{
		boolean handled = false;

		switch ( item.getItemId() )
			{
			case R.id.share:
				{
				String nowPlayingText = "";

				if ( audioService != null && audioService.hasTrack() )
					{
					String serviceText = audioService.getNowPlayingText();

					if ( serviceText != null && serviceText.length() > 0 && ! serviceText.equals(getString(R.string.no_track)) )
						{
						nowPlayingText = getString(R.string.listening_to, serviceText);
						}

					AudioItem currentItem = audioService.getCurrentItem();

					if ( currentItem != null && currentItem.isRemote() )
						{
						if ( nowPlayingText.length() > 0 )
							{
							nowPlayingText += " ";
							}

						nowPlayingText += currentItem.uri;
						}
					}

				else if ( playlist != null && playlist.getCurrentIndex() != -1 )
					{
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
					}

				if ( nowPlayingText.length() == 0 )
					{
					nowPlayingText = getString(R.string.listening_to, AppColors.getDisplayName(this, accentColor));
					}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				handled = true;
				break;
				}

			case R.id.stop:
				{
				if ( audioService != null )
					{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}

				handled = true;
				break;
				}

			case R.id.refresh:
				{
				// The scroll position is saved first so refreshAdapter can restore it when the
				// expanded list arrives.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
				}

			// The shuffle options leave handled false, so the superclass also sees the item after
			// the mode is applied.
			case R.id.shuffle_mode_on:
				{
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;
				}

			case R.id.shuffle_mode_off:
				{
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;
				}

			case R.id.repeat_mode_off:
				{
				if ( playlist != null )
					{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
					}

				break;
				}

			case R.id.repeat_mode_single:
				{
				if ( playlist != null )
					{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
					}

				break;
				}

			case R.id.repeat_mode_all:
				{
				if ( playlist != null )
					{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
					}

				break;
				}

			case R.id.goto_current_track:
				{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
				}
			}

		return ( handled ) || super.onOptionsItemSelected(item);
		}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * is about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
		{
		android.view.MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

		if ( shuffleMenuItem != null )
			{
			SubMenu subMenu = shuffleMenuItem.getSubMenu();

			if ( subMenu != null )
				{
				android.view.MenuItem checkedItem;

				if ( loadShuffleMode() == ShuffleMode.SEQUENTIAL )
					{
					checkedItem = subMenu.findItem(R.id.shuffle_mode_off);
					}

				else
					{
					checkedItem = subMenu.findItem(R.id.shuffle_mode_on);
					}

				if ( checkedItem != null )
					{
					checkedItem.setChecked(true);
					}
				}
			}

		android.view.MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

		if ( repeatMenuItem != null )
			{
			SubMenu subMenu = repeatMenuItem.getSubMenu();

			if ( subMenu != null )
				{
				RepeatMode repeatMode = loadRepeatMode();
				android.view.MenuItem checkedItem = null;
				int checkedItemId = R.id.repeat_mode_off;

				switch ( repeatMode )
					{
					case OFF:
						checkedItemId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						checkedItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						checkedItemId = R.id.repeat_mode_all;
						break;

					default:
						checkedItemId = R.id.repeat_mode_off;
						break;
					}

				checkedItem = subMenu.findItem(checkedItemId);

				if ( checkedItem != null )
					{
					checkedItem.setChecked(true);
					}
				}
			}

		return super.onPrepareOptionsMenu(menu);
		}

	/**
	 * Inflates the options menu. The share item is pinned to the toolbar or removed, and the
	 * refresh item is kept only when needRefreshAction is true.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if ( shareButtonEnabled )
			{
			android.view.MenuItem shareMenuItem = menu.findItem(R.id.share);

			if ( shareMenuItem != null )
				{
				shareMenuItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

				if ( shareMenuItem != null )
					{
					shareMenuItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
					}
				}
			}

		else
			{
			menu.removeItem(R.id.share);
			}

		if ( needRefreshAction )
			{
			refreshMenuItem = menu.findItem(R.id.refresh);

			// An animation requested before the menu existed is started now that refreshMenuItem
			// is set.
			if ( startProgressWhenReady )
				{
				startRefreshAnimation();
				}
			}

		else
			{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
			}

		return super.onCreateOptionsMenu(inflater, menu, false);
		}

	/**
	 * Builds "title (artist, album, year)" using only the parts present, then appends the uri for
	 * remote items. For example, title T with artist R and album L gives "T (R, L)", and title T
	 * with only album L gives "T (L)". An item with no title falls back to its uri.
	 */
	private String buildNowPlayingText(AudioItem currentItem)
		{
		String nowPlayingText = "";

		if ( currentItem != null )
			{
			if ( currentItem.title != null && currentItem.title.length() > 0 )
				{
				nowPlayingText = currentItem.title;
				String artist = currentItem.artist;
				String album = currentItem.album;
				String year = currentItem.year;

				boolean haveArtist = ( artist != null && artist.length() > 0 );
				boolean haveAlbum = ( album != null && album.length() > 0 );
				boolean haveYear = ( year != null && year.length() > 0 );

				if ( haveArtist || haveAlbum || haveYear )
					{
					nowPlayingText = nowPlayingText + " (";

					if ( haveArtist )
						{
						nowPlayingText = nowPlayingText + artist;

						if ( haveAlbum )
							{
							nowPlayingText = nowPlayingText + ", " + album;
							}

						if ( haveYear )
							{
							nowPlayingText = nowPlayingText + ", " + year;
							}
						}

					else if ( haveAlbum )
						{
						nowPlayingText = nowPlayingText + album;

						if ( haveYear )
							{
							nowPlayingText = nowPlayingText + ", " + year;
							}
						}

					else if ( haveYear )
						{
						nowPlayingText = nowPlayingText + year;
						}

					nowPlayingText = nowPlayingText + ")";
					}

				if ( currentItem.isRemote() )
					{
					if ( nowPlayingText.length() > 0 )
						{
						nowPlayingText += " ";
						}

					nowPlayingText += currentItem.uri;
					}
				}

			else if ( currentItem.uri != null && currentItem.uri.length() > 0 )
				{
				nowPlayingText = currentItem.uri;
				}
			}

		// A non-empty result is wrapped in the listening_to template; an empty one stays empty.
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
		}

	/**
	 * Records the request, then either asks for the storage permission, first showing a rationale
	 * dialog when Android says one is due, or, if the permission is already granted, sets the
	 * sound right away and clears the pending state.
	 */
	private void handleStoragePermissionAndSet(int requestCode, int index)
		{
		pendingPermissionType = requestCode;
		pendingPermissionTrack = index;

		if ( android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
			{
			if ( ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) )
				{
				String messageString = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
					{
					@Override
					public final void onClick(DialogInterface clickedDialog, int which)
						{
						switch ( which )
							{
							case DialogInterface.BUTTON_POSITIVE:
								{
								ActivityCompat.requestPermissions(Audio250041.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
								}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								{
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
								}
							}
						}
					};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
					{
					@Override
					public final void onCancel(DialogInterface dialog)
						{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						}
					};

				showPermissionDialog(messageString, listener, cancelListener);
				}

			else
				{
				// The request code goes to requestPermissions unchanged, and
				// onRequestPermissionsResult switches on it (1 ringtone, 2 notification, 3 alarm).
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
				}
			}

		else
			{
			// Request codes 1, 2 and 3 map to the ringtone, notification and alarm types of
			// RingtoneManager.
			switch ( requestCode )
				{
				case PERMISSION_REQUEST_RINGTONE:
					{
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
					}

				case PERMISSION_REQUEST_NOTIFICATION_SOUND:
					{
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
					}

				case PERMISSION_REQUEST_ALARM_SOUND:
					{
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
					}
				}

			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
			}
		}

	/**
	 * Explains the need and, on OK, opens the system screen that manages the write-settings grant
	 * for this app's package. onActivityResult resumes the chain with the stored type and track.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index)
		{
		pendingPermissionType = requestCode;
		pendingPermissionTrack = index;
		String messageString = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
			{
			@Override
			public final void onClick(DialogInterface clickedDialog, int which)
				{
				switch ( which )
					{
					case DialogInterface.BUTTON_POSITIVE:
						{
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.renrorel.nissasabyan"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
						}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
						}
					}
				}
			};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
			@Override
			public final void onCancel(DialogInterface dialog)
				{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
				}
			};

		showPermissionDialog(messageString, onClick, cancelListener);
		}

	/**
	 * Re-checks canWriteSettings instead of trusting resultCode. If the grant is now present, it
	 * continues with the storage step for the stored request; otherwise it clears the pending
	 * state.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		if ( requestCode == REQUEST_WRITE_SETTINGS )
			{
			boolean available = canWriteSettings();

			if ( available )
				{
				if ( pendingPermissionType != - 1 && pendingPermissionTrack != - 1 )
					{
					handleStoragePermissionAndSet(pendingPermissionType, pendingPermissionTrack);
					}
				}

			else
				{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
				}
			}

		super.onActivityResult(requestCode, resultCode, data);
		}

	/**
	 * The track comes from pendingPermissionTrack, set before the request. Both pending fields are
	 * reset afterwards whatever the outcome, including for codes handled by the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
		{
		switch ( requestCode )
			{
			case PERMISSION_REQUEST_RINGTONE:
				{
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					{
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
					}

				break;
				}

			case PERMISSION_REQUEST_NOTIFICATION_SOUND:
				{
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					{
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
					}

				break;
				}

			case PERMISSION_REQUEST_ALARM_SOUND:
				{
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					{
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
					}

				break;
				}

			default:
				{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
				}
			}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
		}

	/**
	 * A bar color of -1 leaves the control background alone; the body color goes to
	 * applyThemeColors, where -1 again means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int bar, int body)
		{
		if ( bar != -1 )
			{
			toolbarColor = bar;
			LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);

			if ( musicLayout != null )
				{
				musicLayout.setBackgroundColor(toolbarColor);
				}
			}

		applyThemeColors(body);
		}

	/**
	 * The parameter hides the field of the same name. With -1, the active tint comes from the
	 * toolbar theme's primary text color; otherwise the given color is used. The inactive tint is
	 * the theme's secondary text color derived from it, or the active tint when the theme has
	 * none.
	 */
	private void applyThemeColors(int accentColor)
		{
		if ( accentColor == -1 )
			{
			int themeResId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);

			if ( themeResId != 0 )
				{
				Context styledContext = ThemeUtils.createThemedContext(this, themeResId);
				activeColor = ThemeUtils.getPrimaryTextColor(styledContext);
				}
			}

		else
			{
			this.activeColor = accentColor;
			}

		inactiveColor = this.activeColor;
		int themeResId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);

		if ( themeResId != 0 )
			{
			Context styledContext = ThemeUtils.createThemedContext(this, themeResId);
			inactiveColor = ThemeUtils.getSecondaryTextColor(styledContext, this.activeColor);
			}

		ImageView playView = (ImageView)findViewById(R.id.play);

		if ( playView != null )
			{
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}

		ImageView pauseView = (ImageView)findViewById(R.id.pause);

		if ( pauseView != null )
			{
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}

		TextView titleView = (TextView)findViewById(R.id.track_title);

		if ( titleView != null )
			{
			titleView.setTextColor(activeColor);
			}

		TextView currentTimeView = (TextView)findViewById(R.id.time_current);

		if ( currentTimeView != null )
			{
			currentTimeView.setTextColor(activeColor);
			}

		ImageView prevView = (ImageView)findViewById(R.id.prev);

		if ( prevView != null )
			{
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}

		ImageView nextView = (ImageView)findViewById(R.id.next);

		if ( nextView != null )
			{
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}

		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);

		if ( shuffleView != null )
			{
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}

		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);

		if ( repeatView != null )
			{
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}

		TextView totalTimeView = (TextView)findViewById(R.id.time_total);

		if ( totalTimeView != null )
			{
			totalTimeView.setTextColor(activeColor);
			}
		}

	/**
	 * Before Android M no runtime grant exists, so writing settings is treated as allowed.
	 */
	private boolean canWriteSettings()
		{
		boolean available = false;
		int sdkVersion = Build.VERSION.SDK_INT;

		if ( sdkVersion >= Build.VERSION_CODES.M )
			{
			available = Settings.System.canWrite(this);
			}

		else
			{
			available = true;
			}

		return available;
		}

	/**
	 * True when telephony is unavailable or the phone type is anything other than NONE; only a
	 * device reporting PHONE_TYPE_NONE counts as having no phone service.
	 */
	private boolean hasCellularService()
		{
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		int phoneType = TelephonyManager.PHONE_TYPE_NONE;
		return ( telephony == null || telephony.getPhoneType() != phoneType );
		}

	// Deferred until the refresh item exists when the options menu isn't created yet.
	private void startRefreshAnimation()
		{
		if ( refreshMenuItem != null )
			{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
			}

		else
			{
			startProgressWhenReady = true;
			}
		}

	/**
	 * Clears the deferred flag even when no menu item exists, so a later onCreateOptionsMenu will
	 * not restart the animation.
	 */
	private void stopRefreshAnimation()
		{
		if ( refreshMenuItem != null )
			{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			}

		startProgressWhenReady = false;
		}

	private void startBlinking()
		{
		if ( timeBlinker != null )
			{
			timeBlinker.start();
			}
		}

	/**
	 * Restores VISIBLE after stopping, because the blinker may have left the label hidden; without
	 * a looked-up label nothing is stopped.
	 */
	private void stopBlinking()
		{
		if ( timeBlinker != null && currentTimeView != null )
			{
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
			}
		}

	private void resetProgress()
		{
		if ( seekBar == null )
			{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
			}

		if ( seekBar != null )
			{
			seekBar.setProgress(0);
			}

		setCurrentTimeText("0:00");
		}

	/**
	 * True only when a cache service is bound, the url is non-empty and the file at the service's
	 * path for it exists.
	 */
	private boolean cacheFileExists(String url)
		{
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
		}

	// Hands a freshly loaded playlist to the service, keeping the service's current track selected.
	private void updateServiceAfterLoad(Playlist loadedList)
		{
		if ( audioService != null && loadedList != null )
			{
			Playlist serviceList = audioService.getPlaylist();

			if ( serviceList != null )
				{
				// When the service already holds this exact instance, no index needs fixing; only
				// the playback state is copied across.
				if ( ! serviceList.isIdenticalTo(playlist) )
					{
					// A different playlist in the service is left alone, and the loaded list is
					// not handed over.
					if ( ! serviceList.isSamePlaylist(loadedList) )
						{
						return;
						}

					// Keeps the service's index if it still points at the service's current item.
					// Otherwise it finds that item in the loaded list, first by item and then by
					// uri. For example, if the loaded list moved the playing uri from row 2 to row
					// 5, the index becomes 5, and -1 leaves the loaded list's own index.
					int index = serviceList.getCurrentIndex();

					if ( index == -1 || ! AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()) )
						{
						AudioItem currentItem = audioService.getCurrentItem();

						if ( currentItem != null )
							{
							index = loadedList.indexOf(currentItem);

							if ( index == -1 )
								{
								index = loadedList.indexOf(currentItem.uri);
								}
							}

						else
							{
							index = -1;
							}
						}

					if ( loadedList.isValidIndex(index) )
						{
						loadedList.setCurrentIndex(index);
						}
					}

				loadedList.playbackState = audioService.getPlaybackState();
				}

			audioService.setPlaylist(loadedList);
			audioService.startPosition = 0;
			}
		}

	/**
	 * Dialog 2 shows the track info and dialog 3 shows progress while it is fetched; any other id
	 * goes to the superclass.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id)
		{
		Dialog dialog = null;

		switch ( id )
			{
			case 2:
				{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
						@Override
						public final void onClick(DialogInterface infoDialog, int which)
							{
							showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
						@Override
						public final void onCancel(DialogInterface infoDialog)
							{
							showingTrackInfo = false;
							}
						})
					.create();

				break;
				}

			case 3:
				{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancelling the progress dialog stops the fetch and removes the dialog, so the
				// next showDialog(3) builds it fresh.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
					@Override
					public final void onCancel(DialogInterface dialog)
						{
						if ( trackInfoTask != null )
							{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
							}
						}
					});

				break;
				}

			default:
				{
				dialog = super.onCreateDialog(id);
				break;
				}
			}

		return dialog;
		}

	/**
	 * For id 2 it copies the stored fields into the view, hiding each section whose text is empty;
	 * for id 3 it starts the background fetch that matches the pending item's kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
		{
		super.onPrepareDialog(id, dialog);

		if ( id == 2 )
			{
			if ( showingTrackInfo && trackInfoView != null )
				{
				TextView titleFieldText = (TextView)trackInfoView.findViewById(R.id.title_text);

				if ( titleFieldText != null )
					{
					if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
						{
						titleFieldText.setText(trackInfoTitle);
						}

					else
						{
						titleFieldText.setText(getString(R.string.track_has_no_title));
						}
					}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistFieldText = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
					{
					if ( artistHeading != null )
						{
						artistHeading.setVisibility(View.VISIBLE);
						}

					if ( artistLine != null )
						{
						artistLine.setVisibility(View.VISIBLE);
						}

					if ( artistFieldText != null )
						{
						artistFieldText.setText(trackInfoArtist);
						artistFieldText.setVisibility(View.VISIBLE);
						}
					}

				else
					{
					if ( artistHeading != null )
						{
						artistHeading.setVisibility(View.GONE);
						}

					if ( artistLine != null )
						{
						artistLine.setVisibility(View.GONE);
						}

					if ( artistFieldText != null )
						{
						artistFieldText.setVisibility(View.GONE);
						}
					}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumFieldText = (TextView)trackInfoView.findViewById(R.id.album_text);

				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
					{
					if ( albumHeading != null )
						{
						albumHeading.setVisibility(View.VISIBLE);
						}

					if ( albumLine != null )
						{
						albumLine.setVisibility(View.VISIBLE);
						}

					if ( albumFieldText != null )
						{
						albumFieldText.setText(trackInfoAlbum);
						albumFieldText.setVisibility(View.VISIBLE);
						}
					}

				else
					{
					if ( albumHeading != null )
						{
						albumHeading.setVisibility(View.GONE);
						}

					if ( albumLine != null )
						{
						albumLine.setVisibility(View.GONE);
						}

					if ( albumFieldText != null )
						{
						albumFieldText.setVisibility(View.GONE);
						}
					}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearFieldText = (TextView)trackInfoView.findViewById(R.id.year_text);

				if ( trackInfoYear != null && trackInfoYear.length() > 0 )
					{
					if ( yearHeading != null )
						{
						yearHeading.setVisibility(View.VISIBLE);
						}

					if ( yearLine != null )
						{
						yearLine.setVisibility(View.VISIBLE);
						}

					if ( yearFieldText != null )
						{
						yearFieldText.setText(trackInfoYear);
						yearFieldText.setVisibility(View.VISIBLE);
						}
					}

				else
					{
					if ( yearHeading != null )
						{
						yearHeading.setVisibility(View.GONE);
						}

					if ( yearLine != null )
						{
						yearLine.setVisibility(View.GONE);
						}

					if ( yearFieldText != null )
						{
						yearFieldText.setVisibility(View.GONE);
						}
					}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastFieldText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
					{
					if ( shoutcastHeading != null )
						{
						shoutcastHeading.setVisibility(View.VISIBLE);
						}

					if ( shoutcastLine != null )
						{
						shoutcastLine.setVisibility(View.VISIBLE);
						}

					if ( shoutcastFieldText != null )
						{
						shoutcastFieldText.setText(trackInfoShoutcast);
						shoutcastFieldText.setVisibility(View.VISIBLE);
						}
					}

				else
					{
					if ( shoutcastHeading != null )
						{
						shoutcastHeading.setVisibility(View.GONE);
						}

					if ( shoutcastLine != null )
						{
						shoutcastLine.setVisibility(View.GONE);
						}

					if ( shoutcastFieldText != null )
						{
						shoutcastFieldText.setVisibility(View.GONE);
						}
					}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionFieldText = (TextView)trackInfoView.findViewById(R.id.description_text);

				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
					{
					if ( descriptionHeading != null )
						{
						descriptionHeading.setVisibility(View.VISIBLE);
						}

					if ( descriptionLine != null )
						{
						descriptionLine.setVisibility(View.VISIBLE);
						}

					if ( descriptionFieldText != null )
						{
						descriptionFieldText.setText(trackInfoDescription);
						descriptionFieldText.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if ( scroll != null )
							{
							// Posted so the scroll runs after layout, when the restored offset
							// fits the description's height.
							scroll.post(new Runnable()
								{
								@Override
								public final void run()
									{
									scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}

				else
					{
					if ( descriptionHeading != null )
						{
						descriptionHeading.setVisibility(View.GONE);
						}

					if ( descriptionLine != null )
						{
						descriptionLine.setVisibility(View.GONE);
						}

					if ( descriptionFieldText != null )
						{
						descriptionFieldText.setVisibility(View.GONE);
						}
					}
				}
			}

		else if ( id == 3 )
			{
			final AudioItem pendingItem = pendingTrackItem;

			if ( pendingItem != null )
				{
				// Live items get HTML metadata unless their uri matches lastBadHtml, in which case
				// the dialog opens at once with empty metadata.
				if ( pendingItem.type.isLive() )
					{
					if ( isNewHtml(pendingItem.uri) )
						{
						pendingTrackItem = pendingItem;
						HtmlTrackInfoTask task = new HtmlTrackInfoTask(new Audio250041_TrackInfoResultListener(this, pendingItem));
						trackInfoTask = task;
						task.execute(new String[]{ pendingItem.uri });
						}

					else
						{
						showTrackInfo(pendingItem, ShoutcastMetadata.empty());
						}
					}

				else
					{
					pendingTrackItem = pendingItem;
					TrackInfoCallback listener = new Audio250041_TrackInfoLoadedCallback(this, pendingItem);

					// Asset paths are prefixed with the playlist folder when it is set, so folder
					// "music" and uri "a.mp3" open "music/a.mp3".
					if ( pendingItem.isAsset() )
						{
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;

						try
							{
							String file = pendingItem.uri;
							String root = playlist != null ? playlist.folder : null;
							String assetName = ( root != null && ! "".equals(root) ) ? root + "/" + file : file;
							task.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetName) });
							}

						catch (IOException exception)
							{
							// If the asset cannot be opened, the pending state is dropped and the
							// dialog is still shown, through a runnable posted to the main
							// handler.
							exception.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;

							if ( handler != null )
								{
								handler.post(new Audio250041_ShowTrackInfoRunnable(this, pendingItem));
								}
							}
						}

					else
						{
						// Items that are not assets have their info read by CacheTrackInfoTask,
						// which is given the uri.
						CacheTrackInfoTask task = new CacheTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{ pendingItem.uri });
						}
					}
				}

			else if ( handler != null )
				{
				// With no pending item, for example after it was cleared, a runnable is posted
				// that reports the info could not be obtained.
				handler.post(new Audio250041_UnableToGetTrackInfoRunnable(this));
				}
			}
		}

	/**
	 * Clears the fetch state at once, then does the dialog work on the main handler, so callers on
	 * any thread can deliver results here. It builds the title, the Shoutcast status block and the
	 * description, then swaps progress dialog 3 for info dialog 2.
	 */
	void showTrackInfo(final AudioItem pendingItem, final ShoutcastMetadata metadata)
		{
		trackInfoTask = null;
		pendingTrackItem = null;

		if ( handler != null )
			{
			handler.post(new Runnable()
				{
				@Override
				public final void run()
					{
					removeDialog(3);
					String newline = System.getProperty("line.separator");
					// Compared by identity with the shared empty instance, which the live-item
					// path passes when it skips the fetch.
					boolean hasMetadata = ( metadata != null && metadata != ShoutcastMetadata.empty() );

					if ( hasMetadata )
						{
						String description = metadata.getSongTitle();
						boolean hasDescription = ( description.length() > 0 );

						if ( hasDescription )
							{
							// With a song title the heading becomes the item title, a blank line
							// and the song title.
							trackInfoTitle = pendingItem.title + newline + newline + description;
							}

						else
							{
							trackInfoTitle = pendingItem.title;
							}

						String statusString;

						// Any non-zero status counts as online.
						if ( metadata.status != 0 )
							{
							statusString = getString(R.string.metadata_status_online);
							}

						else
							{
							statusString = getString(R.string.metadata_status_offline);
							}

						String currentString = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						String peakString = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						String maxString = getString(R.string.metadata_max_listeners, metadata.maxListeners);
						String bitrateString = getString(R.string.metadata_bitrate, metadata.bitrate);

						trackInfoShoutcast = statusString;
						trackInfoShoutcast += newline;
						trackInfoShoutcast += currentString;
						trackInfoShoutcast += newline;
						trackInfoShoutcast += peakString;
						trackInfoShoutcast += newline;
						trackInfoShoutcast += maxString;
						trackInfoShoutcast += newline;
						trackInfoShoutcast += bitrateString;
						}

					else
						{
						trackInfoTitle = pendingItem.title;
						trackInfoShoutcast = "";
						}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = pendingItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(pendingItem.uri);
					}
				});
			}
		}

	/**
	 * False for a null url or for the url recorded in lastBadHtml.
	 */
	private boolean isNewHtml(String url)
		{
		return ( url != null && ! url.equals(lastBadHtml) );
		}

	@Override
	public void onClick(View view)
		{
		if ( view != null )
			{
			int id = view.getId();

			if ( id == R.id.play )
				{
				if ( audioService != null )
					{
					// Play hands the service this screen's list and the list's current index,
					// falling back to 0 only when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentIndex = 0;

					if ( playlist != null )
						{
						currentIndex = playlist.getCurrentIndex();
						}

					intent.putExtra("com.renrorel.nissasabyan.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("com.renrorel.nissasabyan.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					}
				}

			else if ( id == R.id.pause )
				{
				if ( audioService != null )
					{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					}
				}

			else if ( id == R.id.stop )
				{
				if ( audioService != null )
					{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					}
				}

			else if ( id == R.id.prev )
				{
				// When the service holds this list, previous and next are sent to it as rewind and
				// skip actions; otherwise only the list's selection moves and the rows are
				// redrawn.
				if ( isCurrentPlaylistPlaying() )
					{
					Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(intent);
					}

				else if ( playlist != null )
					{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if ( adapter != null )
						{
						adapter.notifyDataSetChanged();
						}
					}

				else
					{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			else if ( id == R.id.next )
				{
				if ( isCurrentPlaylistPlaying() )
					{
					Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(intent);
					}

				else if ( playlist != null )
					{
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if ( adapter != null )
						{
						adapter.notifyDataSetChanged();
						}
					}

				else
					{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			else if ( id == R.id.indicator_shuffle )
				{
				// Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not on the
				// list's field.
				if ( loadShuffleMode() == ShuffleMode.SEQUENTIAL )
					{
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}

				else
					{
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
				}

			else if ( id == R.id.indicator_repeat )
				{
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
				// each step.
				RepeatMode mode = loadRepeatMode();

				switch ( mode )
					{
					case OFF:
						{
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
						}

					case ONE_TRACK:
						{
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
						}

					case ALL_TRACKS:
						{
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
						}

					default:
						{
						break;
						}
					}
				}
			}
		}

	/**
	 * Negative indices from the adapter are ignored.
	 */
	@Override
	public final void onItemClick(int index)
		{
		if ( index >= 0 )
			{
			playTrackAt(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			}
		}

	/**
	 * The intent carries only the file name, so the list to save is published through the
	 * manager's static slot before the service starts.
	 */
	private void savePlaylist()
		{
		Intent intent = new Intent("com.renrorel.nissasabyan.Audio250041.PlaylistManager.action.SAVE", null, this, Audio250041_PlaylistManager.class);
		intent.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.FILENAME", "Audio250041_playlist.json");
		Audio250041_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
		}

	private static String getAnalyticsEventName()
		{
		return ANALYTICS_EVENT_NAME;
		}

	/**
	 * Throws IllegalArgumentException for any type other than ringtone, notification or alarm; its
	 * callers pass only those three.
	 */
	private String getTypeLabel(int ringtoneType)
		{
		String localizedLabel = null;

		switch ( ringtoneType )
			{
			case RingtoneManager.TYPE_RINGTONE:
				{
				localizedLabel = getString(R.string.ringtone);
				break;
				}

			case RingtoneManager.TYPE_NOTIFICATION:
				{
				localizedLabel = getString(R.string.notification_sound);
				break;
				}

			case RingtoneManager.TYPE_ALARM:
				{
				localizedLabel = getString(R.string.alarm_sound);
				break;
				}

			default:
				{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
				}
			}

		return localizedLabel;
		}

	/**
	 * Checks in order: external storage mounted, valid index, not a live stream, and phone service
	 * for ringtones. It then starts SetRingtoneService with the item, the playlist folder and the
	 * type. Each failed check shows a toast naming the sound type.
	 */
	private void setRingtone(int index, int ringtoneType)
		{
		boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

		if ( ! mounted )
			{
			String localizedLabel = getTypeLabel(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, localizedLabel), Toast.LENGTH_LONG).show();
			}

		else
			{
			if ( playlist != null )
				{
				AudioItem selectedItem = null;

				if ( playlist.isValidIndex(index) )
					{
					selectedItem = playlist.getItem(index);
					}

				if ( selectedItem != null )
					{
					boolean isLive = selectedItem.type.isLive();

					if ( isLive )
						{
						String localizedLabel = getTypeLabel(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, localizedLabel), Toast.LENGTH_LONG).show();
						}

					else
						{
						boolean hasPhone = hasCellularService();

						if ( ! hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE )
							{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							}

						else
							{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.renrorel.nissasabyan.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.renrorel.nissasabyan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.renrorel.nissasabyan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
							}
						}
					}

				else
					{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}

			else
				{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}

	/**
	 * Enables the bar only when the service holds this playlist. When a track is loaded it sets
	 * the maximum to the duration, syncs position and labels, and starts progressUpdater if the
	 * track is playing. The change listener is installed again on each call.
	 */
	private void updateSeekBar()
		{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if ( seekBar != null )
			{
			if ( audioService != null && isCurrentPlaylistPlaying() )
				{
				seekBar.setEnabled(true);
				boolean prepared = audioService.hasTrack();

				if ( prepared )
					{
					int serviceDuration = audioService.getDuration();
					seekBar.setMax(serviceDuration);

					// titleView is null after onStop or playTrackAt, so this refreshes the title
					// from the service only at those points.
					if ( titleView == null )
						{
						setTitleText(audioService.getNowPlayingText());
						}

					int servicePosition = audioService.getCurrentPosition();

					if ( servicePosition != - 1 )
						{
						seekBar.setProgress(servicePosition);
						setCurrentTimeText(TimeFormatter.format(servicePosition));
						}

					else
						{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						}

					int trackDuration = audioService.getDuration();

					if ( trackDuration != - 1 )
						{
						setTotalTimeText(TimeFormatter.format(trackDuration));
						}

					else
						{
						setTotalTimeText("0:00");
						}

					if ( audioService.isPlaying() )
						{
						seekBar.postDelayed(progressUpdater, 1000L);
						}
					}

				else
					{
					seekBar.setProgress(0);
					}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
						{
						if ( fromUser && audioService != null )
							{
							if ( isCurrentPlaylistPlaying() )
								{
								// Dragging seeks only while the service holds this list; otherwise
								// only the label follows the thumb.
								audioService.seekTo(progress);
								}

							setCurrentTimeText(TimeFormatter.format(progress));
							}
						}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
						{
						}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
						{
						}
					});

				updatePlayPauseButtons(audioService.isPlaying());
				}

			else
				{
				seekBar.setEnabled(false);
				}
			}
		}

	/**
	 * Shows pause and hides play only when the service is playing this screen's list; every other
	 * case shows play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
		{
		boolean show = ( isPlaying && isCurrentPlaylistPlaying() );

		if ( playButton == null )
			{
			playButton = (ImageButton)findViewById(R.id.play);
			}

		if ( playButton != null )
			{
			if ( show )
				{
				playButton.setVisibility(View.GONE);
				}

			else
				{
				playButton.setVisibility(View.VISIBLE);
				}
			}

		if ( pauseButton == null )
			{
			pauseButton = (ImageButton)findViewById(R.id.pause);
			}

		if ( pauseButton != null )
			{
			if ( show )
				{
				pauseButton.setVisibility(View.VISIBLE);
				}

			else
				{
				pauseButton.setVisibility(View.GONE);
				}
			}
		}

	/**
	 * Selects the index, takes the item through the adapter, and starts the service with that
	 * index. Nothing is sent when the adapter has no item there or no service is bound.
	 */
	private void playTrackAt(int index)
		{
		if ( playlist != null )
			{
			playlist.setCurrentIndex(index);
			}

		PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;

		if ( listAdapter != null )
			{
			item = listAdapter.getItem(index);
			}

		if ( item != null && audioService != null )
			{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.renrorel.nissasabyan.extra.TRACK_INDEX", index);
			startService(intent);

			titleView = null;

			// If the connection has dropped, it binds again with the same play intent;
			// onServiceConnected then updates the seek bar.
			if ( ! serviceBound )
				{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}

			else
				{
				updateSeekBar();
				}
			}
		}

	/**
	 * Stores the text in statusText even when the view is missing, so it is still saved and
	 * restored.
	 */
	private void setTitleText(String titleString)
		{
		statusText = titleString;

		if ( titleView == null )
			{
			titleView = (TextView)findViewById(R.id.track_title);
			}

		if ( titleView != null )
			{
			titleView.setText(titleString);
			}
		}

	private void setCurrentTimeText(String timeText)
		{
		if ( currentTimeView == null )
			{
			currentTimeView = (TextView)findViewById(R.id.time_current);
			}

		if ( currentTimeView != null )
			{
			currentTimeView.setText(timeText);
			}
		}

	private void setTotalTimeText(String timeText)
		{
		if ( totalTimeView == null )
			{
			totalTimeView = (TextView)findViewById(R.id.time_total);
			}

		if ( totalTimeView != null )
			{
			totalTimeView.setText(timeText);
			}
		}

	/**
	 * True whenever the service holds the same playlist, whatever its playback state, so paused or
	 * stopped players also count.
	 */
	private boolean isCurrentPlaylistPlaying()
		{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		}

	public class SetRingtoneReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();

			if ( ! "com.renrorel.nissasabyan.SetRingtoneService.RINGTONE_SET".equals(action) )
				{
				"com.renrorel.nissasabyan.SetRingtoneService.ERROR".equals(action);
				}
			}
		}

	/**
	 * Handles manager broadcasts. Loaded and expanded lists replace the playlist field, take the
	 * saved modes, are synced with the service and shown; a not-loaded answer starts an expansion,
	 * and an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent broadcastIntent)
			{
			String action = broadcastIntent.getAction();

			if ( "com.renrorel.nissasabyan.Audio250041.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
				{
				boolean wasPlayingPlaylist = true;

				// && binds tighter than ||: a missing service or a service holding another list
				// clears the flag, while a service with no list keeps it true.
				if ( audioService == null || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist) )
					{
					wasPlayingPlaylist = false;
					}

				RepeatMode loadedRepeatMode = loadRepeatMode();
				ShuffleMode loadedShuffleMode = loadShuffleMode();
				Playlist loadedList = Audio250041_PlaylistManager.getCurrentPlaylist();

				if ( loadedList != null )
					{
					playlist = loadedList;
					playlist.repeatMode = loadedRepeatMode;
					playlist.shuffleMode = loadedShuffleMode;
					updateServiceAfterLoad(playlist);
					refreshAdapter();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// The freshly loaded list is saved again through the manager right away.
					savePlaylist();

					if ( wasPlayingPlaylist )
						{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						}

					updateSeekBar();

					if ( audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == PlaybackState.Paused )
						{
						startBlinking();
						}
					}
				}

			else if ( "com.renrorel.nissasabyan.Audio250041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
				{
				expandPlaylist();
				}

			else if ( "com.renrorel.nissasabyan.Audio250041.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
				{
				boolean wasPlayingPlaylist = true;

				if ( audioService == null || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist) )
					{
					wasPlayingPlaylist = false;
					}

				RepeatMode loadedRepeatMode = loadRepeatMode();
				ShuffleMode loadedShuffleMode = loadShuffleMode();
				Playlist expandedList = Audio250041_PlaylistManager.getCurrentPlaylist();

				if ( expandedList != null )
					{
					playlist = expandedList;
					playlist.repeatMode = loadedRepeatMode;
					playlist.shuffleMode = loadedShuffleMode;
					updateServiceAfterLoad(playlist);
					refreshAdapter();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					if ( wasPlayingPlaylist )
						{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						}
					}

				stopRefreshAnimation();
				}

			else if ( ! "com.renrorel.nissasabyan.Audio250041.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.renrorel.nissasabyan.Audio250041.PlaylistManager.broadcast.ERROR".equals(action) )
				{
				String statusName = broadcastIntent.getStringExtra("com.renrorel.nissasabyan.PlaylistManager.extra.STATUS");

				if ( statusName != null )
					{
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch ( status )
						{
						case ERROR_EXPANDING:
							{
							stopRefreshAnimation();
							break;
							}

						default:
							{
							break;
							}
						}
					}
				}
			}
		}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			}
		}

	/**
	 * Ignores every player broadcast unless the service holds this screen's playlist. State
	 * changes update the buttons, blinking and title, then redraw the rows; position, text and
	 * error broadcasts update single views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();

			if ( isCurrentPlaylistPlaying() )
				{
				if ( "com.renrorel.nissasabyan.broadcast.STATE_CHANGED".equals(action) )
					{
					String stateName = intent.getStringExtra("com.renrorel.nissasabyan.extra.STATE");
					intent.getIntExtra("com.renrorel.nissasabyan.extra.PLAYER_TYPE", 0);

					// stateName must name a PlaybackState constant, or valueOf throws.
					switch ( PlaybackState.valueOf(stateName) )
						{
						case Preparing:
							{
							if ( audioService != null )
								{
								setTitleText(audioService.getNowPlayingText());
								}

							updatePlayPauseButtons(true);
							stopBlinking();

							if ( seekBar != null )
								{
								seekBar.setProgress(0);
								}

							setCurrentTimeText("0:00");
							break;
							}

						case Stopped:
							{
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlinking();

							if ( statusText != null && ! statusText.equals(getString(R.string.no_track)) )
								{
								setTitleText("");
								}

							break;
							}

						case Playing:
							{
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
							}

						case Paused:
							{
							updatePlayPauseButtons(false);
							startBlinking();
							break;
							}

						default:
							{
							break;
							}
						}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if ( adapter != null )
						{
						adapter.notifyDataSetChanged();
						}
					}

				else if ( "com.renrorel.nissasabyan.broadcast.POSITION_CHANGED".equals(action) )
					{
					if ( seekBar != null )
						{
						int position = intent.getIntExtra("com.renrorel.nissasabyan.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
						}
					}

				else if ( "com.renrorel.nissasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
					{
					String nowPlayingText = intent.getStringExtra("com.renrorel.nissasabyan.extra.NOW_PLAYING_TEXT");

					if ( nowPlayingText != null && nowPlayingText.length() != 0 )
						{
						// A stopped player keeps a blank title rather than showing stale text,
						// unless the title already shows no_track.
						if ( audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track)) )
							{
							nowPlayingText = "";
							}
						}

					else
						{
						// Empty or missing text shows the no_track string.
						nowPlayingText = getString(R.string.no_track);
						}

					setTitleText(nowPlayingText);
					}

				else if ( ! "com.renrorel.nissasabyan.broadcast.TRACK_CHANGED".equals(action) && "com.renrorel.nissasabyan.broadcast.ERROR".equals(action) )
					{
					String errorMessage = intent.getStringExtra("com.renrorel.nissasabyan.extra.ERROR_MESSAGE");

					if ( errorMessage != null )
						{
						setTitleText(errorMessage);
						}
					}
				}
			}
		}

	// Reconciles the cache entries of the playlist with the files on storage and the player state.
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
		{
		/**
		 * Set by the cache connection before execute; the task reads the activity's fields on a
		 * worker thread.
		 */
		Audio250041 activity;

		@Override
		protected final Boolean doInBackground(Object[] params)
			{
			boolean changesMade;

			if ( activity.playlist != null && activity.cacheService != null )
				{
				// Both flags come from the same CacheSettings call, so keeping files and
				// auto-download are always on or off together.
				boolean keepFiles = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isEnabled();

				if ( activity.audioService != null )
					{
					boolean sameAsServiceList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// An empty item never matches a playlist track, so when the service plays
					// another list no track here is treated as current.
					AudioItem servicePlayingTrack = sameAsServiceList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					changesMade = false;

					for ( int i = 0; i < trackCount && ! isCancelled(); ++i )
						{
						AudioItem track = activity.playlist.getItem(i);

						if ( track != null )
							{
							String url = track.uri;
							boolean isSameTrack = track.isSameTrack(servicePlayingTrack);

							if ( activity.cacheService.containsItem(url) )
								{
								CacheItem cacheItem = activity.cacheService.getItem(url);

								// An entry marked saved whose file is missing, or saved while
								// keeping files is off, is marked unsaved.
								if ( cacheItem.saved && ! ( keepFiles && activity.cacheFileExists(url) ) )
									{
									activity.cacheService.setSaved(url, false);
									changesMade = true;
									}

								CacheItem.CacheItemState cachedStatus = cacheItem.state;

								if ( autoDownload && cachedStatus == CacheItem.CacheItemState.QUEUED )
									{
									if ( track.isCacheable() && ! track.type.isLive() )
										{
										boolean append = false;
										boolean autoplay = false;
										activity.cacheService.startDownload(track.uri, append, autoplay);
										}
									}

								else if ( ( cachedStatus == CacheItem.CacheItemState.PLAYING || cachedStatus == CacheItem.CacheItemState.STREAMING ) && ( ! sameAsServiceList || ! isSameTrack ) )
									{
									activity.cacheService.setStatus(url, CacheItem.CacheItemState.STOPPED);
									changesMade = true;
									}
								}

							// The service's current track gets STREAMING or PLAYING while playing
							// and PAUSED while paused; a stopped player leaves its entry as is.
							if ( sameAsServiceList && isSameTrack )
								{
								if ( activity.audioService.isPlaying() )
									{
									if ( activity.audioService.isStreaming() )
										{
										activity.cacheService.setStatus(url, CacheItem.CacheItemState.STREAMING);
										changesMade = true;
										}

									else
										{
										activity.cacheService.setStatus(url, CacheItem.CacheItemState.PLAYING);
										changesMade = true;
										}
									}

								else if ( activity.audioService.isPaused() )
									{
									activity.cacheService.setStatus(url, CacheItem.CacheItemState.PAUSED);
									changesMade = true;
									}
								}
							}
						}
					}

				else
					{
					// Without a player only the saved-file check runs.
					int trackCount = activity.playlist.size();
					changesMade = false;

					for ( int i = 0; i < trackCount && ! isCancelled(); ++i )
						{
						AudioItem track = activity.playlist.getItem(i);

						if ( track != null )
							{
							String url = track.uri;

							if ( activity.cacheService.containsItem(url) && activity.cacheService.getItem(url).saved && ! ( keepFiles && activity.cacheFileExists(url) ) )
								{
								activity.cacheService.setSaved(url, false);
								changesMade = true;
								}
							}
						}
					}
				}

			else
				{
				if ( activity.playlist != null )
					{
					AudioCacheService service = activity.cacheService;
					}

				changesMade = false;
				}

			return new Boolean(changesMade);
			}

		@Override
		protected final void onCancelled()
			{
			}

		@Override
		protected final void onPostExecute(Boolean updated)
			{
			// Rows are redrawn only when the task finished, reported a change and the list view
			// exists.
			if ( ! isCancelled() && updated && activity.recyclerView != null )
				{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if ( adapter != null )
					{
					adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
