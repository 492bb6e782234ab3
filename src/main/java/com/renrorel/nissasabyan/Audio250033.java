/*
 * Shows an audio playlist with play, pause, skip, shuffle, repeat and seek controls, playing
 * through a bound AudioService and tracking downloads through a bound AudioCacheService. The
 * playlist is built from resource arrays in onCreate or, when expandable, loaded and expanded by
 * Audio250033_PlaylistManager, whose broadcasts replace the playlist field and hand it to the
 * player. UI callbacks, three receivers and CacheStatusTask all share the playlist and service
 * fields, and shuffle and repeat modes persist in SharedPreferences. onStart binds and registers,
 * onStop saves, unbinds and unregisters, so UI updates wait for audioService to arrive through the
 * connection callback.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import java.util.concurrent.TimeUnit;

/**
 * Acts as the click listener for the control buttons and as the adapter's row-click and
 * row-context-menu listener, which is why setupTrackList passes this activity three times to the
 * PlaylistAdapter constructor.
 */
public class Audio250033 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Dialog ids for the showDialog, onCreateDialog and onPrepareDialog cycle.
	 * DIALOG_GET_TRACK_INFO is a progress dialog whose prepare step starts the fetch;
	 * showTrackInfo later removes it and shows DIALOG_TRACK_INFO with the results.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Request codes 1 to 3 serve both as runtime storage permission codes and as the value kept in
	 * pendingRequestCode; checkStorageAndSet and onRequestPermissionsResult map them to the
	 * matching RingtoneManager type.
	 */
	private static final int SET_RINGTONE_REQUEST = 1;
	private static final int SET_NOTIFICATION_SOUND_REQUEST = 2;
	private static final int SET_ALARM_SOUND_REQUEST = 3;
	/**
	 * Activity result code for the system write-settings screen, kept apart from 1 to 3 so
	 * onActivityResult can recognise the return from that screen.
	 */
	private static final int SET_WRITE_SETTINGS_REQUEST = 50;

	// Context menu groups
	private static final int MENU_RINGTONE = 1;
	/**
	 * The group id picks the action in onContextItemSelected, while the item id carries the
	 * playlist position of the row, so group values must stay distinct from each other.
	 */
	private static final int MENU_NOTIFICATION_SOUND = 2;
	private static final int MENU_ALARM_SOUND = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	/**
	 * Cache groups 11 to 19 are dispatched in onContextItemSelected to download, preload, cancel,
	 * play, pause, stop, reset or delete a track's cached copy.
	 */
	private static final int MENU_CACHE_DOWNLOAD_LOCAL = 11;
	private static final int MENU_CACHE_PRELOAD_LOCAL = 12;
	private static final int MENU_CACHE_CANCEL = 13;
	private static final int MENU_CACHE_PLAY = 14;
	private static final int MENU_CACHE_PRELOAD_STREAM = 15;
	private static final int MENU_CACHE_PAUSE = 16;
	private static final int MENU_CACHE_STOP = 17;
	private static final int MENU_CACHE_RESET = 18;
	private static final int MENU_CACHE_DELETE = 19;

	/**
	 * Named preference file for the shuffle and repeat modes only; list position, player state and
	 * current track go to the activity's default preferences in savePlaybackState instead.
	 */
	private static final String PREFERENCES_FILENAME = "com.exampledev.nissasabyan.AudioActivity";
	private static final String PREFERENCES_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREFERENCES_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFERENCES_LISTINDEX = "listIndex";
	private static final String PREFERENCES_PLAYER_STATE = "playerState";
	private static final String PREFERENCES_CURRENT_TRACK = "currentTrack";
	/**
	 * File name handed to the playlist manager for load, save and expand, so all three read and
	 * write the same saved playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio250033_playlist.json";
	private static final String MIME_TYPE_TEXT = "text/plain";

	// Saved instance state keys
	private static final String TRACK_INFO_SHOWING = "ShowingTrackInfo";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATUS_TEXT = "StatusText";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	/**
	 * Every key above is written in onSaveInstanceState and read back in onCreate, so a key added
	 * to one must be added to the other.
	 */
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
     * Decides whether the parent activity can be reached
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();
    
	private static boolean isFirstRun = true;
	
	/**
	 * Last toolbar color passed to onToolbarSwatchReady other than -1.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle, saved across recreation; receivers compare it with the
	 * no_track string to decide whether a stopped player blanks the title.
	 */
	private String statusText;
	private View trackInfoView; // Content of the track info dialog
	/**
	 * Scroll offset of the track info dialog: captured in onSaveInstanceState, restored by a
	 * posted scrollTo in onPrepareDialog, and reset to 0 whenever showTrackInfo fills a new
	 * dialog.
	 */
	int trackInfoScrollY;

	/**
	 * Stream uri compared in isNewBadHtml; when a live track's uri equals this value its status
	 * page is not requested again and empty metadata is shown.
	 */
	volatile String lastBadHtml;
	/**
	 * -1 means not yet set; onCreate fills it with the app default, and it names the fallback
	 * share text.
	 */
	int accentColorRes = -1;
	/**
	 * Ringtone request and track position remembered while permission dialogs or the settings
	 * screen are open; -1 in either means nothing pending, and every finish or cancel path resets
	 * both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;
	/**
	 * serviceBinding is set before bindService and serviceBound once connected; onStop unbinds
	 * when either is true, so a bind still in progress is also released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
    
    /**
     * When true, the next service connection or setupTrackList starts track 0; onCreate clears it.
     */
    private boolean pendingRefresh;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed; startRefreshProgress defers through startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; its OK and cancel listeners clear it,
     * showTrackInfo sets it.
     */
    boolean showingTrackInfo;
    /**
     * True when the track resources describe a playlist the manager must expand; decides whether
     * onStop saves the playlist and onRestart reloads it.
     */
    private boolean playlistExpandable;
    
    // View for the playlist display
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**************************
     * Variables used for showing track info
     *************************/
    AudioItem pendingTrack;
    /**
     * Running fetch task; cancelled from the progress dialog's cancel listener and in onDestroy,
     * and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Text shown in the track info dialog, filled by showTrackInfo or the fetch callbacks, read by
     * onPrepareDialog and kept in the saved state so a rotated dialog shows the same values.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoYear;
	
	/**
	 * Flags checked both when the context menu is built and when an item is chosen.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean showShareAction = true;
	
	/**
	 * The playlist on screen. It may be swapped for the service's own instance in
	 * onServiceConnected or for the manager's in PlaylistManagerReceiver, after which both sides
	 * share one object.
	 */
	private Playlist playlist;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cache status refresh started on cache service connection and cancelled in onStop.
	 */
	private CacheStatusTask cacheTask;
	private AudioCacheStore cacheSession;
	private boolean cacheBound;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Reused by showToast so quick taps on shuffle or repeat replace the text of one toast instead
     * of queuing several.
     */
    private Toast toast = null;
    /**
     * Tints for enabled and idle icons; applyThemeColor, called at the end of onCreate and from
     * onToolbarSwatchReady, replaces both starting values.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Created with the activity on the main thread; used to post dialog work out of
     * onPrepareDialog and task callbacks.
     */
    private final Handler handler = new Handler();
    private boolean blinkVisible = false;
    /**
     * Display rotation read at the end of onCreate.
     */
    private int displayRotation = -1;
	
	//Service connection
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is this app's ServiceBinder, which holds a reference to the service;
			// get() gives the live AudioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
            
            // Runs after audioService is set, since updatePlaybackUi reads it to fill the seek bar
            // and times.
            updatePlaybackUi();

            // A paused player on this playlist must blink the current time again, because a new
            // activity starts with the blink stopped.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && isPlayingCurrentPlaylist()) {
            	if (blinkController != null) {
            		blinkController.start();
            	}
            }
            
            if ((playlist != null) && (audioService != null)) {
            	Playlist servicePlaylist = audioService.getPlaylist();
            	// A service with no tracks takes our playlist and starts at position 0 without
            	// resuming an earlier position.
            	if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
            		audioService.setPlaylist(playlist);
            		audioService.startPosition = 0;
        			audioService.setResumePlayback(false);
            	}
            	else  if (playlist.isSamePlaylist(servicePlaylist)) {
            		playlist = servicePlaylist;
            		audioService.startPosition = 0;
            		audioService.setResumePlayback(false);
            		
            		// Let the track list know that the playlist has changed
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) 
                        		adapter;
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
            	}
                
                // A refresh requested before the service arrived starts the first track now.
                if (pendingRefresh) {
                	playTrack(0);
                	pendingRefresh = false;
                }
            }
            // Indicators follow the stored modes rather than the service's modes.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};

	private AudioService audioService;
	/**
	 * Connection for AudioCacheService: selects this activity's cache file, then starts
	 * CacheStatusTask to reconcile each row's cache state.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
    		
			// Set the current cache
			cacheService.switchCache("Audio250033_cache.dat");
			// Bring the rows' cache states in line with the saved files and the player
			cacheTask = new CacheStatusTask();
			// The task reads the playlist and both services through this field in the background,
			// so it must be set before execute.
			cacheTask.activity = Audio250033.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// cacheService itself stays set; only cacheBound and cacheSession are cleared.
			cacheSession = null;
		}
	};

	private AudioCacheService cacheService;

	// Blinks the current time while playback is paused
	private BlinkController blinkController = new BlinkController(
		new Runnable() {
			
			@Override
			public void run() {
				if (currentTimeView != null) {
					if (blinkVisible) {
    					currentTimeView.setVisibility(View.VISIBLE);
					} else {
    					currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		}
	);
	
	/**
	 * Mirrors player broadcasts into the controls. Every broadcast is ignored while the service is
	 * playing some other playlist or is not connected.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.renrorel.nissasabyan.broadcast.STATE_CHANGED".equals(action)) {
				String stateExtra = intent.getStringExtra(
						"com.renrorel.nissasabyan.extra.STATE");
				int playerTypeExtra = intent.getIntExtra(
							"com.renrorel.nissasabyan.extra.PLAYER_TYPE", 0);
				
				// The extra must carry the name of a PlaybackState constant, as Enum.valueOf
				// accepts nothing else.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);

				switch (state) {
					// A new track is preparing: show its title, show the pause button, stop
					// blinking and reset progress to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						
		    			if ((blinkController != null) && 
		    					(currentTimeView != null)) {
		    				blinkController.stop();
		    				currentTimeView.setVisibility(View.VISIBLE);
		    			}

		    			if (seekBar != null) {
		    				seekBar.setProgress(0);
		    			}
    	    			setCurrentTimeText("0:00");
					    break;
					    
					case Playing:
				        updatePlaybackUi();
	            		updatePlayPauseButtons(true);
		    			
		    			if ((blinkController != null) && 
		    					(currentTimeView != null)) {
		    				blinkController.stop();
		    				currentTimeView.setVisibility(View.VISIBLE);
		    			}
	    				break;
	    				
	    			// Paused keeps the position shown and blinks it.
	    			case Paused:
	    	    		updatePlayPauseButtons(false);
		    			if (blinkController != null) {
		    				blinkController.start();
		    			}
	    				break;
	    				
	    			case Stopped:
		    			// onStop sets seekBar to null, so it is looked up again before being
		    			// reset.
		    			if (seekBar == null) {
		   					seekBar = (SeekBar) findViewById(
		   							R.id.seekbar);
		    			}
		    			if (seekBar != null) {
		    				seekBar.setProgress(0);
		    			}
    	    			setCurrentTimeText("0:00");
	    	    		updatePlayPauseButtons(false);
		    			if ((blinkController != null) && 
		    					(currentTimeView != null)) {
		    				blinkController.stop();
		    				currentTimeView.setVisibility(View.VISIBLE);
		    			}
		    			// A stopped player blanks the title unless the title already shows the
		    			// no_track text.
		    			if (statusText != null) {
	   					if (!statusText.equals(getString(R.string.no_track))) {
	   						setTrackTitle("");
	   					}
		    			}
	    				break;

	    			default:
	    				break;
	    		}
							
				// Let the track list know that the playlist has changed
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			
		else if ("com.renrorel.nissasabyan.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do when the track changes
			}
			
		else if ("com.renrorel.nissasabyan.broadcast.POSITION_CHANGED".equals(action)) {
			// The extra is the position used both for the seek bar progress and, through
			// TimeFormatter, for the time text.
			if (seekBar != null) {
   				int position = intent.getIntExtra(
   						"com.renrorel.nissasabyan.extra.SEEK_POSITION", 0);
   				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			}
			}
			
		else if ("com.renrorel.nissasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra(
						"com.renrorel.nissasabyan.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track. Otherwise, while stopped with a title
				// other than no_track showing, the new text is replaced by an empty string.
				if ((trackTitle == null) || (trackTitle.length() == 0)) {
					trackTitle = getString(R.string.no_track);
				}

				else {
					// Check if we're stopped
					boolean isStopped = false;
					if (audioService != null) {
						AudioService.PlaybackState state = audioService.getPlaybackState();
						isStopped = (state == AudioService.PlaybackState.Stopped);
					}

					// If we're stopped and the status text is not default
					// text (e.g. "No Track"), blank out the status text.
					if (isStopped && (statusText != null)) {
						if (!statusText.equals(getString(R.string.no_track))) {
							trackTitle = "";
						}
					}
				}
	    		setTrackTitle(trackTitle);
			}
			
		else if ("com.renrorel.nissasabyan.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra(
						"com.renrorel.nissasabyan.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
			    	setTrackTitle(errorMessage);
				}
			}
		}		
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Neither broadcast is acted upon
			if ("com.renrorel.nissasabyan.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.renrorel.nissasabyan.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's answers: a loaded or expanded playlist replaces the field, a
	 * failed load starts an expansion, and an expansion error ends the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.renrorel.nissasabyan.Audio250033.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it asks whether the service
				// has no playlist or was playing the old one; only then does the service receive
				// the new playlist.
				boolean forwardToService = (audioService != null) && 
					((audioService.getPlaylist() == null) || 
					audioService.getPlaylist().isSamePlaylist(playlist));
				// Stored modes override whatever modes came with the loaded playlist.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist expandedPlaylist = Audio250033_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
	    			playlist = expandedPlaylist;
	    			playlist.repeatMode = repeatMode;
	    			playlist.shuffleMode = shuffleMode;
					
			    	// Sync current play position and queue position between the 
					// received expandedPlaylist (playlist) and the service's playlist
			    	syncPlaylistPosition(playlist);

					setupTrackList(); // Calls notifyDataSetChanged
	    			updateShuffleIndicator(loadShuffleMode());
	    			updateRepeatIndicator(loadRepeatMode());
					// A freshly loaded playlist is written back through the manager; the expanded
					// branch below does not save, because expandPlaylist already asks the manager
					// to save after expanding.
					savePlaylist();
		    		if (forwardToService) {
	    				audioService.setPlaylist(playlist);
	    				audioService.startPosition = 0;
		    		}
		    		updatePlaybackUi();
		    		if (audioService != null) {
			            // Restores the paused blink when the player is paused on this playlist.
			            if (isPlayingCurrentPlaylist()) {
			            	if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					            if (blinkController != null) {
					            	blinkController.start();
					            }
			            	}
			            }
		    		}
				}
			}
			else if ("com.renrorel.nissasabyan.Audio250033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.renrorel.nissasabyan.Audio250033.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved
			}
			else if ("com.renrorel.nissasabyan.Audio250033.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same replacement as PLAYLIST_LOADED without the save, the playback UI refresh or
				// the blink restore.
				boolean forwardToService = (audioService != null) && 
					((audioService.getPlaylist() == null) || 
					audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist expandedPlaylist = Audio250033_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
	    			playlist = expandedPlaylist;
	    			playlist.repeatMode = repeatMode;
	    			playlist.shuffleMode = shuffleMode;
					
			    	// Sync current play position and queue position between the 
					// received expandedPlaylist (playlist) and the service's playlist
			    	syncPlaylistPosition(playlist);

					setupTrackList(); // Calls notifyDataSetChanged
	    			updateShuffleIndicator(loadShuffleMode());
	    			updateRepeatIndicator(loadRepeatMode());
		    		if (forwardToService) {
	    				audioService.setPlaylist(playlist);
	    				audioService.startPosition = 0;
		    		}
				}
				// Runs even when the manager returned no playlist, so the spinner never stays on
				// after an expansion finishes.
				stopRefreshProgress();
			}
			else if ("com.renrorel.nissasabyan.Audio250033.PlaylistManager.broadcast.ERROR".equals(action)) {
				// This local hides the statusText field; it holds a PlaylistStatus name, and only
				// ERROR_EXPANDING stops the spinner.
				String statusText = intent.getStringExtra(
						"com.renrorel.nissasabyan.PlaylistManager.extra.STATUS");
				if (statusText != null) {
  					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
   					switch (status) {
   						case ERROR_EXPANDING:
	   	    				stopRefreshProgress();
   							break;
   						default:
   							break;
   					}
				}
			}
		}
	}

	/**
	 * Aligns the given playlist's current index and playback state with the service's playlist and
	 * then installs it in the service. Unless the two are identical, a different playlist (by
	 * isSamePlaylist) returns early and leaves the service untouched.
	 */
	private void syncPlaylistPosition(
			Playlist audioPlaylist) {
    	if ((audioService != null) && (audioPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Identity is checked against the playlist field while sameness is checked against
				// the argument; both callers pass the field itself.
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					// Our playlist may be in a different order in queue and sequential mode, so
        			// reset currentTrackPosition in our playlist so that it
        			// equals currentTrackPosition in the service playlist.
					if (!servicePlaylist.isSamePlaylist(audioPlaylist)) {
						return;
					}
					int currentTrackPosition = 
							servicePlaylist.getCurrentIndex();
					// Example: the service's current index is 3 but item 3 is not the item it
					// plays, so the playing item is looked up in our list, first as an item and
					// then by its uri; if found at 5, our index becomes 5.
					if ((currentTrackPosition == -1) || 
						!AudioItem.areSame(servicePlaylist.getItem(
								currentTrackPosition),
								audioService.getCurrentItem())) {
						// currentTrackPosition isn't set or doesn't match the
						// service's current track, so look that track up in
						// our playlist.
						AudioItem currentTrack = 
								audioService.getCurrentItem();
						if (currentTrack != null) {
							currentTrackPosition = 
								audioPlaylist.indexOf(currentTrack);
							if (currentTrackPosition == -1) {
								String streamUri = 
										currentTrack.uri;
								currentTrackPosition =
										audioPlaylist.indexOf(streamUri);
							}
						}
						else {
							currentTrackPosition = -1;
						}
					}

    				// An index that is -1 or out of range leaves our current index as it was.
    				if (audioPlaylist.isValidIndex(currentTrackPosition)) {
        				audioPlaylist.setCurrentIndex(currentTrackPosition);
    				}
        		}
        		// Copied even when the lists are identical, so the rows show the player's state.
        		audioPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Replace the current playlist used by the service with the 
    		// new playlist.
			audioService.setPlaylist(audioPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Updates the seek bar and time once and reposts itself every 1000 ms while the service
	 * reports playing; when playback stops the chain ends until updatePlaybackUi posts it again. A
	 * position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
	  		getEventName();
	  		getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio250033_activity_title);
	}
    
    @Override
    protected boolean getHandleCustomWindowColor() {
	    return false;
    }

    /**
     * @return The type of the currently loaded activity as a non-localized String for analytics
     */
    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
	    return true;
    }

    /**
     * Return from the write-settings screen: with permission now granted the pending request
     * continues to the storage check; without it the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode == SET_WRITE_SETTINGS_REQUEST) {
    		if (canWriteSettings()) {
        		if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
        			checkStorageAndSet(pendingRequestCode, pendingTrackIndex);
        		}
    		}
    		else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
    		}
    	}
    	
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
            if (view != null) {
            	int viewId = view.getId();
                if (viewId == R.id.play) {
                    if (audioService != null) {
                        // The service receives our playlist on every play press, so playing from
                        // here switches the player to this list.
                        audioService.setPlaylist(playlist);
            			audioService.startPosition = 0;
                        Intent audioIntent = new Intent(audioService.getPlayAction(), 
                                null, this, audioService.getClass());

                        audioIntent.putExtra("com.renrorel.nissasabyan.extra.TRACK_INDEX", 
                        		playlist != null ? playlist.getCurrentIndex() : 0);

                        audioIntent.putExtra("com.renrorel.nissasabyan.extra.PLAYER_TYPE", 
                        		0);
                        startService(audioIntent);
            		  	getEventName();
            		  	getActivityTitleForAnalytics();
                    }
                }
                else if (viewId == R.id.pause) {
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), 
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                else if (viewId == R.id.stop) {
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), 
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                else if (viewId == R.id.prev) {
                	if (isPlayingCurrentPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getRewindAction(), 
                                null, this, audioService.getClass());
                        startService(prevIntent);
                	}
                	else if (playlist != null) {
                		playlist.previous();
			            RecyclerView.Adapter adapter = recyclerView.getAdapter();
			            if (adapter != null) {
			                adapter.notifyDataSetChanged();
			            }
                	}
                	else {
						Toast toast = Toast.makeText(this,
	                    		R.string.error_no_playlist, 
								Toast.LENGTH_LONG);
	                    toast.show();;
                	}
                }
                else if (viewId == R.id.next) {
                	if (isPlayingCurrentPlaylist()) {
	                    Intent nextIntent = new Intent(audioService.getSkipAction(), 
	                            null, this, audioService.getClass());
	    	    		startService(nextIntent);
                	}
                	else if (playlist != null) {
                		playlist.next(Playlist.AdvanceReason.MANUAL);
			            RecyclerView.Adapter adapter = recyclerView.getAdapter();
			            if (adapter != null) {
			                adapter.notifyDataSetChanged();
			            }
                	}
                	else {
						Toast toast = Toast.makeText(this,
	                    		R.string.error_no_playlist, 
								Toast.LENGTH_LONG);
	                    toast.show();;
                	}
                }
                else if (viewId == R.id.indicator_shuffle) {
                    // Toggles between SEQUENTIAL and SHUFFLE, showing the matching toast.
                    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
            			applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
            				getString(R.string.audio_shuffle_is_on));
                    }
                    else {
            			applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
            				getString(R.string.audio_shuffle_is_off));
                    }
                }
                else if (viewId == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = loadRepeatMode();

                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF on each press.
                    switch (repeatMode) {
                    	case OFF:
                			applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
                				getString(R.string.repeating_current_song));
                    		break;
                    	case ONE_TRACK:
                			applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
                    			getString(R.string.repeating_all_songs));
                    		break;
                    	case ALL_TRACKS:
                			applyRepeatMode(Playlist.RepeatMode.OFF, 
                    			getString(R.string.repeat_is_off));
                    		break;
                    }
                }
            }
    }
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        int groupId = item.getGroupId();
        
        boolean selectionValid = true;
        if (id == -1) { selectionValid = false; }
        if (selectionValid) {
        	switch (groupId) {
        		case MENU_RINGTONE:
            		if (ringtoneMenuEnabled) {
			    		// Write-settings access is checked first; without it the request is parked
			    		// and the settings screen offered, and onActivityResult resumes it.
			    		if (canWriteSettings()) {
			    			checkStorageAndSet(SET_RINGTONE_REQUEST, id);
			    		}
			    		else {
			    			requestWriteSettingsPermission(SET_RINGTONE_REQUEST, id);
			    		}
    				}
        			break;
        		case MENU_NOTIFICATION_SOUND:
            		if (notificationMenuEnabled) {
			    		if (canWriteSettings()) {
			    			checkStorageAndSet(SET_NOTIFICATION_SOUND_REQUEST, id);
			    		}
			    		else {
			    			requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_REQUEST, id);
			    		}
    				}
        			break;
                	
                case MENU_ALARM_SOUND:
                	if (alarmMenuEnabled) {
    		    		if (canWriteSettings()) {
    		    			checkStorageAndSet(SET_ALARM_SOUND_REQUEST, id);
    		    		}
    		    		else {
    		    			requestWriteSettingsPermission(SET_ALARM_SOUND_REQUEST, id);
    		    		}
	    			}
                	break;
                	
                case MENU_SHARE:
                	if (shareMenuEnabled) {
        		    	Intent shareIntent = null;
        		    	if (playlist != null) {
        		    		AudioItem track = playlist.getItem(id);
        		    		if (track != null) {
        		    			// An empty description falls back to the listening_to text naming
        		    			// the accent color's display name.
        		    			String status = describeTrack(track);
					    		if (status.length() == 0) {
				    	            status = getString(R.string.listening_to, 
				    	            		AppColors.getDisplayName(this, accentColorRes));
					    		}
			            		shareIntent = new Intent(Intent.ACTION_SEND);
			            		shareIntent.setType(MIME_TYPE_TEXT); 
			            		shareIntent.putExtra(Intent.EXTRA_TEXT, status);
        		    		} else {
		    		            Toast toast = Toast.makeText(this, 
		    		            		R.string.error_could_not_get_selected_item, 
		    		            		Toast.LENGTH_LONG);
		    		            toast.show();
        		    		}
        		    	} else {
		                    Toast toast = Toast.makeText(this, 
		                    		R.string.error_no_playlist, 
		                    		Toast.LENGTH_LONG);
		                    toast.show();
        		    	}

            		  	if (shareIntent != null) {
            				startActivity(shareIntent);
            			}
            		}
    				break;
                	
                case MENU_TRACK_INFO:
		    		if (playlist != null) {
      		    		AudioItem track = playlist.getItem(id);
						if (track != null) {
				    		track.type.isLive();
							// The progress dialog's onPrepareDialog reads pendingTrack and starts
							// the fetch.
							pendingTrack = track;
							showDialog(DIALOG_GET_TRACK_INFO);			
						}
		    		}
	                break;
                	
                case MENU_CACHE_DOWNLOAD_LOCAL:
                	if (playlist != null) {
                		AudioItem track = playlist.getItem(id);
                		if (track != null) {
                			// Only cacheable, non-live tracks are downloaded; with the cache
                			// service bound the call is direct, otherwise an intent starts the
                			// service with the same uri. The third argument and AUTOPLAY are true
                			// here and false for preloading below.
                			if (track.isCacheable() && 
                					!track.type.isLive()) {
                				if (cacheService != null) {
                					cacheService.startDownload(track.uri, 
                							false, true);
                				}
                				else {
                	    			Intent intent = new Intent(
                	    					"com.example.audioplayer.AudioCache.action.DOWNLOAD", 
                	    					null, getApplicationContext(), 
                	    					AudioCacheService.class);
                	        		intent.putExtra(
                	        				"com.example.audioplayer.extra.FROM_URI", 
											track.uri);
                	        		intent.putExtra(
                	        				"com.example.audioplayer.extra.AUTOPLAY", 
											true);
                	   	        	startService(intent);
                				}
                		  		getEventName();
                		  		getActivityTitleForAnalytics();
                			}
                		}
                	}
                	break;
                	
                case MENU_CACHE_PRELOAD_LOCAL:
                	if (playlist != null) {
                		AudioItem track = playlist.getItem(id);
                		if (track != null) {
                			if (track.isCacheable() && 
                					!track.type.isLive()) {
                				if (cacheService != null) {
                					cacheService.startDownload(track.uri, 
                							false, false);
                				}
                				else {
                	    			Intent intent = new Intent(
                	    					"com.example.audioplayer.AudioCache.action.DOWNLOAD", 
                	    					null, getApplicationContext(), 
                	    					AudioCacheService.class);
                	        		intent.putExtra(
                	        				"com.example.audioplayer.extra.FROM_URI", 
											track.uri);
                	        		intent.putExtra(
                	        				"com.example.audioplayer.extra.AUTOPLAY", 
											false);
                	   	        	startService(intent);
                				}
                			}
                		}
                	}
                	break;

                case MENU_CACHE_CANCEL:
                	// Cancelling needs the bound cache service; there is no intent fallback.
                	if ((playlist != null) && (cacheService != null)) {
                		AudioItem track = playlist.getItem(id);
                		if (track != null) {
                			cacheService.cancelDownload(track.uri);
                		}
                	}
                	break;
                	
                case MENU_CACHE_PLAY:
                	playTrack(id);
              	  	getEventName();
              	  	getActivityTitleForAnalytics();
                	break;
                	
                case MENU_CACHE_PRELOAD_STREAM:
	                playTrack(id);
              	  	getEventName();
              	  	getActivityTitleForAnalytics();
	                break;
	                
                case MENU_CACHE_DELETE:
                	if (playlist != null) {
                		AudioItem track = playlist.getItem(id);
                		if (track != null) {
                			if (cacheService != null) {
                				cacheService.deleteCacheItem(track.uri);
                			}
                			else {
                    			Intent intent = new Intent(
                    					"com.example.audioplayer.AudioCache.action.DELETE", 
                    					null, getApplicationContext(), 
                    					AudioCacheService.class);
                        		intent.putExtra(
                        				"com.example.audioplayer.extra.FROM_URI", 
    									track.uri);
                            	startService(intent);
                			}
                		}
                	}
                	break;
                   	
                case MENU_CACHE_PAUSE:
                	if ((audioService != null) && (playlist != null)) {
                		// Pause and stop act only when the player runs this playlist and the
                		// chosen row is its current track.
                		if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(id)) {
                			audioService.startPosition = 0;
                			audioService.setResumePlayback(false);
                   			Intent resumeIntent = new Intent(audioService.getPauseAction(), 
                    				null, this, audioService.getClass());
                			startService(resumeIntent);
                		}
					}
                   	break;
                   	
                case MENU_CACHE_STOP:
                	if ((audioService != null) && (playlist != null)) {
                		if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(id)) {
                			audioService.startPosition = 0;
                			audioService.setResumePlayback(false);
                   			Intent resumeIntent = new Intent(audioService.getStopAction(), 
                    				null, this, audioService.getClass());
                			startService(resumeIntent);
                		}
					}
                   	break;
                     	
                case MENU_CACHE_RESET:
                // Reset rewinds the player to 0 for the current track and sets the cached progress
                // to 0 for any track; the rows redraw only when something was reset.
                boolean needUpdate = false;
                	if ((audioService != null) && (playlist != null)) {
                		if (isPlayingCurrentPlaylist() && 
                				playlist.isCurrentIndex(id)) {
                			audioService.startPosition = 0;
                			audioService.setResumePlayback(false);
                			audioService.seekTo(0);
                			needUpdate = true;
                			if (cacheService != null) {
                    			cacheService.setProgress(
                    					playlist.getItemUri(id), 0);
                			}
                		}
                		else if (cacheService != null) {
                			cacheService.setProgress(
                					playlist.getItemUri(id), 0);
                			needUpdate = true;
                		}
					}
                	if (needUpdate) {
			            RecyclerView.Adapter adapter = recyclerView.getAdapter();
			            if (adapter != null) {
			                adapter.notifyDataSetChanged();
			            }
                	}
                   	break;

                default:
                	return super.onContextItemSelected(item);
           }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio250033_activity_title);
		
        // The controls live in a ViewStub; inflating it swaps in the music_controls layout so the
        // buttons below can be found. NO_ID keeps the inflated root's own id.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
       		musicControls.setLayoutResource(R.layout.music_controls);
       		musicControls.setInflatedId(View.NO_ID);
       		View inflated = musicControls.inflate();
       		if (inflated == null) {
       			// Inflate failed, hide the ViewStub
       			musicControls.setVisibility(View.GONE);
       		}
       		}
       	// The buttons may already be cached, so they are looked up only when still null.
       	if (playButton == null) {
       		playButton = (ImageButton)
       				findViewById(R.id.play);
       	}
       	if (playButton != null) {
       		playButton.setOnClickListener(this);
       	}
       	if (pauseButton == null) {
       		pauseButton = (ImageButton)
       				findViewById(R.id.pause);
       	}
       	if (pauseButton != null) {
       		pauseButton.setOnClickListener(this);
       	}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Get the recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
		
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// Initialize accent color
		if (accentColorRes == -1) {
			accentColorRes = AppColors.getDefaultColor(this);
		}

		boolean showingOrGettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(
					TRACK_INFO_SHOWING);
			lastBadHtml = savedInstanceState.getString(
					LAST_BAD_HTML);
			pendingTrack = savedInstanceState.getParcelable(
					GETTING_TRACK_INFO);
			// True when a fetch was pending or the info dialog was open; onCreate then loads the
			// playlist with max age 0 rather than one day.
			showingOrGettingTrackInfo = (pendingTrack != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(
					TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(
					TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(
					TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(
					TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(
					TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(
					TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(
					TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			// A restored title is shown at once rather than waiting for the service.
			if (statusText != null) {
            	setTrackTitle(statusText);
            }
			startProgressWhenReady = savedInstanceState.getBoolean(
					START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(
					NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(
					PLAYLIST_IS_EXPANDABLE);
		}
		
		pendingRefresh = false;
		
		// With the manager idle, the resource arrays decide between loading an expandable playlist
		// and building a fixed one here.
		if (!Audio250033_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio250033_track_types, 
					R.array.Audio250033_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// The playlist hasn't been loaded yet so we'll attempt
				// to load it from the saved file
				loadPlaylist(
						(showingTrackInfo || showingOrGettingTrackInfo) ? 0 : 
							TimeUnit.DAYS.toMillis(1)); 
			}
			else {
            	// The playlist isn't expandable, so build it directly
            	// from the track resources.
    			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
    					this);
    			// Same name as expandPlaylist uses for this activity's playlist.
    			builder.name = "Audio250033/playlist_731007_245788_250033";
    			Playlist.PlaylistBuilder trackBuilder = builder.addTracks(
    							this, 
    							R.array.Audio250033_track_files, 
    							R.array.Audio250033_track_titles,
    							R.array.Audio250033_track_descriptions,
    							R.array.Audio250033_track_types);
    			trackBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
    			trackBuilder.shuffleMode = loadShuffleMode();
    			trackBuilder.repeatMode = loadRepeatMode();
    			trackBuilder.activityClassName = getClass().getName();
				playlist = trackBuilder.build(); 
				setupTrackList();
			}
		}
		else {
			// The manager already holds the playlist, so we don't load it here; its list shows
			// until the manager's broadcast brings the new one.
			playlist = Audio250033_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				setupTrackList();
			}
			// On a fresh start the expandable flag is worked out; after recreation the saved
			// values are kept.
			if (savedInstanceState == null) {
		    	playlistExpandable = Playlist.isExpandable(this, 
						R.array.Audio250033_track_types, 
						R.array.Audio250033_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion already running shows the refresh spinner, or marks it to start once
			// the menu exists.
			if (Audio250033_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is showing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
        
        Display display = ((WindowManager) getSystemService(
        		Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	displayRotation = display.getRotation();
        }
		// -1 makes applyThemeColor take the icon colors from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

    	switch (id) {
		    case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		    	
			    // Set the dialog properties
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder.setIcon(android.R.drawable.ic_dialog_info)
		            .setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
			    	  		showingTrackInfo = false;
			            }
			        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
			        	public void onCancel(DialogInterface dialog) {
			     	  		showingTrackInfo = false;
			        	}
			        })
		            .create();
		    	break;
		    	
		    case DIALOG_GET_TRACK_INFO:
				final ProgressDialog getTrackInfoDialog = new ProgressDialog(
						this);
				getTrackInfoDialog.setMessage(getString(
						R.string.getting_track_info));
				getTrackInfoDialog.setIndeterminate(true);
				getTrackInfoDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrack = null;
									// Remove the dialog from the screen
									removeDialog(DIALOG_GET_TRACK_INFO);
								}
							}
				});
				dialog = getTrackInfoDialog;
				break;
		    	
		    default:
		    	dialog = super.onCreateDialog(id);
		    	break;
		}
		return dialog;
	}

	@Override
    @SuppressWarnings("deprecation")
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    	if (showShareAction) {
	    	// Always show the share item as an action
 			MenuItem shareActionItem = menu.findItem(R.id.share);
			if (shareActionItem != null) {
	        	shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareActionItem != null) {
					shareActionItem.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareActionItem.setIcon(
							R.drawable.ic_share_black_24dp);
				}
			}
    	}
    	else { // Hide share item
    		menu.removeItem(R.id.share);
    	}
    	if (needRefreshAction) {
	    	// Initialize the Refresh action item
	    	refreshMenuItem = menu.findItem(R.id.refresh);
		    if (startProgressWhenReady) {
		    	startRefreshProgress();
		    }
    	}
    	else { // Hide refresh item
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
	    pendingTrack = null;
    	audioService = null;
	}

    @SuppressWarnings("deprecation")
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
	        // Builds share text from the player when it has a track: listening_to around the now
	        // playing text, then the uri after a space for a remote item. Without a track it
	        // describes our current item, and an empty result falls back to the accent color name.
	        case R.id.share: 
	        	String status = "";
	            if ((audioService != null) && audioService.hasTrack()) {
	            	String nowPlaying = audioService.getNowPlayingText();	
	                if ((nowPlaying != null) && (nowPlaying.length() > 0) && 
	                		(!nowPlaying.equals(getString(R.string.no_track)))) {
	                    status = getString(R.string.listening_to, nowPlaying);
	                }
	                // Append the track's link if it should be shared
	                AudioItem current = audioService.getCurrentItem();
	                if ((current != null) && current.isRemote()) {
	                	if (status.length() > 0) {
	                		status = status + " ";
	                	}
	                	status = status + current.uri;
	                }
	            }
	            else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
		            AudioItem track = playlist.getCurrentItem();
		            status = describeTrack(track);
	            }
		    	
		    	// Make sure we get a non-zero status
		    	if (status.length() == 0) {
	                status = getString(R.string.listening_to, AppColors.getDisplayName(
	                		this, accentColorRes));        			
		    	}
		    	
        		Intent shareIntent = new Intent(Intent.ACTION_SEND);
        		shareIntent.setType(MIME_TYPE_TEXT); 
        		shareIntent.putExtra(Intent.EXTRA_TEXT, status);
        		startActivity(shareIntent);
	        	handled = true;
	        	break;
    		
	        case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), 
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
	        	handled = true;
	            break;
	            
	        case R.id.goto_current_track:
	            Toast.makeText(this, R.string.no_current_track, 
	            		Toast.LENGTH_LONG).show();
	        	handled = true;
	            break;
	            
	        // Saves the list position and playback state, then starts a new expansion with the
	        // spinner.
	        case R.id.refresh:
	            savePlaybackState();
	            expandPlaylist();
		  	  	getEventName();
		  	  	getActivityTitleForAnalytics();
	        	handled = true;
	            break;
	            
	        case R.id.shuffle_mode_on:
	        	applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	        	// handled stays false for both shuffle items, so the item is also passed to super.
	        	handled = false;
	            break;
	        case R.id.shuffle_mode_off:
	        	applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	        	handled = false;
	            break;
	            
	        case R.id.repeat_mode_off:
	        	// Repeat items need a playlist; without one they fall through to super.
	        	if (playlist != null) {
		        	applyRepeatMode(Playlist.RepeatMode.OFF, null);
		        	handled = true;
	        	}
	        	break;
	        case R.id.repeat_mode_single:
	        	if (playlist != null) {
		        	applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		        	handled = true;
	        	}
	            break;
	        case R.id.repeat_mode_all:
	        	if (playlist != null) {
		        	applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		        	handled = true;
	        	}
	            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are stored on every pause, for setupTrackList to
        // scroll back to.
        savePlaybackState();
        retainingInstance = false;
    }

    @SuppressWarnings("deprecation")
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
	 	
	 	if (id == DIALOG_TRACK_INFO) {
   	  		
   	  		// Fields are filled only while showingTrackInfo is set and the view exists.
   	  		if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleView = (TextView)
						trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// An empty title shows track_has_no_title instead of an empty line.
					if ((trackInfoTitle != null) && 
							(trackInfoTitle.length() > 0)) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(
								R.string.track_has_no_title));							
					}
				}
						
				View artistHeading = trackInfoView.findViewById(
						R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(
					R.id.artist_line);
				TextView artistView = (TextView)
					trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && 
						(trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = trackInfoView.findViewById(
						R.id.album_heading);
				View albumLine = trackInfoView.findViewById(
					R.id.album_line);
				TextView albumView = (TextView)
					trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && 
						(trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(
						R.id.year_heading);
				View yearLine = trackInfoView.findViewById(
					R.id.year_line);
				TextView yearView = (TextView)
					trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && 
						(trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(
						R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(
					R.id.shoutcast_line);
				TextView shoutcastView = (TextView)
					trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && 
						(trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				
								
				View descriptionHeading = trackInfoView.findViewById(
						R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(
					R.id.description_line);
				final TextView descriptionView = (TextView)
					trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && 
						(trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the saved scroll position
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
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
     	  	}
		}
	 	else if (id == DIALOG_GET_TRACK_INFO) {
	 		final AudioItem track = pendingTrack;
   	  		if (track != null) {
   	  			// Live streams read their status page through HtmlTrackInfoTask unless this uri
   	  			// already failed, in which case the dialog opens at once with empty metadata.
   	  			if (track.type.isLive()) {
					// Try to read the stream's status page, unless it
					// already failed for this stream
					if (isNewBadHtml(track.uri)) {
						pendingTrack = track;
						HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(
								new Audio250033_TrackInfoResultListener(this, track));
						trackInfoTask = htmlTask;
				  		htmlTask.execute(new String[] {track.uri});
					}
					else {
						showTrackInfo(track, 
								ShoutcastMetadata.empty());
					}
   	  			}
   	  			else {
					pendingTrack = track;
					// Artist, album and year of the file reach the dialog through this callback.
					TrackInfoCallback trackInfoHandler = new Audio250033_TrackInfoLoadedCallback(this, track);
					
					// Asset tracks open a file descriptor from the app's assets; other tracks are
					// read by uri through CacheTrackInfoTask.
					if (track.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(
								trackInfoHandler);
						trackInfoTask = assetTask;
				        try {
				    		// Use the playlist's audio folder as the base of
				    		// the filename if there is one
				    		String filename = track.uri;
				    		// With audioFolder "audio" and uri "a.mp3", the path opened is
				    		// "audio/a.mp3". A null or empty folder, or no playlist yet, opens the
				    		// uri as given.
				    		String folder = playlist != null ? playlist.folder : null;
				    		String path = ((folder != null) && !"".equals(folder)) ? 
				    				folder + "/" + filename : filename;
			        		assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
				            if (handler != null) {
				            	handler.post(new Audio250033_ShowTrackInfoRunnable(this, track));
				            }
						}
					} else {
						CacheTrackInfoTask cacheTrackInfoTask = new CacheTrackInfoTask(
								trackInfoHandler);
						trackInfoTask = cacheTrackInfoTask;
				  		cacheTrackInfoTask.execute(new String[] {track.uri});
					}
   	  			}
   	  		}
   	  		else if (handler != null) {
            	// With no pending track there is nothing to fetch, so the progress dialog is
            	// removed once this prepare has finished, with a toast.
            	handler.post(new Audio250033_UnableToGetTrackInfoRunnable(this));
   	  		}
		}
    }

	@Override
    @SuppressWarnings("deprecation")
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Check the shuffle mode option item
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleModeMenu = shuffleItem.getSubMenu();
			if (shuffleModeMenu != null) {
				int shuffleModeId = R.id.shuffle_mode_on;
        	    Playlist.ShuffleMode mode = loadShuffleMode();
        	    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
        	    	shuffleModeId = R.id.shuffle_mode_off;
        	    }
        	    MenuItem shuffleMode = shuffleModeMenu.findItem(shuffleModeId);
        	    if (shuffleMode != null) {
        	    	shuffleMode.setChecked(true);
        	    }
			}
		}
    	
    	// Check the repeat mode option item
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatModeMenu = repeatItem.getSubMenu();
			if (repeatModeMenu != null) {
				int repeatModeId = R.id.repeat_mode_off;
		    	Playlist.RepeatMode mode = loadRepeatMode();
				switch (mode) {
					case OFF:
						repeatModeId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;
					default:
						repeatModeId = R.id.repeat_mode_off;
						
				}
        	    MenuItem repeatMode = repeatModeMenu.findItem(repeatModeId);
        	    if (repeatMode != null) {
        	    	repeatMode.setChecked(true);
        	    }
			}
		}
    	
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
    	switch (requestCode) {
            case SET_RINGTONE_REQUEST:
                // If request is granted, go ahead and set the ringtone
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, 
                    		RingtoneManager.TYPE_RINGTONE);
                }
    			break;
    			
            case SET_NOTIFICATION_SOUND_REQUEST:
                // If request is granted, go ahead and set the notification sound
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, 
                    		RingtoneManager.TYPE_NOTIFICATION);
                }
    			break;
    			
            case SET_ALARM_SOUND_REQUEST:
                // If request is granted, go ahead and set the alarm sound
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, 
                    		RingtoneManager.TYPE_ALARM);
                }
    			break;
    			
    		default:
    			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    			break;
    	}
    	pendingRequestCode = -1;
    	pendingTrackIndex = -1;
    }

    @Override
	protected void onRestart() {
		super.onRestart();
	   	if (playlistExpandable) {
			AdManager.refresh();
    		PlaylistStatus playlistStatus = 
    				Audio250033_PlaylistManager.getStatus(this);
    		// Load or expand the playlist
    		if (playlistStatus == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
    		}
    		else if (playlistStatus == PlaylistStatus.SAVED){
    			loadPlaylist(TimeUnit.DAYS.toMillis(1)); 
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
       	// Recorded so state can tell a configuration change from a real exit; onPause clears it.
       	retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	    if (pendingTrack != null) {
	    	savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrack);
	    }
	    savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);
    	savedInstanceState.putBoolean(TRACK_INFO_SHOWING, showingTrackInfo);
    	if (showingTrackInfo) {
	    	if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, 
							trackInfoScrollY);
				}
	    	}
    	}
		savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
    	savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, 
    			startProgressWhenReady);
    	savedInstanceState.putBoolean(NEED_REFRESH_ACTION, 
    			needRefreshAction);
    	savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, 
    			playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
    }
    
	@SuppressWarnings("deprecation")
	@Override
	protected void onStart() {
		super.onStart();
    	// Bind to the service.
        playerType = PodcastPreferences.getPlayerMode(this);
        // Flagged as binding before the call so onStop unbinds even if the connection has not
        // arrived.
        if (!serviceBound && !serviceBinding) {
        	serviceBinding = true;
			Intent audioServiceIntent = new Intent("com.renrorel.nissasabyan.audio.action.START", 
	    			null, this, AudioService.class);
			audioServiceIntent.putExtra("com.renrorel.nissasabyan.extra.PLAYER_TYPE", 
					0);
			bindService(audioServiceIntent, audioServiceConnection, 
					Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound beside the player; onStop unbinds it.
        if (!cacheBound) {
        	// bindService's return is stored, so cacheBound means the bind was requested, not that
        	// onServiceConnected has run.
        	cacheBound = bindService(new Intent(this, AudioCacheService.class), 
        			cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

		// Register the AudioServiceReceiver
        if (audioReceiver == null) {
			IntentFilter intentFilter = 
					new IntentFilter("com.renrorel.nissasabyan.broadcast.STATE_CHANGED"); 
			intentFilter.addAction("com.renrorel.nissasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED"); 
			intentFilter.addAction("com.renrorel.nissasabyan.broadcast.POSITION_CHANGED"); 
			intentFilter.addAction("com.renrorel.nissasabyan.broadcast.TRACK_CHANGED"); 
			intentFilter.addAction("com.renrorel.nissasabyan.broadcast.ERROR"); 
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			// The three receivers are nulled in onStop, so each start creates and registers fresh
			// ones.
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
        }

		// Register the SetRingtoneReceiver
        if (ringtoneReceiver == null) {
			IntentFilter intentFilter = 
					new IntentFilter(
							"com.renrorel.nissasabyan.SetRingtoneService.RINGTONE_SET"); 
			intentFilter.addAction("com.renrorel.nissasabyan.SetRingtoneService.ERROR"); 
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
        }

		// Register the PlaylistManagerReceiver
        if (playlistReceiver == null) {
			IntentFilter intentFilter = 
					new IntentFilter(
							"com.renrorel.nissasabyan.Audio250033.PlaylistManager.broadcast.PLAYLIST_LOADED"); 
			intentFilter.addAction(
				"com.renrorel.nissasabyan.Audio250033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); 
			intentFilter.addAction(
				"com.renrorel.nissasabyan.Audio250033.PlaylistManager.broadcast.PLAYLIST_SAVED"); 
			intentFilter.addAction(
				"com.renrorel.nissasabyan.Audio250033.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); 
			intentFilter.addAction(
					"com.renrorel.nissasabyan.Audio250033.PlaylistManager.broadcast.ERROR"); 
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
        }
        updatePlaybackUi();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding, cancels
		// the cache task, unbinds, unregisters, and drops cached views so they are looked up again
		// after restart.
		super.onStop();
	    // Save the playlist
		if (playlistExpandable) {
			if (!Audio250033_PlaylistManager.isSavingOrExpanding(this)) {
	    		savePlaylist();
			}
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbind from the service.
	    if (serviceBound || serviceBinding){
	    	unbindService(audioServiceConnection);
      	    serviceBound = false;
      	    serviceBinding = false;
	    }	 
	    if (cacheBound) {
	    	unbindService(cacheServiceConnection);
	    	cacheBound = false;
	    }

		// Unregister the receivers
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
	    
			// updatePlaybackUi sets the title only when this is null, so clearing it makes the
			// next update show the service's text.
			trackTitleView = null;
			seekBar = null;
        	stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int color) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
        	// Before onCreate inflates the controls, this is still their ViewStub.
        	View controlBackground = findViewById(R.id.music_controls);
    		if (controlBackground != null) {
    			controlBackground.setBackgroundColor(toolbarColor);
        	}
		}
		applyThemeColor(color);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the share text. Title "Song", artist "B", year "1999" and no album give "Song (B,
	 * 1999)". The URI is appended after a space when shouldShareUri is true. Without a title, the
	 * URI alone is used, or an empty string. A non-empty result is passed through the listening_to
	 * string.
	 */
	private String describeTrack(final AudioItem track) {
		String status = "";
		if (track != null) {
			status = track.title;
			if ((status != null) && (status.length() > 0)) {
		    	String album = track.album;
		    	String artist = track.artist;
		    	String year = track.year;
		    	boolean haveAlbum = (album != null) && (album.length() > 0);
		    	boolean haveArtist = (artist != null) && (artist.length() > 0);
		    	boolean haveYear = (year != null) && (year.length() > 0);
		    	
		    	// Append album, artist and / or year if we have them
		    	if (haveAlbum || haveArtist || haveYear) {
		    		status = status + " ("; 
		    		// Album leads, then artist, then year, each after ", "; title "Song", album
		    		// "A", artist "B" gives "Song (A, B)".
		    		if (haveAlbum) {
		    			status = status + album;
		    			if (haveArtist) {
			    			status = status + ", " + artist;
		    			}
		    			if (haveYear) {
			    			status = status + ", " + year;
		    			}
		    		} 
		    		else if (haveArtist) {
		    			status = status + artist;
		    			if (haveYear) {
			    			status = status + ", " + year;
		    			}
		    		}
		    		else if (haveYear) {
		    			status = status + year;
		    		}
		    		status = status + ")";
		    	}
		    	
		    	// Append the track's link if it should be shared
		    	if (track.isRemote()) {
		    		if (status.length() > 0) {
		    			status = status + " ";
		    		}
		    		status = status + track.uri;
		    	}
			} else  {
				String streamUri = track.uri;
				if ((streamUri != null) && (streamUri.length() > 0)) {
					status = track.uri;
				}
				else {
					status = "";
				}
			}
		}
		
		return status.length() == 0 ? status :
    			getString(R.string.listening_to, status);
	}
	
	@SuppressWarnings("deprecation")
	void showTrackInfo(final AudioItem track, 
			final ShoutcastMetadata metadata) {
		trackInfoTask = null;
		pendingTrack = null;

        if (handler != null) {
        	handler.post(new Runnable() {
        		public void run()
        		{
        			removeDialog(DIALOG_GET_TRACK_INFO);

        			// Stream metadata is compared by identity with the shared empty instance; real
        			// metadata puts the song title under the track title after two line
        			// separators.
        			if ((metadata != null) && 
        					(metadata != ShoutcastMetadata.empty())) {
            	    	String lineSeparator = System.getProperty("line.separator");
        				String description = metadata.getSongTitle();
        				if (description.length() > 0) {
        	        		trackInfoTitle = track.title + lineSeparator + lineSeparator + 
        	        				description;
        				}
        				else {
        	        		trackInfoTitle = track.title;
        				}
	            		
	       	    	String currentStreamStatus = 
	       	    			(metadata.status != 0) ? 
	    	        				getString(R.string.metadata_status_online) : 
	    	        				getString(R.string.metadata_status_offline);
	        				trackInfoShoutcast = 
	        				currentStreamStatus + lineSeparator + 
	            			getString(R.string.metadata_current_listeners, 
	            					metadata.currentListeners, metadata.uniqueListeners) + 
	            					lineSeparator + 
	            					getString(R.string.metadata_peak_listeners, 
	            							metadata.peakListeners) + 
			                		lineSeparator + 
			                		getString(R.string.metadata_max_listeners, 
			                				metadata.maxListeners) +
			                		lineSeparator + 
			                		getString(R.string.metadata_bitrate, 
			                				metadata.bitrate);
        			}
        			else {
        				trackInfoTitle = track.title;
        				trackInfoShoutcast = "";
        			}
        			// Artist, album and year are emptied, so the dialog hides those sections.
        			trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
        			trackInfoDescription = track.description;
        			
            		trackInfoScrollY = 0;
            		
            		showingTrackInfo = true;
            		showDialog(DIALOG_TRACK_INFO);

            		isNewBadHtml(track.uri);
        		}
        	});
        }
	}
    
	/**
	 * OFF shows the plain repeat icon in the idle tint, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode newRepeatMode) {
		ImageView repeatIndicator = 
				(ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (newRepeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, 
							android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, 
							android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, 
							R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, 
							android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, 
							android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * SHUFFLE changes only the tint and keeps the current drawable; the other modes set the
	 * shuffle icon in the idle tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode newShuffleMode) {
		ImageButton shuffleIndicator = 
				(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (newShuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, 
							android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, 
							android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, 
							android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Exactly one of play and pause is visible: pause only while playing is true and the player
	 * runs this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) 
            		findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
            	playButton.setVisibility(View.GONE);
            }
            else {
            	playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) 
            		findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
            	pauseButton.setVisibility(View.VISIBLE);
            }
            else {
            	pauseButton.setVisibility(View.GONE);
            }
        }
	}

	/**
	 * The stored name defaults to OFF. Enum.valueOf returns a constant or throws, so the fallback
	 * chain below runs only when no preferences object is returned.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
	    	String repeatModeString = prefs.getString(
	    			PREFERENCES_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
	    	repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
    	if (repeatMode == null) { 
    		if (playlist != null) {
    	    	repeatMode = playlist.repeatMode;
    		}
    		else if (audioService != null) {
    			repeatMode = audioService.getRepeatMode();
    		}
    		else {
    			repeatMode = Playlist.RepeatMode.OFF;
    		}
    	}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
	    	String shuffleModeString = prefs.getString(
	    			PREFERENCES_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
	    	shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
    	if (shuffleMode == null) { 
    		if (playlist != null) {
    			shuffleMode = playlist.shuffleMode;
    		}
    		else if (audioService != null) {
    			shuffleMode = audioService.getShuffleMode();
    		}
    		else {
    			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    		}
    	}
		return shuffleMode;
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		String eventName = "Audio";
		eventName = eventName.toLowerCase() + "_event";
		return eventName;
	}

	/**
	 * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
	 */
	private String getTypeLabel(int ringtoneType) {
		String typeLabel = null;
		switch (ringtoneType) {
	    	case RingtoneManager.TYPE_RINGTONE:
	        	typeLabel = getString(R.string.ringtone);
	        	break;
	    	case RingtoneManager.TYPE_NOTIFICATION:
	        	typeLabel = getString(R.string.notification_sound);
	        	break;
	    	case RingtoneManager.TYPE_ALARM:
	        	typeLabel = getString(R.string.alarm_sound);
	        	break;
	    	default:
	    		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeLabel;
	}

    /**
     * Parks the request and asks whether to open the system write-settings screen for this
     * package; OK opens it for a result, while cancel, back or any other button drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    	pendingRequestCode = requestCode;
    	pendingTrackIndex = trackIndex;
    	
        // Ask the user to open the write settings screen; the result
        // arrives in onActivityResult.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
    			new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					switch (which) {
    		    	        case DialogInterface.BUTTON_NEGATIVE:
    		    	        	pendingRequestCode = -1;
    		    	        	pendingTrackIndex = -1;
    		    	        	break;
    		    	        case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + getPackageName()));
								startActivityForResult(intent, SET_WRITE_SETTINGS_REQUEST);
    		    	            break;
    		    	        default:
    		    	        	pendingRequestCode = -1;
    		    	        	pendingTrackIndex = -1;
    		    	        	break;
    				   }
    			   }
    		},
    		new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
    			   	pendingRequestCode = -1;
    			   	pendingTrackIndex = -1;
				}
			}
    	);
    }

    /**
     * Before Android 6.0 (API 23) writing settings needs no runtime grant, so this is true there.
     */
    private boolean canWriteSettings() {
    	boolean granted = true;
        if (android.os.Build.VERSION.SDK_INT >= 
        		android.os.Build.VERSION_CODES.M) {
        	granted = android.provider.Settings.System.canWrite(this);
        }
        return granted;
    }

	/**
	 * Sets the sound at once when storage permission is held. Otherwise it asks for it, first
	 * through an explanation dialog when the platform says one should be shown; the grant comes
	 * back in onRequestPermissionsResult.
	 */
	private void checkStorageAndSet(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
    	pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, 
        	      Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
        	      PackageManager.PERMISSION_GRANTED) {
    	      if (ActivityCompat
    	              .shouldShowRequestPermissionRationale(
    	            		  this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
    	    	  // Show an explanation to the user, then prompt for permission
    	    	  showConfirmDialog(getString(R.string.file_save_permission_request),
    	    			new DialogInterface.OnClickListener() {
    	    				public void onClick(DialogInterface dialog, int which) {
    	    					switch (which) {
	    	    			        case DialogInterface.BUTTON_NEGATIVE:
	    	    			        	pendingRequestCode = -1;
	    	    			        	pendingTrackIndex = -1;
	    	    			        	break;
	    	    			        case DialogInterface.BUTTON_POSITIVE:
	    				                ActivityCompat
	    				                    .requestPermissions(Audio250033.this,
	    				                    		new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
	    				                            pendingRequestCode);
	    	    			            break;
	    	    			        default:
	    	    			        	pendingRequestCode = -1;
	    	    			        	pendingTrackIndex = -1;
	    	    			        	break;
    	    					}
    	    				}
    	    		},
    	    		new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
	    	    	        	pendingRequestCode = -1;
	    	    	        	pendingTrackIndex = -1;
						}
					}
    	    	  );
    	      } else {
	              // No explanation needed, we can request the permission. 
	              ActivityCompat
	                  .requestPermissions(this,
	                		  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                      requestCode);
    	      }
      }
	        else {
        	switch (requestCode) {
                case SET_RINGTONE_REQUEST:
                	startSetRingtone(trackIndex, 
                    		RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND_REQUEST:
                	startSetRingtone(trackIndex, 
                    		RingtoneManager.TYPE_NOTIFICATION);
        			break;
                case SET_ALARM_SOUND_REQUEST:
                	startSetRingtone(trackIndex, 
                    		RingtoneManager.TYPE_ALARM);
        			break;
    		}
        	pendingRequestCode = -1;
        	pendingTrackIndex = -1;
	}
        }

	/**
	 * Refuses with a toast, in this order, when external storage is not mounted, there is no
	 * playlist, the position is invalid, the track is live, or a ringtone is asked for on a device
	 * without a phone. Otherwise SetRingtoneService gets the track, the playlist folder and the
	 * type.
	 */
	private void startSetRingtone(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem track;
				if (playlist.isValidIndex(trackIndex)) {
					track = playlist.getItem(trackIndex);
				}
				else {
					track = null;
				}
				if (track != null) {
					if (track.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
								getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.renrorel.nissasabyan.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.renrorel.nissasabyan.SetRingtoneService.AUDIO_FOLDER", 
								playlist.folder);
						intent.putExtra("com.renrorel.nissasabyan.SetRingtoneService.RINGTONE_TYPE", 
								ringtoneType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
					getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Counts the device as a phone unless the telephony service reports PHONE_TYPE_NONE; a missing
	 * telephony service also counts as a phone.
	 */
	private boolean hasPhoneService() {
		// Check if this is a phone as opposed to a tablet
		TelephonyManager telephonyManager = (TelephonyManager) 
				getSystemService(TELEPHONY_SERVICE);
		boolean hasPhoneService = true;
		if ((telephonyManager != null) && 
				(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
			hasPhoneService = false;
		}
		return hasPhoneService;
	}

	/**
	 * True only with a bound cache service and a non-empty uri whose cache path exists on disk.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return (cacheService != null) && (uri != null) && (uri.length() > 0) && 
				new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * Example: with lastBadHtml "u1", "u1" gives false, "u2" gives true, and null gives false.
	 */
	private boolean isNewBadHtml(String streamUri) {
		boolean newBadHtml = streamUri != null;
		if (newBadHtml) {
			if (streamUri.equals(lastBadHtml)) {
				newBadHtml = false;			
			}
		}
		return newBadHtml;
	}

	/**
	 * True when a service reference exists and its playlist is the same as ours by isSamePlaylist,
	 * whatever the playback state; paused or stopped on this list still counts.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean isPlaying = (audioService != null);
		if (isPlaying) {
			isPlaying = (playlist != null);
			if (isPlaying) {
          	    isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
			}
		}
		return isPlaying;
	}

	/**
	 * Asks the manager to load the saved playlist file no older than maxAgeMillis; the answer
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.renrorel.nissasabyan.Audio250033.PlaylistManager.action.LOAD",
				null, this, Audio250033_PlaylistManager.class);
    	intent.putExtra(
    			"com.renrorel.nissasabyan.PlaylistManager.extra.FILENAME", 
    			PLAYLIST_FILENAME);
    	intent.putExtra(
    			"com.renrorel.nissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", 
    			maxAgeMillis);
        startService(intent);
	}

	/**
	 * Seeds the manager with an empty playlist carrying this activity's name, modes and class,
	 * then sends the track resource ids for expansion with saving afterwards. The result arrives
	 * as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.renrorel.nissasabyan.Audio250033.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio250033_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio250033/playlist_731007_245788_250033";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio250033_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Audio250033_track_files);
		intent.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Audio250033_track_titles);
		intent.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Audio250033_track_descriptions);
		intent.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Audio250033_track_types);
		intent.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.FILENAME", 
				PLAYLIST_FILENAME);
		intent.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
				true);
		startService(intent);
		// Runs after the request is sent; the spinner waits for the menu if it does not exist yet.
		startRefreshProgress();
	}

	private void savePlaybackState() {
        if (layoutManager != null) {

        	// Save the first completely visible item so that the list returns
        	// to the same spot when the activity is shown again.
        	int first = layoutManager.findFirstCompletelyVisibleItemPosition();
        	// No fully visible row yields -1, stored as 0 so the list restores to the top.
        	if (first == -1) {
        		first = 0;
        	}

        	// The activity's default preference file, separate from PREFERENCES_FILENAME.
        	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        	if (prefs != null) {
            	SharedPreferences.Editor editor = prefs.edit();
            	if (editor != null) {
            		editor.putInt(PREFERENCES_LISTINDEX, first);
            		if (playlist != null) {
            			editor.putString(PREFERENCES_PLAYER_STATE, 
            					playlist.playbackState.name());
            			editor.putInt(PREFERENCES_CURRENT_TRACK, 
            					playlist.getCurrentIndex());
            		}
            		editor.commit();
            	}
        	}
        }
	}

	private void savePlaylist() {
		Intent intent = new Intent(
				"com.renrorel.nissasabyan.Audio250033.PlaylistManager.action.SAVE",
				null, this, Audio250033_PlaylistManager.class);
    	intent.putExtra(
    			"com.renrorel.nissasabyan.PlaylistManager.extra.FILENAME", 
    			PLAYLIST_FILENAME);
    	// The manager reads the playlist from its static slot, so it is set before the save
    	// request is sent.
    	Audio250033_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}

	/**
	 * Sets our current index, then plays only if the adapter has an item there and the service is
	 * connected; the service gets our playlist, starts from 0 without resuming, and is rebound if
	 * the binding was lost.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = (adapter != null) ? adapter.getItem(position) : null;
		if ((track != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);
			Intent audioIntent = new Intent(audioService.getPlayAction(), 
					null, this, audioService.getClass());
			audioIntent.putExtra("com.renrorel.nissasabyan.extra.TRACK_INDEX", position);
			startService(audioIntent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				// Binding with the play intent lets onServiceConnected refresh the controls once
				// connected.
				bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}
	
	/**
	 * The view is looked up on first use and cached; a missing view leaves the text unset.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = 
					(TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}
	
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = 
					(TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}
	
	private void setTrackTitle(String title) {
		// Recorded even when the title view is missing, so it still reaches the saved state.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = 
					(TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

    /**
     * Creates the adapter once and afterwards swaps its playlist, then scrolls to the saved list
     * position. A pending refresh starts track 0 if the player is stopped, or paused on another
     * playlist.
     */
    private void setupTrackList() {
        if (recyclerView != null) {
            // Add the adapter with the track list data
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, 
                		playlist, R.layout.audio_list_row_audio250033));
            }
            else {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) 
                    		adapter;
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
    			int pos = prefs.getInt(PREFERENCES_LISTINDEX, 0);
    			if (layoutManager != null) {
    				layoutManager.scrollToPosition(pos);
    			}        	
            }

            if (pendingRefresh && (playlist != null) && (audioService != null)) {
	    		// Find out if we're currently playing this playlist by 
	    		// comparing playlists.
	    		Playlist servicePlaylist = 
	    				audioService.getPlaylist();
	    		boolean samePlaylist = 
	    				playlist.isSamePlaylist(servicePlaylist);
	    		if (audioService.isStopped() || 
	    				(audioService.isPaused() && 
	    				!samePlaylist)) {
	    			playTrack(0);
	    		}
                pendingRefresh = false;
            }
        }
    }

    @SuppressWarnings("deprecation")
	private void applyRepeatMode(
    		Playlist.RepeatMode newMode, String modeString) {
    	if (audioService != null) {
    		audioService.setRepeatMode(newMode);
    	}
    	if (playlist != null) {
    		playlist.repeatMode = newMode;
    	}
		updateRepeatIndicator(newMode);
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
		        editor.putString(PREFERENCES_REPEAT_MODE, newMode.name());
		        editor.commit();
	        }
        }
		if ((modeString != null) && (modeString.length() > 0)) {
	    	showToast(modeString);
		}
    }

	/**
	 * Shuffles our playlist when switching to SHUFFLE, then shuffles the service's playlist only
	 * when its order differs from ours; when both are the same object it is already shuffled and
	 * is not shuffled twice.
	 */
	private void applyShuffleMode(
    		Playlist.ShuffleMode newMode, String modeString) {
    	
    	if (playlist != null) {
    		playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
        			playlist.shuffle();
			}
    	}
    	
    	Playlist servicePlaylist = null;
    	if ((audioService != null)) {
    		servicePlaylist = audioService.getPlaylist();
    	}
    	if (servicePlaylist != null) {
    		servicePlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
    			if (((playlist != null) ? 
    					(!servicePlaylist.hasSameOrder(playlist)) : 
    						true)) {
        			servicePlaylist.shuffle();
    			}
    		}
    	}
    	
		updateShuffleIndicator(newMode);
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
		        editor.putString(PREFERENCES_PLAYLIST_MODE, newMode.name());
		        editor.commit();
	        }
        }
		
		if ((modeString != null) && (modeString.length() > 0)) {
	    	showToast(modeString);
		}
		// Row order may have changed, so the whole list is redrawn.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
    }

	/**
	 * One click listener serves OK and Cancel, so callers tell them apart by the which argument.
	 */
	private void showConfirmDialog(String message, 
			DialogInterface.OnClickListener onClickListener, 
			DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
		.setPositiveButton(android.R.string.ok, onClickListener)
		.setNegativeButton(android.R.string.cancel, onClickListener)
		.setOnCancelListener(onCancelListener)
		.create()
		.show();
	}

    private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
		    if (toast == null) {
		    	toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		    }
	        if (toast != null) {
	        	toast.setText(message);
			    toast.show();
	        }
		}
    }

	/**
	 * -1 takes the active color from the toolbar theme's primary text color; any other value is
	 * used as given. The idle color is the theme's secondary text color for it, or the same color
	 * when no toolbar theme resolves.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) { 

	        // Set the icon colors to match the current theme
			int toolbarStyle = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
			if (toolbarStyle != 0) {
		    	activeColor = ThemeUtils.getPrimaryTextColor(
		    			ThemeUtils.createThemedContext(this, toolbarStyle)); 
			}
		} 
		else {
			activeColor = color;
		}
		
		inactiveColor = activeColor;
		int toolbarStyle = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
		if (toolbarStyle != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.createThemedContext(this, toolbarStyle), activeColor);
		}
		
		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		// Color the music controls' text
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		icon = (ImageView) findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			// Shuffle and repeat start in the idle tint; the indicator updates recolor them for
			// active modes.
			icon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

	}
	
	/**
	 * Expands the refresh item's action view as the spinner, or defers it until
	 * onCreateOptionsMenu finds the item.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
	 		startProgressWhenReady = false;
		}
		else {
	 		startProgressWhenReady = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again on each call and enables it only when the player runs this
	 * playlist; then sets range, position and times from the service, starts the progress updater
	 * while playing, and seeks only on user drags.
	 */
	private void updatePlaybackUi() {
        // If the service is playing the same playlist that this activity
        // is showing, set up the user interface
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
            	seekBar.setEnabled(true);
            	if (audioService.hasTrack()) {
            		seekBar.setMax(audioService.getDuration());
            		if (trackTitleView == null) {
      			        setTrackTitle(audioService.getNowPlayingText());
      			    } 
        			int newCurrentTime = audioService.getCurrentPosition();
        			// A position or duration of -1 shows 0:00.
        			if (newCurrentTime != -1) {
        				seekBar.setProgress(newCurrentTime);
        				setCurrentTimeText(TimeFormatter.format(newCurrentTime));
        			} else {
        				seekBar.setProgress(0);
        				setCurrentTimeText("0:00");
        			}
        			int newTotalTime = audioService.getDuration();
        			if (newTotalTime != -1) {
        				setTotalTimeText(TimeFormatter.format(newTotalTime));
        			} else {
        				setTotalTimeText("0:00");
        			}
    				if (audioService.isPlaying()) {
    					seekBar.postDelayed(progressUpdater, 1000);
    				}
        		} else {
            		seekBar.setProgress(0);
        		}
        		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        			
        			@Override
        			public void onStopTrackingTouch(SeekBar seekBar) {
        				// Do nothing
        			}
        			
        			@Override
        			public void onStartTrackingTouch(SeekBar seekBar) {
        				// Do nothing
        			}
        			
        			@Override
        			public void onProgressChanged(SeekBar seekBar, int progress,
        					boolean fromUser) {
        				// Drags over another playlist move only the time text, not the player.
        				if (fromUser && (audioService != null)) {
            				if (isPlayingCurrentPlaylist()) {
            					audioService.seekTo(progress);
            				}
    	    				setCurrentTimeText(TimeFormatter.format(progress));
        				}
        			}
        		});
	    		updatePlayPauseButtons(audioService.isPlaying());
            } else {
            	seekBar.setEnabled(false);
            }
        }
    }

	// Brings the cache state of each track in line with the files on disk
	// and with what the service is playing.
	final class CacheStatusTask extends AsyncTask {
		Audio250033 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				boolean storageAvailable = CacheSettings.isStorageAvailable();
				boolean canDownload = CacheSettings.isEnabled();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(
							activity.audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist ? 
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// Stops early once cancelled, which onStop does.
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrent = track.isSameTrack(currentItem);
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.saved && 
										!(storageAvailable && activity.isCachedFileAvailable(uri))) {
									activity.cacheService.setSaved(uri, false);
									changed = true;
								}
								CacheItem.CacheItemState state = cacheItem.state;
								if (canDownload && (state == CacheItem.CacheItemState.QUEUED)) {
									if (track.isCacheable() && !track.type.isLive()) {
										activity.cacheService.startDownload(track.uri, false, false);
									}
								}
								else if (((state == CacheItem.CacheItemState.PLAYING) || 
										(state == CacheItem.CacheItemState.STREAMING)) && 
										(!playingThisPlaylist || !isCurrent)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
									changed = true;
								}
							}
							if (playingThisPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
										changed = true;
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (activity.cacheService.containsItem(uri) && 
									activity.cacheService.getItem(uri).saved && 
									!(storageAvailable && activity.isCachedFileAvailable(uri))) {
								activity.cacheService.setSaved(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Redraws the rows only for an uncancelled run that changed something.
			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
