/*
 * Runs a screen that lists audio tracks, plays them through a bound AudioService and tracks their
 * cached copies through a bound AudioCacheService. The playlist is either built at once from
 * resource arrays or, when expandable, loaded or expanded by Audio250039_PlaylistManager, which
 * hands it over through its static current playlist and a broadcast. onStart binds both services
 * and registers three broadcast receivers, and onStop undoes each of them, so the bound flags and
 * receiver fields must stay paired. Player broadcasts drive the seek bar, time labels, play and
 * pause buttons and title, while shuffle and repeat choices are stored in shared preferences,
 * which take precedence over the playlist and service values. Row context menus lead to a track
 * info dialog, sharing, cache actions and setting a sound, which passes through write-settings and
 * storage permission steps that keep the pending choice in two fields.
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

public class Audio250039 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean initialized = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

	/**
	 * The list shown in the adapter. It can be replaced by the service's copy when the player
	 * binds, or by the manager's playlist when a load or expand broadcast arrives, so a local
	 * reference is only good within one callback.
	 */
	private Playlist playlist;
	/**
	 * Set in onServiceConnected and cleared only in onDestroy; onServiceDisconnected leaves it in
	 * place, so a non-null value does not prove the binding is live. serviceBound tells that.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Registered in onStart, then unregistered and nulled in onStop; null means not registered.
	 * The same holds for audioServiceReceiver and playlistReceiver.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set when the cache service binds; CacheSyncTask and the cache menu actions go through it,
	 * and several actions fall back to intents while it is null.
	 */
	private AudioCacheService cacheService;
	private AudioCacheStore cacheBinding;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * A new task is started each time the cache service connects and the last one is cancelled in
	 * onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * One toast is reused by showToast, so repeated mode changes replace the shown text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Read from the podcast preferences in each onStart.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;

	/**
	 * -1 means unset; onCreate replaces it with the app default, and the share fallback text
	 * passes it when asking for the display name.
	 */
	int themeColor = -1;
	/**
	 * Tint for enabled controls; applyThemeColors overwrites this starting value from the toolbar
	 * theme or the toolbar swatch.
	 */
	private int activeColor = -536870913;
	/**
	 * Tint for shuffle and repeat when off; applyThemeColors derives it from activeColor through
	 * the toolbar theme's secondary text color, or copies activeColor when no toolbar theme
	 * resolves.
	 */
	private int inactiveColor = -536870913;
	private int toolbarColor;
	/**
	 * Display rotation captured at the end of onCreate; stays -1 when no display is returned.
	 */
	private int lastRotation = -1;

	/**
	 * These four flags gate both which context menu entries are added and whether their selections
	 * act.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true the share item is pinned to the toolbar with an icon; when false it is removed
	 * from the menu.
	 */
	private boolean shareInActionBar = true;

	private boolean playlistExpandable; // indicates whether or not there's an expandable playlist
	private boolean needRefreshAction; // indicates whether or not we need a refresh action
	/**
	 * The refresh menu item, whose expanded action view shows expansion progress; null until the
	 * options menu is built, and null when no refresh action is wanted.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when showRefreshItem runs before refreshItem exists; onCreateOptionsMenu then shows the
	 * progress, and the flag survives recreation through the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
	 */
	private boolean retainingInstance;
	/**
	 * When true, the first track is played once the service connects, or once setupAdapter runs
	 * with a service present; onCreate clears it.
	 */
	private boolean pendingScroll;
	/**
	 * True while the track info dialog (id 2) is open; saved across recreation, and on restore it
	 * makes onCreate load an expandable playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Last text given to setTitleText; compared with the no_track string to decide whether a stop
	 * erases the title, and restored after recreation.
	 */
	private String statusText;
	/**
	 * The trackInfo fields are filled by showTrackInfo, rendered by onPrepareDialog and carried
	 * across recreation by onSaveInstanceState and onCreate.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog's description, applied after the text is set.
	 */
	int trackInfoScrollY;
	private View trackInfoView; // kept so its scroll position can be saved
	AudioItem pendingTrackInfoItem; // kept so it can be restored after a configuration change
	/**
	 * The running lookup started for dialog 3; cancelled when that dialog is cancelled or the
	 * activity is destroyed, and cleared by showTrackInfo.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL compared by isNewHtml; a live item whose URL equals it skips the web lookup and shows
	 * its info with empty metadata. Being volatile, a write on any thread is visible to the UI
	 * thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Phase of the blinking current-time label; flipped on every blinker tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the UI thread, so runnables posted here, such as the info
	 * dialog updates, run on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Lowercases the prefix, giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share line. Title "Intro", artist "Band" and album "Live" give "Intro (Band,
	 * Live)". Streams get their URL appended. An untitled item uses its URL alone, or an empty
	 * string. A non-empty result is wrapped in listening_to.
	 */
	private String getNowPlayingText(AudioItem item) {
		// The plain line is built first; the listening_to wrapper is applied only at the end.
		String text = "";

		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum  = (album  != null && album.length()  > 0);
				boolean haveYear   = (year   != null && year.length()   > 0);
				// Only the present fields appear, comma separated in artist, album, year order;
				// with no artist and only album "Live" plus a year, the part reads " (Live,
				// <year>)", and with none of the three no parentheses are added.
				if (haveArtist || haveAlbum || haveYear) {
					text += " (";
					if (haveArtist) {
						text += artist;
						if (haveAlbum)
							text += ", " + album;
						if (haveYear)
							text += ", " + year;
					}
					else if (haveAlbum) {
						text += album;
						if (haveYear)
							text += ", " + year;
					}
					else if (haveYear) {
						text += year;
					}
					text += ")";
				}
				// For a remote item the URI follows after a space; a local item's path is never
				// appended.
				if (item.isRemote()) {
					if (text.length() > 0)
						text +=  " ";
					text += item.uri;
				}
			}
			else {
				// Without a title the URI alone is used, with no parenthesised details and no
				// second copy of the URI.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
				else {
					text = "";
				}
			}
		}

		// An empty line stays empty so callers can substitute their own fallback text.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/** The request code of the permission request we're pending */
	private int pendingRequestCode = -1;

	/** The selected item we're trying to set as a ringtone, notification, or alarm */
	private int pendingTrackIndex = -1;

	/**
	 * Reconciles this screen with the player once bound: refreshes the seek bar, resumes blinking
	 * for a paused track of this playlist, and decides which playlist object both sides use.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder exposes the service through serviceRef; the cast expects an AudioService
			// there.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// Paused playback of this playlist is shown by blinking the current time, just as a
			// Paused broadcast does.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && isPlayingThisPlaylist()) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist playlistCopy = audioService.getPlaylist();
				// A service with no list, or an empty one, gets this screen's playlist, without
				// resuming a previous position.
				if (playlistCopy == null || playlistCopy.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				}
				else if (playlist.isSamePlaylist(playlistCopy)) {
					// For the same playlist the service's copy is adopted so the rows show the
					// service's current index and state, and the adapter is pointed at that same
					// object.
					playlist = playlistCopy;
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlistCopy);
					}
				}
				// A scroll request made before the service was bound is honoured here by playing
				// the first track.
				if (pendingScroll) {
					playTrackAt(0);
					pendingScroll = false;
				}
			}
			// Indicators use the saved modes because preferences override the playlist and service
			// values.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * serviceBound becomes true in onServiceConnected; serviceStarting is set when bindService is
	 * called. onStop unbinds if either is set, since bindService was issued in both cases.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	/**
	 * Reads REPEAT_MODE from the shared AudioActivity preferences with OFF as default, so whenever
	 * the preferences object exists a value is found, and the playlist, service and OFF fallbacks
	 * run only when it is null.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.renrorel.nissasabyan.AudioActivity",Context.MODE_PRIVATE);
		if (prefs != null) {
			// get the repeat mode from the preferences.
			// note that if there's no repeat mode recorded in the preferences,
			// this method is returning the default value of repeat OFF.
			String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored string names no RepeatMode
			// constant.
			repeatMode = Playlist.RepeatMode.valueOf(mode);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				// get the repeat mode from the playlist
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				// get the repeat mode from the audio service
				repeatMode = audioService.getRepeatMode();
			}
			else {
				// default to repeat OFF
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getSavedRepeatMode under the key PLAYLIST_MODE, defaulting to SEQUENTIAL; an
	 * unknown stored name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.renrorel.nissasabyan.AudioActivity",Context.MODE_PRIVATE);
		if (prefs != null) {
			// get the shuffle mode from the preferences.
			// note that if there's no shuffle mode recorded in the preferences,
			// this method is returning the default value of SEQUENTIAL.
			String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(mode);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				// get the shuffle mode from the playlist
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				// get the shuffle mode from the audio service
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				// default to SEQUENTIAL
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Handles the five player broadcasts registered in onStart. Every action is ignored unless the
	 * service holds this screen's playlist, so playback of another playlist never changes these
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingThisPlaylist()) {
				if ("com.renrorel.nissasabyan.broadcast.STATE_CHANGED".equals(action)) {
					String stateStr = intent.getStringExtra("com.renrorel.nissasabyan.extra.STATE");
					intent.getIntExtra("com.renrorel.nissasabyan.extra.PLAYER_TYPE", 0);
					// The state extra must name a PlaybackState constant; valueOf throws
					// otherwise.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
					switch (state) {
						case Preparing: { // first broadcast when starting playback
 					    	// Set the title to the track title
 					    	if (audioService != null)
 					    		setTitleText(audioService.getNowPlayingText());
 					    	updatePlayPauseButtons(true);
							stopBlinking();
 					    	if (seekBar != null)
 								seekBar.setProgress(0);
 							setCurrentTimeText("0:00");
 					    }
						break;
						// Stop resets the bar and label to 0:00, shows play and leaves the time
						// label steady.
						case Stopped: {
							// The seek bar field is nulled in onStop, so it is looked up again
							// here.
							if (seekBar == null)
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							stopBlinking();
							// A status message such as an error is erased on stop, but the
							// no_track placeholder stays.
							if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
	    						// erase status text
	    						setTitleText("");
							}
						}
						break;
						// Playing re-reads duration and position and restarts the one-second
						// progress updates through updateSeekBar.
						case Playing: {
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
						}
						break;
						// Paused shows the play button and blinks the current time until a later
						// state calls stopBlinking.
						case Paused: {
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
						}
						break;
						default:
							break;
					}
	    			// update the adapter so the list reflects the new state
	    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    			if (adapter != null) {
	    				adapter.notifyDataSetChanged();
	    			}
			    }
			    else if ("com.renrorel.nissasabyan.broadcast.POSITION_CHANGED".equals(action)) {
			    	// The position extra shares units with the bar's max, which updateSeekBar
			    	// takes from getDuration; a missing extra gives 0.
			    	if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.renrorel.nissasabyan.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						// update the time indicator
						setCurrentTimeText(TimeFormatter.format(seekPosition));
			    	}
			    }
			    else if ("com.renrorel.nissasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			    	String text = intent.getStringExtra("com.renrorel.nissasabyan.extra.NOW_PLAYING_TEXT");
			    	// Empty text shows the no_track placeholder. Otherwise, when the player is
			    	// stopped and the title holds some other status, the new text is blanked so a
			    	// stopped player shows no track name.
			    	if (text == null || text.length() == 0) {
			    		text = getString(R.string.no_track);
			    	}
			    	else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
			    		if (statusText != null &&
			    			!statusText.equals(getString(R.string.no_track))) {
			    			// erase status text
			    			text = "";
			    		}
			    	}
			    	setTitleText(text);
			    }
			    else if ("com.renrorel.nissasabyan.broadcast.TRACK_CHANGED".equals(action)) {
				}
			    else if ("com.renrorel.nissasabyan.broadcast.ERROR".equals(action)) {
			    	// A null error message leaves the title as it is.
			    	String text = intent.getStringExtra("com.renrorel.nissasabyan.extra.ERROR_MESSAGE");
			    	if (text != null) {
			    		setTitleText(text);
			    	}
			    }
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.renrorel.nissasabyan.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.renrorel.nissasabyan.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives the playlist manager's results. Loaded and expanded playlists are read from the
	 * manager's static current playlist, given the saved modes and handed to the service and
	 * adapter; a failed load falls back to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.examplestudio.nissasabyan.Audio250039.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// if this playlist is the one the service holds, the service gets the loaded playlist
				boolean playlistIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// The modes are read before playlist is replaced, because their fallbacks read the
				// playlist field.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				// A null result leaves the current list and service untouched.
				Playlist loadedPlaylist = Audio250039_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs before the adapter is updated so the new list
					// already carries the service's current index and state when rows are drawn.
					syncServicePlaylist(playlist);
					setupAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					// The loaded list, now carrying the saved modes, is written back through the
					// manager.
					savePlaylist();
					// playlistIsPlaying was computed against the old playlist before the swap, and
					// is also true when the service had no playlist at all.
					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					// Blinking is restarted because the loaded list may be the one the service has
					// paused.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if ("com.examplestudio.nissasabyan.Audio250039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved list to load, the playlist is rebuilt from resources by expansion.
				expandPlaylist();
			}
			else if ("com.examplestudio.nissasabyan.Audio250039.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as for a loaded playlist, except that savePlaylist is not called
				// here.
				boolean playlistIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				Playlist expandedPlaylist = Audio250039_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Progress is hidden even when the manager has no playlist to return.
				hideRefreshItem();
			}
			else if ("com.examplestudio.nissasabyan.Audio250039.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.examplestudio.nissasabyan.Audio250039.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status names a PlaylistStatus constant; only ERROR_EXPANDING changes the
				// screen, by stopping the refresh progress.
				String statusStr = intent.getStringExtra("com.examplestudio.nissasabyan.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current
	 * track selected in it when the service is already playing the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Both a service and a new playlist are needed; otherwise nothing is sent.
		if (audioService != null && newPlaylist != null) {
			// With no service playlist, the new list is handed over without any index
			// reconciliation.
			Playlist serviceCopy = audioService.getPlaylist();
			if (serviceCopy != null) {
				// When the service copy is the very playlist already on screen, its index is left
				// as it is and only the playback state is copied.
				if (!serviceCopy.isIdenticalTo(playlist)) {
					// A different playlist means the service is playing something else, so it is
					// left alone and nothing is sent.
					if (!serviceCopy.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service copy's index is kept only if it still points at the item the
					// service is playing; otherwise that item is searched for in the new list.
					int index = serviceCopy.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(serviceCopy.getItem(index), audioService.getCurrentItem())) {
						// find the item that the audio service is playing
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							// Lookup by item first, then by URI, so an item rebuilt with other
							// metadata but the same address is still found.
							index = newPlaylist.indexOf(serviceItem);
							// fall back to comparing URLs
							if (index == -1) {
								index = newPlaylist.indexOf(serviceItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1 leaves the new list's own current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's state into the list so rows can mark the playing track.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached when the service had no list or holds the same one; startPosition is reset
			// to 0 as on every hand-over in this class.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Shows exactly one of play and pause: pause only when playing is true and the service holds
	 * this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// if the playing flag is true, it is possible that playback is occurring from a
		// playlist other than this one,
		// so ensure this is really the playlist that's playing
		playing = (playing && isPlayingThisPlaylist());
		// Both buttons are looked up lazily and skipped while missing from the layout.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
		    if (playing) {
		    	playButton.setVisibility(View.GONE);
		    }
		    else {
		    	playButton.setVisibility(View.VISIBLE);
		    }
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
		    if (playing) {
		    	pauseButton.setVisibility(View.VISIBLE);
		    }
		    else {
		    	pauseButton.setVisibility(View.GONE);
		    }
		}
	}

	/**
	 * Playlist identity is decided by isSamePlaylist, not by object reference; without a service
	 * or a playlist the answer is false.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService == null || playlist == null) {
			return false;
		}
		else if (playlist.isSamePlaylist(audioService.getPlaylist())) {
			return true;
		}
		return false;
	}

	// toggles the current time view to make it blink
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the label between visible and invisible; the tick timing belongs to
			// BlinkController.
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Leaves the label visible so stopping mid-blink never hides the time; does nothing until the
	 * label has been looked up.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Updates the seek bar and time label from the service, then reposts itself one second later
	 * while the service is playing, so the chain ends on its own when playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					// A position of -1 shows 0:00 while the bar itself is given -1.
					if (pos != -1) {
						seekBar.setProgress(pos);
						// update the time indicator
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds the controls, restores saved dialog and menu state, then picks how the playlist is
	 * obtained: from resources, from the manager's saved file, or from the manager's current
	 * result while it is busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio250039_activity_title);
		// The controls layout replaces the stub; NO_ID keeps the inflated root's own id instead of
		// overwriting it.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View music_controls = stub.inflate();
			if (music_controls == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Each control forwards to onClick, which dispatches on the view id; controls missing from
		// the layout are skipped.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

    	// The recycler view must exist in the layout, since it is used without a null check.
    	recyclerView = (RecyclerView)findViewById(R.id.recycler);
    	recyclerView.setHasFixedSize(true); // using a fixed size improves performance
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppColors.getDefaultColor(this);
		}

		boolean keepPlaylist;
		// keepPlaylist is true when the info dialog was open or an info lookup was pending, so the
		// playlist is then loaded with a max age of 0 instead of one day.
		if (savedInstanceState != null) {
			keepPlaylist = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A pending item means dialog 3 was open; onPrepareDialog restarts the lookup for it.
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				keepPlaylist = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			keepPlaylist = false;
		}
		// Any scroll request from the previous instance is dropped.
		pendingScroll = false;

		// The manager is idle, so this screen decides how to get the playlist.
		if (!Audio250039_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandable playlists are obtained through the manager; the rest are built here from
			// the resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio250039_track_types, R.array.Audio250039_track_files);
			if (playlistExpandable) {
				// if the playlist is expandable, authorize the refresh menu action,
				// even if the playlist has not finished expanding yet
				needRefreshAction = true;
				if (!showingTrackInfo && !keepPlaylist) {
					// A fresh start reuses the saved JSON if it is younger than 24*60*60*1000 =
					// 86,400,000 ms.
					loadPlaylist(24 * 60 * 60 * 1000L); // one day
				}
				else {
					loadPlaylist(0);
				}
			}
			else {
				// Non-expandable lists are built directly from the four resource arrays with the
				// saved modes and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio250039.this);
				builder.name = "Audio250039/playlist_731007_245788_250039";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(Audio250039.this,
						R.array.Audio250039_track_files,
						R.array.Audio250039_track_titles,
						R.array.Audio250039_track_descriptions,
						R.array.Audio250039_track_types);
				resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getSavedShuffleMode();
				resourceBuilder.repeatMode = getSavedRepeatMode();
				resourceBuilder.activityClassName = getClass().getName();
				playlist = resourceBuilder.build();
				setupAdapter();
			}
		}
		else {
			// After recreation the flags come from the saved state; only a fresh start derives
			// them again.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio250039_track_types, R.array.Audio250039_track_files);
			}

			// The list the manager already holds shows until its broadcast brings the new one.
			playlist = Audio250039_PlaylistManager.getCurrentPlaylist();
			// A null playlist leaves the list empty until the manager broadcasts its result.
			if (playlist != null) {
				setupAdapter();
			}

			// An expansion already underway shows the refresh progress, or marks it for when the
			// menu exists.
			if (Audio250039_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

	    // The rotation is recorded only when a display is returned.
	    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null) {
	    	lastRotation = display.getRotation();
	    }

		// -1 asks applyThemeColors to take the foreground color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Tints the controls: play, pause, title, both times, prev and next get activeColor, while
	 * shuffle and repeat get inactiveColor until their indicators are updated.
	 */
	private void applyThemeColors(int themeColor) {
		// -1 takes activeColor from the toolbar theme's primary text color, or leaves it unchanged
		// when no toolbar theme attribute resolves; any other value is used directly.
		if (themeColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarThemeId);
				activeColor = ThemeUtils.getPrimaryTextColor(toolbarContext);
			}
		}
		else {
			activeColor = themeColor;
		}
		// inactiveColor defaults to activeColor and is replaced by the theme's secondary text
		// color when a toolbar theme resolves.
		inactiveColor = activeColor;

		int toolbarThemeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarThemeId);
			int toolbarColor = ThemeUtils.getSecondaryTextColor(toolbarContext, activeColor);
			inactiveColor = toolbarColor;
		}

		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView = (TextView)findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(activeColor);
		}
		TextView timeTextView = (TextView)findViewById(R.id.time_current);
		if (timeTextView != null) {
			timeTextView.setTextColor(activeColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView durationView = (TextView)findViewById(R.id.time_total);
		if (durationView != null) {
			durationView.setTextColor(activeColor);
		}
	}

	/**
	 * Syncs the seek bar, times and buttons with the service. The bar is enabled only when the
	 * service holds this playlist; otherwise it is disabled and the buttons are left as they are.
	 */
	private void updateSeekBar() {
		// Always looked up again because onStop nulls the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				// Without a loaded track the bar sits at 0 and the time labels are not touched.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// titleView is null after onStop and after playTrackAt, which forces the title
					// to be refreshed from the service.
					if (titleView == null) {
						// act as though we are receiving a notification of a new title
						setTitleText(audioService.getNowPlayingText());
					}
					// -1 means the service has no position; the bar then shows 0 and the label
					// 0:00. A duration of -1 likewise gives a total of 0:00.
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						// update the time indicator
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					pos = audioService.getDuration();
					if (pos != -1) {
						// update the time indicator
						setTotalTimeText(TimeFormatter.format(pos));
					}
					else {
						setTotalTimeText("0:00");
					}
	 				// Starts the one-second progress chain when playback is running.
	 				if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else {
					seekBar.setProgress(0);
				}
				// A new listener is installed on every call; only user drags seek, and only on
				// this playlist, while programmatic setProgress calls pass fromTouch false and so
				// never seek.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStartTrackingTouch(SeekBar seekBar) { }
					public void onStopTrackingTouch(SeekBar seekBar) { }
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
						if (fromTouch && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							// update the time indicator
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				// Buttons follow the service's actual playing state.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * statusText is kept even when the title view is missing, so it can be saved and restored
	 * later.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Both time labels are looked up lazily and ignored when absent.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
		    	toast.setText(text);
		       	toast.show();
			}
		}
	}

	/**
	 * The playlist's current index is set before the adapter item is looked up. Nothing plays when
	 * the adapter has no item at position or the service isn't bound.
	 */
	private void playTrackAt(int position) {
		// Setting the index first means the list the service receives already has the chosen track
		// as current.
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			// The same hand-over as the other play paths: list, start position 0, no resume.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);
			// The start intent carries the row position as the track index.
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio250039.this, audioService.getClass());
			intent.putExtra("com.renrorel.nissasabyan.extra.TRACK_INDEX", position);
			startService(intent); // explicit start means, keeps playing when this activity stops
			// Cleared so updateSeekBar re-reads the title for the new track.
			titleView = null;
			if (!serviceBound) {
				// not bound to the service yet, so bind to it; onServiceConnected will update the UI
				serviceStarting = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Asks the manager to load the saved JSON file if not older than expirationTime ms; the
	 * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long expirationTime) {
		Intent pm = new Intent("com.examplestudio.nissasabyan.Audio250039.PlaylistManager.action.LOAD", null, this, Audio250039_PlaylistManager.class);
		pm.putExtra("com.examplestudio.nissasabyan.PlaylistManager.extra.FILENAME", "Audio250039_playlist.json");
		pm.putExtra("com.examplestudio.nissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTime);
		startService(pm);
	}

	/**
	 * From Android M on, writing system settings needs a separate user grant that canWrite
	 * reports.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true; // runtime permissions weren't a thing before this
		}
	}

	/**
	 * Asks the user to allow writing system settings, which is needed to set a
	 * ringtone, notification or alarm sound.
	 * @param requestCode the permission request code
	 * @param item the selected item that we're trying to set as a ringtone, notification, or alarm
	 */
	private void requestWriteSettingsThenSet(final int requestCode, final int item){
		// The choice is kept in the pending fields because the settings screen returns through
		// onActivityResult, not through this call.
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = item;
		String message = getString(R.string.write_settings_permission_request);
		Audio250039.this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					// Opens the system write-settings screen for this package; its return lands in
					// onActivityResult with code 50.
					Intent manageWrite = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					manageWrite.setData(Uri.parse("package:com.renrorel.nissasabyan"));
					Audio250039.this.startActivityForResult(manageWrite, 50);
					break;
				}
				// Cancel, and any other button, drops the pending choice.
				case DialogInterface.BUTTON_NEGATIVE:
				default: {
					Audio250039.this.pendingRequestCode = -1;
					Audio250039.this.pendingTrackIndex = -1;
					break;
				}
				}
			}

		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Audio250039.this.pendingRequestCode = -1;
				Audio250039.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * The same listener serves both buttons, so it must branch on which.
	 */
	private void showConfirmDialog(String _message, final DialogInterface.OnClickListener _listener, DialogInterface.OnCancelListener _cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(_message)
			.setPositiveButton(android.R.string.ok, _listener)
			.setNegativeButton(android.R.string.cancel, _listener)
			.setOnCancelListener(_cancelListener)
			.create()
			.show();
	}

	/**
	 * When writing files, we need to ask the user for permission to do so before actually writing the files
	 * @param requestCode the permission request requestCode
	 * @param item the selected item that we're trying to set as a ringtone, notification, or alarm
	 */
	private void requestStoragePermissionThenSet(final int requestCode, final int item) {
		// Request codes 1, 2 and 3 mean ringtone, notification and alarm, the same numbers as the
		// context menu groups. If storage permission is already granted, the sound is set at once
		// and the pending values are cleared. Otherwise onRequestPermissionsResult finishes with
		// pendingTrackIndex.
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = item;
		// Already granted: the sound is set now and the pending values are cleared.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {
			// permission has already been granted. Just do what we need to do
			switch (requestCode) {
			case 1:
				setRingtoneFromItem(item, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromItem(item, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromItem(item, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
		else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// the user has previously denied the permission, so explain why we need it
			String message = getString(R.string.file_save_permission_request);
			// After an earlier refusal the reason is shown first; confirming requests the
			// permission with pendingRequestCode so the result returns to the matching case.
			this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						ActivityCompat.requestPermissions(Audio250039.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								Audio250039.this.pendingRequestCode);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Audio250039.this.pendingRequestCode = -1;
						Audio250039.this.pendingTrackIndex = -1;
						break;
					}
				}

			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Audio250039.this.pendingRequestCode = -1;
					Audio250039.this.pendingTrackIndex = -1;
				}
			});
		}
		else {
			// On a first request the system dialog answers through onRequestPermissionsResult with
			// the same code.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 match requestStoragePermissionThenSet, and pendingTrackIndex holds the
		// row. The pending values are reset after every result, granted or not.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			// Other codes belong to the base activity.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the code used for the write-settings screen.
		if (requestCode == 50) {
			// The grant is judged by canWriteSettings, not by resultCode.
			if (this.canWriteSettings()) {
				// If there's a pending request, and the user grants the permission, we proceed to set the ringtone
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					// Both pending values must be set; the flow then continues with the storage
					// permission step for the same row and type.
					requestStoragePermissionThenSet(this.pendingRequestCode, this.pendingTrackIndex);
				}
			}
			else {
				// The user has declined the application to write settings.
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches control taps by view id.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands this playlist to the service and starts its current track, or
					// track 0 without a playlist, so it always plays this screen's list.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.renrorel.nissasabyan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.renrorel.nissasabyan.extra.PLAYER_TYPE", 0);
					startService(intent); // explicit start means, keeps playing when this activity stops
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				// Pause and stop are sent without checking which playlist the service holds.
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// Prev and next go to the service only when it holds this playlist; otherwise they
				// just move the local current index and redraw, without starting playback.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
				    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
				    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode.
				Playlist.ShuffleMode mode = getSavedShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getSavedRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				switch (mode) {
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

	/**
	 * Applies the mode to the service and the playlist, updates the indicator and saves it under
	 * REPEAT_MODE with a synchronous commit; a null or empty toastText shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.renrorel.nissasabyan.AudioActivity",Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Sets the mode on both this playlist and the service's copy, which may be different objects,
	 * then saves it under PLAYLIST_MODE and redraws the rows.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Turning shuffle on reorders the playlist; turning it off only changes the mode
				// field here.
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// shuffle the service playlist unless it already has the same order as ours
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.renrorel.nissasabyan.AudioActivity",Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * SEQUENTIAL and any other value show the shuffle icon in inactiveColor; SHUFFLE only changes
	 * the tint to activeColor and keeps whatever icon is set.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
			ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
			if (shuffleButton != null) {
				switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE: {
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted
	 * activeColor; OFF and other values use the plain icon in inactiveColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(Audio250039.this, R.attr.colorPrimary));
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Loads Audio250039_cache.dat as soon as the cache service binds, then syncs the entries.
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			// The cache is switched to this screen's file before the sync task reads entries from
			// it.
			cacheService.switchCache("Audio250039_cache.dat");
			// A new sync task is created on each connection; onStop cancels the last one.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio250039.this;
			cacheTask.execute();
		}

		// Clears the bound flag so onStop does not unbind again.
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * Set from bindService's return value in onStart and cleared on disconnect or in onStop.
	 */
	private boolean cacheBound;

	/**
	 * True only when the cache service is bound and a file exists at the path it maps the URL to.
	 */
	private boolean isCachedFile(String url) {
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getPath(url)).exists();
	}

	/**
	 * For all playlist items, updates the cache item states to reflect whether the
	 * saved file is still present and whether the item is playing.
	 */
	private final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Set before execute; the background pass reads this activity's fields directly.
		 */
		Audio250039 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean done;
			// Without a playlist or a bound cache service nothing is checked and false is
			// returned.
			if (activity.playlist != null && activity.cacheService != null) {
				// Both flags come from the same cache setting.
				boolean keepSaved = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isEnabled();
				if (activity.audioService != null) {
					// Track states are matched against the service's current item only when the
					// service holds this playlist; otherwise AudioItem.empty() is compared
					// instead.
					boolean serviceIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingItem = serviceIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					done = false;
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean sameTrack = item.isSameTrack(playingItem);
							// Only URLs the cache already knows have their saved flag or download
							// state checked.
							if (activity.cacheService.containsItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// The saved flag is cleared when keeping saved files is off or the
								// file is gone; with the setting on and the file deleted, saved
								// becomes false.
								if (cacheItem.saved && !(keepSaved && activity.isCachedFile(url))) {
									activity.cacheService.setSaved(url, false);
									done = true;
								}
								CacheItem.CacheItemState cacheState = cacheItem.state;
								// Queued entries start downloading when enabled, skipping items
								// that are not cacheable and live streams.
								if (autoDownload && cacheState == CacheItem.CacheItemState.QUEUED) {
									if (item.isCacheable() && !item.type.isLive()) {
										activity.cacheService.startDownload(item.uri, false, false);
									}
								}
								else if ((cacheState == CacheItem.CacheItemState.PLAYING || cacheState == CacheItem.CacheItemState.STREAMING) && (!serviceIsPlaying || !sameTrack)) {
									// A row still marked playing or streaming that is not the
									// service's current track is reset to STOPPED.
									activity.cacheService.setStatus(url, CacheItem.CacheItemState.STOPPED);
									done = true;
								}
							}
							// The current track's state is set from the service: STREAMING or
							// PLAYING while playing, PAUSED when paused, nothing otherwise.
							if (serviceIsPlaying && sameTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheItemState.STREAMING);
										done = true;
									}
									else {
										activity.cacheService.setStatus(url, CacheItem.CacheItemState.PLAYING);
										done = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheItemState.PAUSED);
									done = true;
								}
							}
						}
					}
				}
				else {
					// Without the player only the saved flags are checked.
					int size = activity.playlist.size();
					done = false;
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.containsItem(url)
									&& activity.cacheService.getItem(url).saved
									&& !(keepSaved && activity.isCachedFile(url))) {
								activity.cacheService.setSaved(url, false);
								done = true;
							}
						}
					}
				}
			}
			else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				done = false;
			}
			// True when any cache entry was changed, which makes onPostExecute redraw the rows.
			return new Boolean(done);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Skips the redraw after cancellation, which onStop performs.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * False for a null URL or one equal to lastBadHtml.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Fills the info fields from the item and optional stream metadata and shows dialog 2; the
	 * work is posted to handler so it runs on the UI thread whichever thread calls this.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		// Clearing these first marks the lookup as finished, so onSaveInstanceState no longer
		// saves the item and a recreation does not restart the lookup.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Removes the progress dialog before opening the info dialog.
					removeDialog(3);
					// Missing metadata, or the shared empty instance, gives just the item title
					// and an empty stream section, which onPrepareDialog hides.
					if (metadata == null || metadata == ShoutcastMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						String eol = System.getProperty("line.separator");
						// A song title is appended after a blank line, using the system line
						// separator.
						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
						else
							trackInfoTitle = item.title;
						// Five lines: online or offline status, current and unique listeners, peak
						// listeners, max listeners and bitrate.
						trackInfoShoutcast = ((metadata.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + eol +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					// Artist, album and year are blanked here, so those sections are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Dialog 2 is rendered by onPrepareDialog from the fields just set.
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Id 2 is the track info dialog and id 3 the indeterminate progress shown while info is
	 * fetched; other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					// Closing by OK or cancel clears showingTrackInfo, which onPrepareDialog and
					// the saved state both check.
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops a running lookup, forgets the pending item and removes the dialog;
			// with no task it does nothing.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Fills dialog 2 from the trackInfo fields, or, for dialog 3, starts the lookup for
	 * pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	    if (id == 2) {
	    	if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty title falls back to the track_has_no_title string.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					}
					else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each optional section's heading, divider and text are shown together when its
				// text is non-empty and hidden together otherwise; the same pattern repeats for
				// album, year, stream and description.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The saved scroll is applied in a posted runnable, after the text has
						// been laid out.
						final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							scrollview.post(new Runnable() {
								@Override
								public void run() {
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
	    	}
	    }
	    else if (id == 3) {
			// The item was parked by the info menu entry or restored from saved state.
			AudioItem newItem = pendingTrackInfoItem;
			if (newItem != null) {
				// Live items fetch info from their web page unless the URL is lastBadHtml, in
				// which case info is shown at once with empty metadata.
				if (newItem.type.isLive()) {
					if (isNewHtml(newItem.uri)) {
						pendingTrackInfoItem = newItem;
						HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(new Audio250039_TrackInfoResultListener(Audio250039.this, newItem));
						trackInfoTask = htmlTask;
						htmlTask.execute(new String[]{newItem.uri});
					}
					else {
						showTrackInfo(newItem, ShoutcastMetadata.empty());
					}
				}
				else {
					// Other items read their info from the file: assets through an
					// AssetFileDescriptor, others through the cache.
					pendingTrackInfoItem = newItem;
					TrackInfoCallback trackInfoListener = new Audio250039_TrackInfoLoadedCallback(Audio250039.this, newItem);
					if (newItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
						trackInfoTask = assetTask;
						try {
							String url = newItem.uri;
							// The folder is prefixed only when non-empty: folder "tracks" and url
							// "a.mp3" give "tracks/a.mp3"; no playlist yet gives no folder.
							String folder = playlist != null ? playlist.folder : null;
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							// openFd throws IOException when the asset cannot be opened, handled
							// below.
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException e) {
							// On failure the lookup is abandoned and the item's basic info is
							// shown through a posted runnable.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio250039_ShowTrackInfoRunnable(Audio250039.this, newItem));
							}
						}
					}
					else {
						// Non-asset items are looked up by URI through the cache.
						CacheTrackInfoTask cacheTask = new CacheTrackInfoTask(trackInfoListener);
						trackInfoTask = cacheTask;
						cacheTask.execute(new String[]{newItem.uri});
					}
				}
			}
			else if (handler != null) {
				// With no pending item the progress dialog is dismissed with a warning, posted
				// rather than removed while it is being prepared.
				handler.post(new Audio250039_UnableToGetTrackInfoRunnable(Audio250039.this));
			}
	    }
	}

	/**
	 * Builds the row's menu. Each entry's item id is the row position and its group id selects the
	 * action in onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int location) {
		// Rows outside the playlist get no entries.
		if (playlist != null && playlist.isValidIndex(location)) {
			AudioItem item = playlist.getItem(location);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Info is offered only for a row with an item; the sound and share entries are
				// added even when the item is null.
				menu.add(6, location, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only on devices with a phone radio.
			if (ringtoneEnabled && hasCellularRadio()) {
				menu.add(1, location, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, location, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, location, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, location, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Checks in order: storage mounted, playlist present, valid row with an item, not a live
	 * stream, and a phone radio for ringtones. Each failure shows a toast; on success
	 * SetRingtoneService receives the item, folder and type.
	 */
	private void setRingtoneFromItem(final int location, int ringtoneType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	    else if (playlist != null) {
	    	AudioItem item = playlist.isValidIndex(location) ? playlist.getItem(location) : null;
	    	if (item != null) {
	    		if (item.type.isLive()) {
			       	Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			    }
	    		else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			       	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			    }
	    		else {
	    			Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
	    			ringtoneIntent.putExtra("com.renrorel.nissasabyan.SetRingtoneService.AUDIO_ITEM", item);
	    			ringtoneIntent.putExtra("com.renrorel.nissasabyan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	    			ringtoneIntent.putExtra("com.renrorel.nissasabyan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	    			startService(ringtoneIntent);
			    }
		    }
		    else {
			    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		    }
	    }
	    else {
	    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    }
	}

	/**
	 * Only the three RingtoneManager types have names; anything else throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String text = "";
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			text = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			text = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			text = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return text;
	}

	/**
	 * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasCellularRadio() {
			TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The menu item id is the row position and the group id the action; id -1 and unknown groups
	 * go to the base class. Each handled group reports true even when it did nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean resolved = true;
		int location = item.getItemId();
		if (location != -1) {
			switch (item.getGroupId()) {
			case 1: {
				if (ringtoneEnabled) {
					// Sounds need write-settings first; without it the settings screen is shown
					// and onActivityResult continues to the storage step.
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(1, location);
					}
					else {
						this.requestWriteSettingsThenSet(1, location);
					}
				}
				break;
			}
			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(2, location);
					}
					else {
						this.requestWriteSettingsThenSet(2, location);
					}
				}
				break;
			}
			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(3, location);
					}
					else {
						this.requestWriteSettingsThenSet(3, location);
					}
				}
				break;
			}
			case 4: {
				if (shareEnabled) {
					// The share text comes from getNowPlayingText, or names the app when that is
					// empty; no intent is started when the playlist or item is missing.
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(location);
						if (audioItem != null) {
						    String text = getNowPlayingText(audioItem);
						    if (text.length() == 0)
						    	text = getString(R.string.listening_to, AppColors.getDisplayName(this, themeColor));
					    	sendIntent = new Intent(Intent.ACTION_SEND);
					    	sendIntent.setType("text/plain");
					    	sendIntent.putExtra(Intent.EXTRA_TEXT, text);
					    }
					    else {
						    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					    }
				    }
				    else {
				    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				    }
					if (sendIntent != null)
						startActivity(sendIntent);
				}
				break;
			}
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(location);
					if (audioItem != null) {
						audioItem.type.isLive();
						// The item is parked in pendingTrackInfoItem so dialog 3's preparation and
						// a recreation both find it.
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(location);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
						// Groups 11 and 12 download a cacheable, non-live item, with or without
						// auto-play; without a bound cache service the request goes as an intent
						// that starts AudioCacheService.
						if (cacheService != null) {
							cacheService.startDownload(audioItem.uri, false, true); // download now and auto-play
						}
						else {
							Intent downloadNow = new Intent("com.example.audioplayer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadNow.putExtra("com.example.audioplayer.extra.FROM_URI", audioItem.uri);
							downloadNow.putExtra("com.example.audioplayer.extra.AUTOPLAY", true);
							startService(downloadNow);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(location);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
						if (cacheService != null) {
							cacheService.startDownload(audioItem.uri, false, false); // download now, no auto-play
						}
						else {
							Intent downloadNow = new Intent("com.example.audioplayer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadNow.putExtra("com.example.audioplayer.extra.FROM_URI", audioItem.uri);
							downloadNow.putExtra("com.example.audioplayer.extra.AUTOPLAY", false);
							startService(downloadNow);
						}
					}
				}
				break;
			}
			// Cancelling needs a bound cache service; otherwise nothing happens.
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(location);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14: {
				// Groups 14 and 15 both play the row, as a tap does.
				playTrackAt(location);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 15: {
				playTrackAt(location);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16: {
				// pause the specified track
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(location)) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio250039.this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			}
			case 17: {
				// stop the specified track
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(location)) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio250039.this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
			case 18: {
				// rewind the specified track to the start
				if (audioService != null && playlist != null) {
					boolean done;
					// For the service's current track the player seeks to 0 and the cached
					// progress is reset; for any other row only the cached progress is reset. Rows
					// redraw only when something changed.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(location)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(location), 0);
						}
						done = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getItemUri(location), 0);
						done = true;
					}
					else {
						done = false;
					}
					if (done) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached copy, through the bound service or through an intent when
			// unbound.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(location);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCacheItem(audioItem.uri);
						}
						else {
							Intent deleteNow = new Intent("com.example.audioplayer.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteNow.putExtra("com.example.audioplayer.extra.FROM_URI", audioItem.uri);
							startService(deleteNow);
						}
					}
				}
				break;
			}
			default:
				resolved = super.onContextItemSelected(item);
				break;
			}
		}
		else {
			resolved = super.onContextItemSelected(item);
		}
		return resolved;
	}

	/**
	 * Checks the submenu entries matching the saved shuffle and repeat modes each time the menu is
	 * shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (modeMenuItem != null) {
			SubMenu modeSubMenu = modeMenuItem.getSubMenu();
			if (modeSubMenu != null) {
		    	Playlist.ShuffleMode mode = getSavedShuffleMode();
		    	MenuItem menuItem = modeSubMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
		    			R.id.shuffle_mode_off :
		    			R.id.shuffle_mode_on);
		    	if (menuItem != null) {
		    		menuItem.setChecked(true);
		    	}
		    }
		}
		modeMenuItem = menu.findItem(R.id.repeat_mode);
		if (modeMenuItem != null) {
			SubMenu modeSubMenu = modeMenuItem.getSubMenu();
			if (modeSubMenu != null) {
		    	Playlist.RepeatMode mode = getSavedRepeatMode();
		    	int id = R.id.repeat_mode_off;
		    	switch (mode) {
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
		    	MenuItem menuItem = modeSubMenu.findItem(id);
		    	if (menuItem != null) {
		    		menuItem.setChecked(true);
		    	}
		    }
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Inflates the options menu, then keeps or removes share and refresh by the flags; refreshItem
	 * is captured here so later progress calls can reach it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareInActionBar) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// Refresh exists only when needRefreshAction is set; a progress request made before the
		// menu existed is carried out now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			// restart the progress indication that was requested before the menu existed
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Handles options; items not marked handled also go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = false;
		switch (item.getItemId()) {
		case R.id.share: {
		    String text = "";
		    // The share text prefers the service's now-playing text, skipping the no_track
		    // placeholder, and adds a remote item's URI; else it uses the playlist's current item;
		    // naming the app is the last fallback.
		    if (audioService != null && audioService.hasTrack()) {
		    	String title = audioService.getNowPlayingText();
		    	if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
		    		text = getString(R.string.listening_to, title);
		    	}
		    	AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (text.length() > 0)
						text +=  " ";
					text += audioItem.uri;
				}
			}
		    else if (playlist != null && playlist.getCurrentIndex() != -1) {
		    	text = getNowPlayingText(playlist.getCurrentItem());
		    }
		    if (text.length() == 0)
		    	text = getString(R.string.listening_to, AppColors.getDisplayName(this, themeColor));
	    	Intent sendIntent = new Intent(Intent.ACTION_SEND);
	    	sendIntent.setType("text/plain");
	    	sendIntent.putExtra(Intent.EXTRA_TEXT, text);
	    	startActivity(sendIntent);
			itemHandled = true;
			break;
		}
		case R.id.stop: {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio250039.this, audioService.getClass());
				startService(stopIntent);
			}
			itemHandled = true;
			break;
		}
		case R.id.refresh: {
			// Saving the position first lets setupAdapter scroll back to it after the expanded
			// list arrives.
			saveListPosition(); // save the top of the list
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			itemHandled = true;
			break;
		}
		// The shuffle options leave itemHandled false, so the base class also sees them.
		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}
		case R.id.shuffle_mode_off: {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		}
		case R.id.repeat_mode_off: {
			// Repeat options act only with a playlist; without one they fall through to the base
			// class.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				itemHandled = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				itemHandled = true;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				itemHandled = true;
			}
			break;
		}
		// Only shows the no_current_track toast.
		case R.id.goto_current_track: {
			Toast.makeText(Audio250039.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			itemHandled = true;
			break;
		}
		default:
			break;
		}
		return itemHandled || super.onOptionsItemSelected(item);
	}

	/**
	 * Starts expansion by the manager from the resource arrays, saving afterwards, and shows the
	 * refresh progress; the result arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent pm = new Intent("com.examplestudio.nissasabyan.Audio250039.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio250039_PlaylistManager.class);
		// The manager's current playlist is set to one built here with name, expansion mode, saved
		// modes and activity class, but no tracks added.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio250039.this);
		builder.name = "Audio250039/playlist_731007_245788_250039";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.activityClassName = getClass().getName();

		Audio250039_PlaylistManager.setCurrentPlaylist(builder.build());
		pm.putExtra("com.examplestudio.nissasabyan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio250039_track_files);
		pm.putExtra("com.examplestudio.nissasabyan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio250039_track_titles);
		pm.putExtra("com.examplestudio.nissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio250039_track_descriptions);
		pm.putExtra("com.examplestudio.nissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio250039_track_types);
		pm.putExtra("com.examplestudio.nissasabyan.PlaylistManager.extra.FILENAME", "Audio250039_playlist.json");
		pm.putExtra("com.examplestudio.nissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(pm);
		showRefreshItem();
	}

	/**
	 * Creates the adapter once with this activity as click and context-menu listener; later calls
	 * only swap its playlist. Then scrolls to the saved row.
	 */
	private void setupAdapter() {
		if (recyclerView != null) {
    		if (recyclerView.getAdapter() == null) {
    			PlaylistAdapter playlistAdapter = new PlaylistAdapter(Audio250039.this,
    			// this Activity, which implements onPlaylistItemClick(int)
    				Audio250039.this,
    			// this Activity, which implements onPlaylistContextMenu(ContextMenu, int)
    				Audio250039.this,
    				playlist,
    				R.layout.audio_list_row_audio250039);
    			recyclerView.setAdapter(playlistAdapter);
    		}
    		else {
    			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
    			if (playlistAdapter != null) {
    				playlistAdapter.setPlaylist(playlist);
    			}
    		}
			// scroll to the saved list position
    		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			// The row index comes from this activity's own preferences, written by
			// saveListPosition, not the shared AudioActivity file; the default is row 0.
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}
			// With a pending scroll, the first track plays when the service is stopped, or paused
			// on a different playlist; && binds first, so a paused same playlist is left alone.
			if (pendingScroll && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
				pendingScroll = false;
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor) {
		// recolor the player controls to match the toolbar
		if (bgColor != -1) {
			toolbarColor = bgColor;
			// Before onCreate inflates the controls, this is still their ViewStub.
			View musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		// fgColor -1 makes applyThemeColors use the toolbar theme instead.
		applyThemeColors(fgColor);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio250039_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Audio";
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared NavigationHelper with the "material" argument.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Records the first fully visible row, or 0 when none is (-1), plus the playlist's state and
	 * current index, with a synchronous commit.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem==-1) {
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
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
	 * Undoes onStart: saves an expandable playlist unless the manager is busy, cancels the cache
	 * sync, unbinds both services, unregisters the receivers and drops cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Skipped while the manager is saving or expanding.
		if (playlistExpandable && !Audio250039_PlaylistManager.isSavingOrExpanding(Audio250039.this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
        // Unbinds when bound or when a bind is still pending, since bindService was called in both
        // cases.
        if (serviceBound || serviceStarting) {
        	unbindService(playerConnection);
        	serviceBound = false;
        	serviceStarting = false;
        }
        if (cacheBound) {
        	unbindService(cacheConnection);
        	cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared views are looked up again on the next start.
        titleView = null;
		seekBar = null;
        // Stops the refresh progress and clears any deferred start.
        hideRefreshItem();
	}

    /**
     * Binds the player and the cache service, registers the three receivers and refreshes the seek
     * bar; each step is skipped when already done, matching onStop's cleanup.
     */
    @Override
    protected void onStart() {
    	super.onStart();

        playerType = PodcastPreferences.getPlayerMode(Audio250039.this);
        if (!serviceBound && !serviceStarting) {
        	// not bound to the service yet, so bind to it; onServiceConnected will update the UI
    		serviceStarting = true;
        	// This intent is passed only to bindService; playback is started by the play paths
        	// through startService.
        	Intent intent = new Intent("com.renrorel.nissasabyan.audio.action.START", null, this, AudioService.class);
        	intent.putExtra("com.renrorel.nissasabyan.extra.PLAYER_TYPE", 0);
        	bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
        	// bindService returns false when the service cannot be bound, leaving cacheBound false
        	// so the next start tries again.
        	cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
			IntentFilter infoFilter = new IntentFilter("com.renrorel.nissasabyan.broadcast.STATE_CHANGED");
			infoFilter.addAction("com.renrorel.nissasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			infoFilter.addAction("com.renrorel.nissasabyan.broadcast.POSITION_CHANGED");
			infoFilter.addAction("com.renrorel.nissasabyan.broadcast.TRACK_CHANGED");
			infoFilter.addAction("com.renrorel.nissasabyan.broadcast.ERROR");
			infoFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
	        	registerReceiver(audioServiceReceiver, infoFilter);
	        }
        }
   		if (ringtoneReceiver == null) {
   			IntentFilter infoFilter = new IntentFilter("com.renrorel.nissasabyan.SetRingtoneService.RINGTONE_SET");
   			infoFilter.addAction("com.renrorel.nissasabyan.SetRingtoneService.ERROR");
   			infoFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null) {
	        	registerReceiver(ringtoneReceiver, infoFilter);
	        }
	    }
        if (playlistReceiver == null) {
			IntentFilter infoFilter = new IntentFilter("com.examplestudio.nissasabyan.Audio250039.PlaylistManager.broadcast.PLAYLIST_LOADED");
			infoFilter.addAction("com.examplestudio.nissasabyan.Audio250039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			infoFilter.addAction("com.examplestudio.nissasabyan.Audio250039.PlaylistManager.broadcast.PLAYLIST_SAVED");
			infoFilter.addAction("com.examplestudio.nissasabyan.Audio250039.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			infoFilter.addAction("com.examplestudio.nissasabyan.Audio250039.PlaylistManager.broadcast.ERROR");
			infoFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null) {
	        	registerReceiver(playlistReceiver, infoFilter);
	        }
        }

        // Uses whatever service reference exists; the connection callback updates again once
        // bound.
        updateSeekBar();
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved on every pause, so setupAdapter can restore it.
		saveListPosition();
        retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// called after onPause()
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Returning to an expandable playlist calls AdManager.refresh and fetches the list again by
	 * status: EXPANDED triggers a new expansion, SAVED a load accepting files up to one day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio250039_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L); // one day
			}
		}
	}

    /**
     * Cancels a pending info lookup and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
        pendingTrackInfoItem = null;
        audioService = null;
    }

	/**
	 * Keys must match those read in onCreate, including the "LastBad7Html" spelling. The scroll
	 * offset is stored only while the info dialog is open; otherwise onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	/**
	 * The manager saves its static current playlist, so this list is placed there before the SAVE
	 * request.
	 */
	private void savePlaylist() {
		Intent pm = new Intent("com.examplestudio.nissasabyan.Audio250039.PlaylistManager.action.SAVE", null, this, Audio250039_PlaylistManager.class);
		pm.putExtra("com.examplestudio.nissasabyan.PlaylistManager.extra.FILENAME", "Audio250039_playlist.json");
		Audio250039_PlaylistManager.setCurrentPlaylist(playlist);
		startService(pm);
	}

	/**
	 * Expanding the refresh action view shows progress; without the item the request is deferred
	 * through startProgressWhenReady.
	 */
	private void showRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else {
			// the menu isn't ready yet, so remember to start the progress once it is
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the progress and cancels any deferred start.
	 */
	private void hideRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

}
