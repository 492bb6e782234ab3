/*
 * Runs an audio player screen. It shows the track list in a RecyclerView, binds to AudioService
 * for playback and to AudioCacheService for downloads, and keeps the seek bar, time labels,
 * play/pause buttons and shuffle/repeat indicators in step with the service. A playlist that
 * cannot be expanded is built from resource arrays in onCreate. An expandable one is loaded,
 * expanded and saved by the playlist manager service, and PlaylistManagerReceiver adopts the
 * result and passes it to the audio service. The connections and the three receivers exist only
 * between onStart and onStop, so the service fields are usable only in that window. Ringtone
 * requests, track-info dialogs 3 then 2, sharing and downloads all start from the row context
 * menu.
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
 * Serves as the click listener for the control buttons and as the adapter's row-click and
 * context-menu listener. Every tap and long-press therefore reaches onItemClick,
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio250031 extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean initialized = true;

	/**
	 * Static, so every instance of this screen shares one helper; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	/**
	 * The toolbar swatch's primary color, which is painted behind the music controls in
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * The last text put in the track title. It is saved in the instance bundle, and the Stopped
	 * and NOW_PLAYING_TEXT_CHANGED handlers compare it against the no_track string.
	 */
	private String statusText;
	/**
	 * Set when the connection reports in and cleared in onDestroy. Nearly every method null-checks
	 * it, because user input can arrive before the bind completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * onStart sets it from bindService's return value, so a failed bind is retried on the next
	 * onStart. onStop reads it to decide whether to unbind.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The current cache reconciliation run. onStop cancels it so it stops reading this activity's
	 * fields after the services go away.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * The content view inflated for dialog 2. onPrepareDialog fills it, and onSaveInstanceState
	 * reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info text. It is saved across recreation and reapplied after
	 * layout by onPrepareDialog; showTrackInfo resets it to 0 for each new dialog.
	 */
	int trackInfoScrollY;

	/**
	 * Track-info sections written by fillTrackInfo or restored from the bundle. A null or empty
	 * value hides that section's heading, divider and text in onPrepareDialog.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	String trackInfoShoutcast, trackInfoDescription;

	/**
	 * The item whose info is being fetched. When it is non-null, dialog 3 has work to start; it is
	 * saved as a parcelable so a rotation during the fetch restarts it.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;

	/**
	 * isNewTrackInfo compares a live item's URI with this value; when they match, the page fetch
	 * is skipped and empty metadata is shown. volatile makes a write from another thread visible
	 * here.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources describe a playlist that must be expanded. It decides whether
	 * onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or setupTrackList starts track 0 and then clears the
	 * flag.
	 */
	private boolean pendingRefresh;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action item. It is null until the menu is built and stays null when no refresh
	 * action is wanted.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a showRefreshAction call made before the menu existed; onCreateOptionsMenu replays
	 * it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. It is set for expandable playlists and
	 * survives recreation through the bundle.
	 */
	private boolean needRefreshAction;

	/**
	 * True while dialog 2 should be showing. Its OK and cancel handlers clear it, and it is saved
	 * so the dialog comes back after rotation.
	 */
	boolean showingTrackInfo;

	/**
	 * The activity's playlist. It may be the same instance the service holds (the service
	 * connection adopts the service's copy) or a separate one treated as the same by
	 * isSamePlaylist.
	 */
	private Playlist playlist;
	private AudioCacheStore pendingCacheTask;
	/**
	 * Looked up again on each updateSeekBar call and nulled in onStop, so each start binds to the
	 * current view hierarchy.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Cached lazily. playTrackAt nulls it, which makes the next updateSeekBar rewrite the title
	 * from the service's now-playing text.
	 */
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not yet chosen; onCreate replaces it with the app default. Share actions use its
	 * display name when no track text exists.
	 */
	int themeColor = -1;

	/**
	 * Ringtone flow in progress: 1 ringtone, 2 notification sound, 3 alarm sound, -1 none.
	 * Dialogs, onActivityResult and onRequestPermissionsResult finish the flow later and reset it.
	 */
	private int pendingRequestCode = -1;

	/**
	 * Playlist position that the pending ringtone request applies to; -1 when nothing is pending.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from the player preferences in every onStart.
	 */
	private PlayerMode playbackMode = PlayerMode.STREAM;

	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queueing another.
	 */
	private Toast toast = null;

	/**
	 * Tint for the controls and for active indicators. applyToolbarColors overwrites it from the
	 * theme or the toolbar swatch.
	 */
	private int primaryColor = 0xdfffffff;
	/**
	 * Tint for inactive shuffle and repeat indicators. It is derived from the toolbar theme with
	 * primaryColor as the base.
	 */
	private int secondaryColor = 0xdfffffff;
	/**
	 * serviceBound means the connection has reported in. serviceStarting means a bind was
	 * requested. onStop unbinds when either is true and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * These flags gate the context-menu entries and the share option. All of them are true here,
	 * so every entry is offered, subject to the telephony check for ringtones.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * The visibility that the blink runnable applies on its next call; it flips after each call.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted here run on the main thread. showTrackInfo
	 * and onPrepareDialog use it to touch dialogs.
	 */
	private final Handler handler = new Handler();

	// The last display rotation
	// @see android.view.Display#getRotation()
	private int rotation = -1;

	/**
	 * The audio service connection. It adopts or supplies the playlist, then refreshes the
	 * controls and indicators.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the running service, so the activity calls its
			// methods directly; playback commands still go through startService intents.
			audioService = ((ServiceBinder<AudioService>)service).serviceRef.get();
			serviceBound = true;

			// The seek bar is brought up to date before the playlist is reconciled, so the
			// controls reflect whatever the service was already doing.
			updateSeekBar();

			// Connecting to a service paused on this list resumes the blinking time that marks the
			// paused state.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && isPlayingCurrentPlaylist()) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Reconciles the two playlists. If the service holds a non-empty playlist that
			// isSamePlaylist matches, the activity and adapter adopt the service's instance so
			// both see one current index. If the service's playlist is null or empty, it receives
			// the activity's. A different non-empty service playlist is left untouched.
			if (playlist != null && audioService != null) {
				// The service and the activity don't have to share the playlist instance,
				// they just have to hold the same playlist.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;

						// Start position 0 and resume off, so the next play command starts the
						// track from the beginning.
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);

						PlaylistAdapter adapter =
								(PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				}

				// A refresh requested before the service was bound starts the first track now that
				// the service exists.
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}

			// Indicators are drawn from the persisted modes, not from either playlist, so they
			// match what the next toggle will read.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the audioService field keeps its last value.
			serviceBound = false;
		}
	};

	/**
	 * The cache service connection. It selects this screen's cache file and then starts one
	 * reconciliation run per connection.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder<AudioCacheService> binder =
					(ServiceBinder<AudioCacheService>)service;
			cacheService = binder.serviceRef.get();
			cacheServiceBound = true;
			// The cache file is switched before the sync task runs, so the task reads entries for
			// this playlist's store.
			cacheService.switchCache("Audio250031_cache.dat");

			// owner is set before execute because doInBackground and onPostExecute reach the
			// playlist, services and list through it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Audio250031.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// Losing the cache service drops any cache work that was waiting on it.
			pendingCacheTask = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Each call flips currentTimeView between VISIBLE and INVISIBLE. Calls made before the
			// view is found change nothing, not even blinkVisible.
			if (currentTimeView != null) {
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
	 * Refreshes the seek bar and current time, then posts itself again 1000 ms later while the
	 * service reports playing. The chain ends on its own once playback stops or the seek bar is
	 * gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();
				// -1 means the service has no position. Progress is still set to -1, which the
				// seek bar shows as empty, and the label shows "0:00".
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				boolean playing = audioService.isPlaying();
				if (playing) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds the analytics event name: "Audio" lowercased plus "_event" gives "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Asks for the storage permission if it isn't granted yet, otherwise sets the ringtone.
	 *
	 * @param requestCode  1 for ringtone, 2 for notification sound, 3 for alarm sound
	 * @param position position of the playlist item
	 */
	private void requestPermissionAndSetRingtone(int requestCode, int position) {
		// The arguments are parked in fields because the dialog, the permission result and
		// onActivityResult finish this request later. Every exit path resets both to -1, meaning
		// nothing is pending. requestCode must be 1, 2 or 3, matching the context menu groups and
		// onRequestPermissionsResult. pendingTrackIndex holds the playlist position.
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;

		// There are three outcomes. Storage permission is already granted: set the ringtone now
		// and clear the pending fields. A rationale is due: ask through a dialog first. Otherwise:
		// go straight to the system prompt. The prompt's request code is the ringtone type, so
		// onRequestPermissionsResult can tell the three types apart.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Determine if we should display an explanation to the user.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int i) {
								switch (i) {
									case DialogInterface.BUTTON_POSITIVE:
										// The dialog listener reads pendingRequestCode rather than
										// the parameter because it runs later; both hold the same
										// value unless another request has replaced it.
										ActivityCompat.requestPermissions(Audio250031.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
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
						});
			} else {
				// No explanation needed; request permission directly.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permissions have already been granted. Just set the ringtone.
			switch (requestCode) {
				case 1:
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, giving it a maximum age
	 * in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylistFromStorage(long maxLoadAgeMillis) {
		Intent intent = new Intent(
				"com.appmaker.nissasabyan.Audio250031.PlaylistManager.action.LOAD",
				null,
				this,
				Audio250031_PlaylistManager.class);
		intent.putExtra("com.appmaker.nissasabyan.PlaylistManager.extra.FILENAME",
				"Audio250031_playlist.json");
		intent.putExtra("com.appmaker.nissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLoadAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the track-info fields from an item and its stream metadata. Artist, album and year are
	 * always cleared, so dialog 2 hides those sections.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastMetadata result) {
		// The metadata counts only when it is not null and not the exact object that empty()
		// returns; the comparison is by reference.
		if (result != null && result != ShoutcastMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = item.title
						+ lineSeparator
						+ lineSeparator
						+ result.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			// Builds five lines: online or offline (status non-zero means online), current and
			// unique listeners, peak, maximum and bitrate, each joined with the platform line
			// separator.
			trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) :
					getString(R.string.metadata_status_offline)) + lineSeparator
					+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
					+ lineSeparator
					+ getString(R.string.metadata_peak_listeners, result.peakListeners)
					+ lineSeparator
					+ getString(R.string.metadata_max_listeners, result.maxListeners)
					+ lineSeparator
					+ getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Result path of a track-info fetch. It clears the task and the item at once, so cancelling
	 * dialog 3 or saving state no longer sees a fetch in progress. The dialog swap is posted to
	 * the main-thread handler, so a caller on another thread is also served.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata result) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (handler != null) {
			// Dialog 3 is removed rather than dismissed, so the next track-info request builds a
			// fresh progress dialog and onPrepareDialog starts a new fetch.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewTrackInfo(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the shuffle mode and notifies the user visually by showing the current shuffle mode
	 *
	 * @param mode    The mode that shuffle should be.
	 * @param message If the length is > 0 then this message will be shown to the user as a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// The activity playlist gets the new mode and, for SHUFFLE, a fresh order. The service
		// playlist is then updated separately, since it may be a different instance.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		// Set the shuffle mode in the service playlist too if it's a different object.
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		// The service playlist is reshuffled only when its order differs from the activity
		// playlist's, or when the activity has no playlist. A service instance already in the
		// activity's order is left as it is.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// If the shuffle mode has been set to shuffle and playlists differ, then
			// shuffle the service playlist
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ?
					!servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// Persist the value for the next time that this activity is created
		SharedPreferences prefs = getSharedPreferences("com.appmaker.nissasabyan.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}

		// The rows are redrawn because shuffling changes the order the adapter shows.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			((PlaylistAdapter)adapter).notifyDataSetChanged();
		}
	}

	/**
	 * Update shuffle indicator icon
	 *
	 * @param mode the shuffle mode to show
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// Tints the shuffle button by mode. SHUFFLE only recolors it with primaryColor and keeps
		// the current drawable; SEQUENTIAL and any other mode reset the drawable and use
		// secondaryColor. A layout without the button is skipped.
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(
							secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(
							primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(
							secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Updates the repeat icon so it display the correct repeat mode icon.
	 *
	 * @param mode The icon to display according to the repeat mode that's in play
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// Draws the repeat button. ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and
		// ALL_TRACKS are tinted with primaryColor, and OFF and any other mode with secondaryColor.
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
							secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(
							primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(
							primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
							secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the repeat mode shared between the playlist and the service
	 *
	 * @param mode    the repeat mode to use
	 * @param message If not <code>null</code> or the length is > 0 then show toast message
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Set the repeat mode in the service playlist if there is one.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		// The service is updated before the activity playlist so the running playback picks up the
		// new mode even when the two playlists are separate objects. The mode is then persisted
		// under REPEAT_MODE for getRepeatMode.
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		// Persist the value for the next time that this activity is created
		SharedPreferences prefs = getSharedPreferences("com.appmaker.nissasabyan.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the button constant. The cancel
	 * listener covers back and outside taps, which press neither button.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create();
		alertDialog.show();
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// showPause is true only when the service is playing this activity's playlist. The
		// pause button shows then; the play button shows in every other case, including while
		// another playlist plays.
		boolean showPause = isPlaying && isPlayingCurrentPlaylist();

		// Both buttons are looked up on first use and cached; a layout without them leaves the
		// fields null and is skipped.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only with a bound cache service, a non-empty URI and an existing file at the cache path
	 * the service gives for that URI. An empty URI returns false without touching the file system.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * A null URI counts as not new. Any URI other than the one stored in lastBadHtml counts as
	 * new.
	 */
	private boolean isNewTrackInfo(String trackUrl) {
		return trackUrl != null && !trackUrl.equals(lastBadHtml);
	}

	/**
	 * The Android 6.0+ path for ringtone requests when the app cannot yet write system settings.
	 * OK opens the system write-settings screen for this package, for example "package:" plus the
	 * package name, with request code 50, and onActivityResult resumes the flow. Cancel or back
	 * clears the pending fields.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + getPackageName()));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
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
	 * Hands the loaded playlist to the service, keeping the service's current track
	 * when it is playing the same playlist.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		// If the service playlist is identical to the activity's, or the service has none,
		// newPlaylist goes to the service directly. If it is neither identical nor the same
		// playlist, the method returns and the service keeps its own playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Carries the service's place into newPlaylist. The service's index is kept
					// when its item still equals the service's current item. Otherwise the current
					// item is looked up in newPlaylist by item, then by URI. Example: the index is
					// -1 and the current item sits at 2 in newPlaylist, so index 2 is applied. An
					// index that is invalid in newPlaylist is not applied.
					int servicePlayIndex = servicePlaylist.getCurrentIndex();

					if (servicePlayIndex == -1 ||
							!AudioItem.areSame(
									servicePlaylist.getItem(servicePlayIndex),
									audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							servicePlayIndex = newPlaylist.indexOf(item);
							if (servicePlayIndex == -1) {
								servicePlayIndex = newPlaylist.indexOf(item.uri);
							}
						} else {
							servicePlayIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(servicePlayIndex)) {
						newPlaylist.setCurrentIndex(servicePlayIndex);
					}
				}
				// The playback state is copied so the rows show the service's playing or paused
				// state on the new instance.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Null or empty messages are ignored. The single Toast is created on first use with empty text
	 * and then retexted each time.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * Chooses the control colors and tints the buttons and labels. -1 takes the primary text color
	 * from the toolbar theme and keeps the previous primaryColor if the theme is missing. Any
	 * other value is used as-is. secondaryColor starts equal to primaryColor and is replaced by
	 * the theme's secondary text color when the theme exists.
	 */
	private void applyToolbarColors(int swatchTextColorPrimary) {
		// -1 means: take the text color from the toolbar theme
		if (swatchTextColorPrimary == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeResource(
					this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(
						ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		} else {
			primaryColor = swatchTextColorPrimary;
		}

		secondaryColor = primaryColor;

		int toolbarTheme = ThemeUtils.resolveThemeResource(
				this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
		}

		/**
		 * Colorize play and pause icons
		 */
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Set colors where necessary
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid position, a non-live
	 * item, and telephony when the type is RINGTONE. Each failure shows a long toast naming the
	 * problem. Only when all pass is the item, the playlist folder and the type handed to
	 * SetRingtoneService, which reports back through the broadcasts registered in onStart.
	 */
	private void setRingtoneFromItem(int position, int ringtoneType) {
		boolean storageAvailable = "mounted".equals(Environment.getExternalStorageState());

		if (!storageAvailable) {
			Toast toast = Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG);
			toast.show();
		} else if (this.playlist != null) {
			AudioItem item = (playlist.isValidIndex(position) ?
					playlist.getItem(position) : null);

			if (item != null) {
				if (item.type.isLive()) {
					Toast toast = Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG);
					toast.show();
				} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast toast = Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG);
					toast.show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);

					intent.putExtra("com.renrorel.nissasabyan.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.renrorel.nissasabyan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.renrorel.nissasabyan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			} else {
				Toast toast = Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			// There is no playlist. How can there be a selected item from which to
			// make a ringtone?
			Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Looks up the total-time label on first use; a missing label is skipped.
	 */
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Marks location as current in the activity playlist, then reads the item from the adapter.
	 * Nothing is sent without both an adapter item and a service reference. The service receives
	 * this playlist and a play intent with the track index.
	 */
	private void playTrackAt(int location) {
		if (playlist != null) {
			playlist.setCurrentIndex(location);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(location) : null;

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.renrorel.nissasabyan.extra.TRACK_INDEX", location);
			startService(intent);

			// Clear text to signal that a new track is starting
			trackTitleView = null;

			// When the connection flag is down, the play intent is reused to bind again, and
			// serviceStarting marks that bind so onStop undoes it. When bound, the seek bar is
			// refreshed at once.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Retrieves a user friendly ringtone type name.
	 *
	 * @param ringtoneType {@link android.media.RingtoneManager#getActualDefaultRingtoneUri(android
	 *                     .content.Context, int)}
	 * @return the display name of the ringtone type
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		// Maps the three RingtoneManager types to display strings. Any other value throws; callers
		// in this class pass only those three.
		String result = null;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return result;
	}

	/**
	 * The text is kept in statusText even when the view is missing, so it survives into the bundle
	 * and the stopped-state checks.
	 */
	private void setTrackTitle(String status) {
		this.statusText = status;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	/**
	 * Registers an empty playlist carrying the name, expansion mode, persisted modes and this
	 * class name as the manager's current playlist. It then asks the manager to expand it from the
	 * four track resource arrays and save the result. The refresh progress shows until
	 * PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.appmaker.nissasabyan.Audio250031.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio250031_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.name = "Audio250031/playlist_731007_245788_250031";
		playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.activityClassName = getClass().getName();
		Audio250031_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		intent.putExtra("com.appmaker.nissasabyan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio250031_track_files);
		intent.putExtra("com.appmaker.nissasabyan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio250031_track_titles);
		intent.putExtra("com.appmaker.nissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio250031_track_descriptions);
		intent.putExtra("com.appmaker.nissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio250031_track_types);
		intent.putExtra("com.appmaker.nissasabyan.PlaylistManager.extra.FILENAME", "Audio250031_playlist.json");
		intent.putExtra("com.appmaker.nissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Reuses an existing adapter by swapping its playlist, so the list keeps its view state; it
	 * creates the adapter only on the first call. It then scrolls to the listIndex saved by
	 * savePlaybackState, defaulting to 0.
	 */
	private void setupTrackList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					((PlaylistAdapter)adapter).setPlaylist(playlist);
				}
			} else {
				recyclerView
						.setAdapter(new PlaylistAdapter(
								this, this, this, playlist,
								R.layout.audio_list_row_audio250031));
			}

			int listIndex;
			SharedPreferences rootPrefs = getPreferences(Context.MODE_PRIVATE);
			if (rootPrefs != null) {
				listIndex = rootPrefs.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// After a refresh, start the first track if the service is stopped,
			// or paused on another playlist
			if (pendingRefresh && playlist != null && audioService != null) {
				// After a refresh, the first track starts only when the service is stopped, or
				// paused on another playlist. A service playing, or paused on this playlist, is
				// left alone, and the flag is cleared either way.
				boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
					playTrackAt(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * The persisted value wins, defaulting to OFF when no key exists. valueOf throws on a stored
	 * name that is not a RepeatMode constant. The playlist, the service and finally OFF are
	 * consulted only when no preferences object comes back.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;

		// Retrieve the value that was last used in this activity
		SharedPreferences prefs = getSharedPreferences("com.appmaker.nissasabyan.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}

		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}

	/**
	 * Same lookup as getRepeatMode, for the PLAYLIST_MODE key with SEQUENTIAL as the default and
	 * last fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;

		// Retrieve the value that was last used in this activity
		SharedPreferences prefs = getSharedPreferences("com.appmaker.nissasabyan.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			result = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Saves the list position and the current playback state of the playlist.
	 */
	private void savePlaybackState() {
		// Stores the first fully visible row, using 0 when none is fully visible (-1).
		// setupTrackList scrolls back to it. The playlist's playback state and current index are
		// stored alongside it in the same activity preferences.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences rootPrefs = getPreferences(Context.MODE_PRIVATE);
			if (rootPrefs != null) {
				SharedPreferences.Editor editor = rootPrefs.edit();
				if (editor != null) {
					// Save the playlist index
					editor.putInt("listIndex", listIndex);

					// Save the state
					if (playlist != null) {
						editor.putString("playerState",
								String.valueOf(playlist.playbackState));
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service holds a playlist that isSamePlaylist matches. It gates the seek
	 * bar, transport routing and every service broadcast handler.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below Android 6.0 (M) there is no runtime write-settings permission, so the answer is always
	 * true there.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
				Settings.System.canWrite(Audio250031.this));
	}

	/**
	 * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE counts as a
	 * device without a phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null ||
				telephonyManager.getPhoneType() !=
						TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise it sets
	 * startProgressWhenReady so onCreateOptionsMenu does it later.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the refresh action if present and always cancels any deferred request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Re-finds the seek bar on every call. It enables the bar only while the service plays this
	 * playlist, sets max to the duration and progress to the position, and starts the one-second
	 * updater while playing. A track-less service leaves progress at 0. Any other playlist
	 * disables the bar.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// -1 from the service means no position yet, so progress 0 and "0:00" are
					// shown instead.
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);

						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);

						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A listener is set on each call, replacing the previous one. A user drag seeks
				// only if the service still plays this playlist at that moment, but the time label
				// follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {
						if (fromUser && audioService != null) {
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

	/**
	 * Publishes the activity playlist as the manager's current playlist before the SAVE intent,
	 * because the manager saves from that shared reference.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.appmaker.nissasabyan.Audio250031.PlaylistManager.action.SAVE",
				null,
				this,
				Audio250031_PlaylistManager.class);
		intent.putExtra("com.appmaker.nissasabyan.PlaylistManager.extra.FILENAME",
				"Audio250031_playlist.json");
		Audio250031_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Negative locations, which a list can report for a row no longer bound to a position, are
	 * ignored.
	 */
	@Override
	public void onItemClick(int itemLocation) {
		if (itemLocation >= 0) {
			playTrackAt(itemLocation);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
	 * track info) and its item id the row position. onContextItemSelected decodes both. Track info
	 * is offered only for a non-null item, and the ringtone entry only on a device with telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, position, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, position, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio250031_activity_title);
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 returns from the write-settings screen. If writing is now allowed and a request is
	 * pending, the flow continues to the storage-permission step with the saved type and position;
	 * otherwise the pending fields are cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 50: returning from the write settings screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestPermissionAndSetRingtone(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and plays its current index, or 0 without a
	 * playlist. Prev and next go to the service only when it plays this playlist; otherwise they
	 * just move the activity playlist's selection and redraw the rows. Shuffle toggles, and repeat
	 * cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, each with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.renrorel.nissasabyan.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.renrorel.nissasabyan.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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
		}
	}

	/**
	 * The item id carries the row position; -1, or an unknown group, goes to the superclass.
	 * Groups 1 to 3 start a ringtone flow: on Android 6.0+ without write-settings permission, the
	 * write-settings dialog comes first. Every other handled group returns true, whether or not
	 * anything was done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;

		int position = item.getItemId();
		if (position != -1) {
			switch(item.getGroupId()) {
				case 1: // ringtone
					if (ringtoneEnabled) {
						int requestCode = 1;
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
								canWriteSettings()) {
							requestPermissionAndSetRingtone(requestCode, position);
						} else {
							requestWriteSettingsPermission(requestCode, position);
						}
					}
					break;
				case 2: // notification sound
					if (notificationSoundEnabled) {
						int requestCode = 2;
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
								canWriteSettings()) {
							requestPermissionAndSetRingtone(requestCode, position);
						} else {
							requestWriteSettingsPermission(requestCode, position);
						}
					}
					break;
				case 3: // alarm sound
					if (alarmSoundEnabled) {
						int requestCode = 3;
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
								canWriteSettings()) {
							requestPermissionAndSetRingtone(requestCode, position);
						} else {
							requestWriteSettingsPermission(requestCode, position);
						}
					}
					break;
				case 4: // share
					if (shareEnabled) {
						// Share builds text from the row's own item. An empty result falls back to
						// listening_to with the theme color's display name.
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);

							if (audioItem != null) {
								String summary = buildNowPlayingText(audioItem);

								if (summary.length() == 0) {
									summary = getString(R.string.listening_to,
											AppColors.getDisplayName(this, themeColor));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, summary);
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
				case 6: // track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLive();
							// Only the item is stored here. Showing dialog 3 makes onPrepareDialog
							// start the fetch for it.
							gettingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 11: // download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
							// Only cacheable, non-live items are downloaded. With the cache
							// service bound, the download is started directly with autoplay on;
							// otherwise a DOWNLOAD intent with AUTOPLAY true starts the service to
							// do it.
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
					break;
				case 12: // download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
							if (cacheService != null) {
								// With the service bound, the direct call is made and break leaves
								// the switch, skipping the intent path below.
								cacheService.startDownload(audioItem.uri, false, false);
								break;
							}
							Intent intent = new Intent("com.example.audioplayer.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.example.audioplayer.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16: // pause
					// Pause and stop act only when the service plays this playlist and position is
					// its current track, so a stale menu on another row does nothing.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17: // stop
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case 18: // rewind to the start
					if (audioService != null && playlist != null) {
						boolean changed;
						// For the playing track, the service seeks to 0 and the cached progress is
						// reset. For any other track, only the cached progress is reset, which
						// needs the cache service. Rows are redrawn only when one of these
						// happened.
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getItemUri(position), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(position), 0);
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
					break;
				case 19: // delete the cached file
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (cacheService != null) {
								// Deletes directly when bound; otherwise a DELETE intent starts
								// the cache service to do it.
								cacheService.deleteCacheItem(audioItem.uri);
								break;
							}
							Intent intent = new Intent("com.example.audioplayer.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.example.audioplayer.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Title "T" with artist "A" and album "B" gives "T (A, B)"; with only a year Y it gives "T
	 * (Y)". A remote item appends a space and its URI. An untitled item falls back to its URI or
	 * "". A non-empty result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlayingText;
		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackArtist = audioItem.artist;
				String trackAlbum = audioItem.album;
				String trackYear = audioItem.year;

				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;

				// Parts are joined with ", " in artist, album, year order. For example artist "A"
				// and year "Y" with no album give "T (A, Y)".
				if (hasArtist || hasAlbum || hasYear) {
					trackTitle += " (";
					if (hasArtist) {
						trackTitle += trackArtist;
						if (hasAlbum) {
							trackTitle += (", " + trackAlbum);
						}
						if (hasYear) {
							trackTitle += (", " + trackYear);
						}
					} else if (hasAlbum) {
						trackTitle += trackAlbum;
						if (hasYear) {
							trackTitle += (", " + trackYear);
						}
					} else if (hasYear) {
						trackTitle += trackYear;
					}
					trackTitle += ")";
				}

				// A remote item's URI follows a space, for example "T (A) http-uri".
				if (audioItem.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += audioItem.uri;
				}
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					trackTitle = audioItem.uri;
				} else {
					trackTitle = "";
				}
			}

			nowPlayingText = trackTitle;
		} else {
			nowPlayingText = "";
		}

		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio250031_activity_title);

		// The controls layout is inflated from the stub before the button lookups below, because
		// those buttons live in it.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID, the inflated root keeps the id from its own layout instead of
			// taking one from the stub.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton btn = (ImageButton)findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		boolean restoredState = false;

		// The list uses a fixed size and a vertical LinearLayoutManager. The layout must contain
		// this view, since it is used without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppColors.getDefaultColor(this);
		}

		// Restores the track-info dialog fields, the title and the refresh flags. restoredState is
		// true when a fetch or a shown dialog was in progress, which changes the load age below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restoredState = gettingTrackInfoItem != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText =
					savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A fresh or recreated screen never inherits a pending auto-start.
		pendingRefresh = false;

		// When the manager is idle, the playlist is either loaded for an expandable set or built
		// at once from the four resource arrays. While it is busy, the playlist the manager
		// already holds is shown, and the refresh progress reappears if it is expanding.
		if (!Audio250031_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio250031_track_types, R.array.Audio250031_track_files);
			if (playlistExpandable) {
				// Tell the activity to show a Playlist refresh action in the menu
				needRefreshAction = true;

				// Reload a saved playlist only if it is younger than one day
				loadPlaylistFromStorage(!showingTrackInfo && !restoredState ?
						DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistBuilder playlistBuilder =
						new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = "Audio250031/playlist_731007_245788_250031";
				playlistBuilder = playlistBuilder
						.addTracks(this,
						   R.array.Audio250031_track_files,
						   R.array.Audio250031_track_titles,
						   R.array.Audio250031_track_descriptions,
						   R.array.Audio250031_track_types);
				playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.activityClassName = getClass().getName();
				playlist = playlistBuilder.build();

				setupTrackList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio250031_track_types, R.array.Audio250031_track_files);
				// Tell the activity to show a Playlist refresh action in the menu
				needRefreshAction = playlistExpandable;
			}

			// The list the manager already holds shows until its broadcast brings the new one.
			playlist = Audio250031_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				setupTrackList();
			}

			if (Audio250031_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Allow media volume keys to be used to change streaming audio volume
		// even when not playing audio
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Store the orientation in the activity member variable for later analysis
		Display display =
				((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The display may be unavailable, in which case rotation stays -1.
		if (display != null) {
			rotation = display.getRotation();
		}

		// The controls first take the toolbar theme's text colors; onToolbarSwatchReady may
		// repaint them once the swatch is known.
		applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 shows the track-info view, whose OK and cancel both clear showingTrackInfo. Dialog
	 * 3 is an indeterminate progress dialog; cancelling it cancels the running fetch and removes
	 * the dialog so the next request builds a new one. Any other id goes to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;

		switch (id) {
		case 2: // track info
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			result = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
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
		case 3: // waiting for track info
			ProgressDialog progressDialog = new ProgressDialog(this);
			result = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						Audio250031.this.removeDialog(3);
					}
				}
			});
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}

		return result;
	}

	/**
	 * Share is pinned to the action bar or removed. The refresh item is kept and remembered only
	 * when needRefreshAction is set, and a refresh progress requested before the menu existed is
	 * shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			// Find the share menu item and set it to appear on the Action Bar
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any track-info fetch still running and drops the service reference after the
	 * superclass has finished.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.share: {
			String summary = "";

			// The share text comes from the service's now-playing text unless it is empty or
			// equals no_track, with a remote item's URI appended. Without a service track, it
			// comes from the playlist's current item. Otherwise it falls back to the theme color's
			// display name.
			if (audioService != null && audioService.hasTrack()) {
				String trackName = audioService.getNowPlayingText();
				if (trackName != null && trackName.length() > 0 &&
						!trackName.equals(getString(R.string.no_track))) {
					summary = getString(R.string.listening_to, trackName);
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (summary.length() > 0) {
						summary += " ";
					}
					summary += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				summary = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (summary.length() == 0) {
				summary = getString(R.string.listening_to,
						AppColors.getDisplayName(this, themeColor));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, summary);
			startActivity(shareIntent);
			result = true;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			result = true;
			break;
		// The list position is saved before expanding so setupTrackList can scroll back after the
		// expanded playlist arrives.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;
		// The shuffle cases leave result false, so the superclass still sees these items after the
		// mode changes.
		case R.id.shuffle_mode_on:
			// Set the shuffle mode and update the shuffle indicators
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				// Set the repeat mode and update the repeat indicator
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		default:
			break;
		}
		// Unhandled items and those left false are passed on to the superclass.
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * The list position and playback state are saved each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// For dialog 2, each of the five sections is shown with its text when the value is
		// non-empty; otherwise its heading, divider and text are hidden. An empty title shows the
		// track_has_no_title string instead.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView valueView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (valueView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						valueView.setText(trackInfoTitle);
					} else {
						valueView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View headingLine = trackInfoView.findViewById(R.id.artist_line);
				valueView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(trackInfoArtist);
						valueView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.GONE);
					}
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				headingLine = trackInfoView.findViewById(R.id.album_line);
				valueView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(trackInfoAlbum);
						valueView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.GONE);
					}
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				headingLine = trackInfoView.findViewById(R.id.year_line);
				valueView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(trackInfoYear);
						valueView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.GONE);
					}
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
				valueView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(trackInfoShoutcast);
						valueView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.GONE);
					}
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				headingLine = trackInfoView.findViewById(R.id.description_line);
				valueView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(trackInfoDescription);
						valueView.setVisibility(View.VISIBLE);

						// The saved scroll offset is applied in a post so it runs after the dialog
						// lays out its text; applied earlier, the scroll could be lost.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.GONE);
					}
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 is where the fetch starts. With no item to fetch, the dialog removes itself
			// on the next main-thread turn.
			if (this.gettingTrackInfoItem == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// There is no item to get the info for
							removeDialog(id);
						}
					});
				}
			} else {
				final AudioItem item = this.gettingTrackInfoItem;
				// A live item's page is fetched unless its URI equals lastBadHtml; in that case
				// empty metadata is shown at once.
				if (item.type.isLive()) {
					if (isNewTrackInfo(item.uri)) {
						this.gettingTrackInfoItem = item;

						trackInfoTask = new HtmlTrackInfoTask(new Audio250031_TrackInfoResultListener(this, item));
						((HtmlTrackInfoTask)trackInfoTask).execute(item.uri);
					} else {
						showTrackInfo(item, ShoutcastMetadata.empty());
					}
				} else {
					this.gettingTrackInfoItem = item;

					TrackInfoCallback infoCallback = new Audio250031_TrackInfoLoadedCallback(this, item);

					// For a bundled asset, the path is made relative to the playlist folder when
					// one is set. For example folder "music" and URI "a.mp3" open "music/a.mp3".
					if (item.isAsset()) {
						trackInfoTask = new AssetInfoTask(infoCallback);

						try {
							String uri = item.uri;
							String collectionPath = playlist != null ? playlist.folder : null;
							if (collectionPath != null && !"".equals(collectionPath)) {
								uri = collectionPath + "/" + uri;
							}
							((AssetInfoTask)trackInfoTask).execute(getAssets().openFd(uri));
						} catch (IOException e) {
							// When the asset cannot be opened, the fetch state is cleared and a
							// runnable is posted to show the info without file metadata.
							e.printStackTrace();

							trackInfoTask = null;
							Audio250031.this.gettingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new Audio250031_ShowTrackInfoRunnable(Audio250031.this, item));
							}
						}
					} else {
						// Items that are neither live nor assets are read through the cache task,
						// keyed by URI.
						trackInfoTask = new CacheTrackInfoTask(infoCallback);
						((CacheTrackInfoTask)trackInfoTask).execute(item.uri);
					}
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the persisted modes, so the menu agrees with the
	 * indicators; an unknown repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
				item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int itemId = 0;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}

				item = subMenu.findItem(itemId);
				if (item != null)
				item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the ringtone types from requestPermissionAndSetRingtone. On a
	 * grant, the ringtone is set for the saved position. A denial or empty result does nothing
	 * beyond clearing the pending fields, which happens for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
			case 2:
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted, set the ringtone
					switch (requestCode) {
						case 1:
							setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
							break;
						case 2:
							setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
							break;
						case 3:
							setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
							break;
					}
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
		// Only expandable playlists are refreshed on restart: EXPANDED expands again, SAVED
		// reloads a saved copy younger than one day, and other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio250031_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// One day, as in onCreate.
				loadPlaylistFromStorage(DateUtils.DAY_IN_MILLIS);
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

	/**
	 * Marks that the instance is being kept across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys written here must match those read in onCreate. For example "LastBad7Html" is read
	 * back under the same spelling.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		if (gettingTrackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}

		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live view only while dialog 2 shows; otherwise no
		// offset is stored.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player mode is reread because it may have changed while the screen was stopped.
		playbackMode = PodcastPreferences.getPlayerMode(this);

		// Only create a new connection when one has not already been made
		if (!serviceBound && !serviceStarting) {
			// serviceStarting is raised before the bind so a second onStart, or playTrackAt, does
			// not bind twice while the connection is pending.
			serviceStarting = true;

			Intent intent = new Intent("com.renrorel.nissasabyan.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.renrorel.nissasabyan.extra.PLAYER_TYPE", 0);

			bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start and unregistered and nulled in onStop, so the
		// null checks prevent double registration.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.renrorel.nissasabyan.broadcast.STATE_CHANGED");
			filter.addAction("com.renrorel.nissasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renrorel.nissasabyan.broadcast.POSITION_CHANGED");
			filter.addAction("com.renrorel.nissasabyan.broadcast.TRACK_CHANGED");
			filter.addAction("com.renrorel.nissasabyan.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renrorel.nissasabyan.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renrorel.nissasabyan.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.appmaker.nissasabyan.Audio250031.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.appmaker.nissasabyan.Audio250031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.appmaker.nissasabyan.Audio250031.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.appmaker.nissasabyan.Audio250031.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.appmaker.nissasabyan.Audio250031.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the controls from a service reference kept from before; a fresh bind refreshes
		// them again on connect.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on stop only when it is expandable and the manager is not already
		// saving or expanding.
		if (playlistExpandable &&
				!Audio250031_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Pairs with the bind in onStart or playTrackAt, connected or not. Both flags are reset so
		// the next onStart binds again.
		if (serviceBound || serviceStarting) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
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

		// The cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * A primary of -1 leaves the controls' background alone. The text and icon colors always
	 * follow primaryDark, where -1 again means the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primary, int primaryDark) {
		if (primary != -1) {
			this.toolbarColor = primary;

			View musicControlsLayout = findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(primaryDark);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService;
	 * onReceive only reads the action and compares it.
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
	 * Applies the playlist manager's results. Loaded and expanded playlists replace the activity's
	 * and are reconciled with the service. A failed load triggers expansion, and an expansion
	 * error hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.appmaker.nissasabyan.Audio250031.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playlistsRelated = true;
				// && binds tighter than ||. Related means a service exists and either holds no
				// playlist or holds one matching the activity's playlist from before this load.
				if (audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist)) {
					playlistsRelated = false;
				}

				// The persisted modes are read before the playlist is swapped and applied to the
				// loaded one, which may carry other modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio250031_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					setupTrackList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Resave the playlist now that it has been loaded.
					savePlaylist();

					// Refresh the service playlist so that it reflects the loaded version
					// if it's part of the current playlist
					if (playlistsRelated) {
						// playlistsRelated is true only with a non-null service, so this direct
						// call cannot run without one.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// After a load, a service paused on this playlist resumes the blinking time
					// that marks the pause.
					updateSeekBar();

					if (audioService != null &&
							isPlayingCurrentPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.appmaker.nissasabyan.Audio250031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist won't load which means it needs to be expanded. So, expand it.
				expandPlaylist();
			} else if ("com.appmaker.nissasabyan.Audio250031.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistsRelated = true;
				if (audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist)) {
					playlistsRelated = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio250031_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					setupTrackList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Refresh the service playlist so that it reflects the loaded version
					// if it's part of the current playlist
					if (playlistsRelated) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Expansion finished, with or without a playlist, so the refresh progress is
				// hidden either way.
				hideRefreshAction();
			} else if (!"com.appmaker.nissasabyan.Audio250031.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.appmaker.nissasabyan.Audio250031.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.appmaker.nissasabyan.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws on a status string that is not a PlaylistStatus name; only
					// ERROR_EXPANDING changes the UI.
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors service broadcasts into the controls, but only while the service plays this
	 * activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only update the UI if the service is playing the playlist of this activity.
			if (isPlayingCurrentPlaylist()) {
				if ("com.renrorel.nissasabyan.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.renrorel.nissasabyan.extra.STATE");
					intent.getIntExtra("com.renrorel.nissasabyan.extra.PLAYER_TYPE", 0);

					switch (AudioService.PlaybackState.valueOf(state)) {
						// Preparing shows the new title and the pause button, stops blinking and
						// resets the time to 0. Stopped resets the bar and time, shows play, and
						// clears the title unless it reads no_track. Playing restarts the seek
						// updates. Paused shows play and starts blinking.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);

							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");

							break;
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");

							updatePlayPauseButtons(false);

							// Stop blinking and keep the time visible
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (statusText != null && !statusText.equals(
									getString(R.string.no_track))) {
								setTrackTitle("");
							}

							break;
						case Playing:
							updateSeekBar();

							updatePlayPauseButtons(true);

							// Stop blinking and keep the time visible
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							break;
						case Paused:
							updatePlayPauseButtons(false);

							if (blinker != null) {
								blinker.start();
							}

							break;
						default:
							break;
					}

					// Rows are redrawn after every state change so the playing marker follows the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						((PlaylistAdapter)adapter).notifyDataSetChanged();
					}

				} else if ("com.renrorel.nissasabyan.broadcast.POSITION_CHANGED".equals(action)) {
					// The position broadcast moves the bar and label only when a seek bar exists;
					// a missing extra reads as 0.
					if (seekBar != null) {
						int currentPosition = intent.getIntExtra("com.renrorel.nissasabyan.extra.SEEK_POSITION", 0);
						seekBar.setProgress(currentPosition);

						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
				} else if ("com.renrorel.nissasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty text becomes no_track. While the service is stopped, any other text
					// is replaced by "" unless the title already reads no_track. For example, a
					// "Song" text arriving after stop leaves a blank title.
					String text = intent.getStringExtra("com.renrorel.nissasabyan.extra.NOW_PLAYING_TEXT");

					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(
								getString(R.string.no_track))) {
							text = "";
						}
					}
					setTrackTitle(text);
				} else if (!"com.renrorel.nissasabyan.broadcast.TRACK_CHANGED".equals(action)
						&& "com.renrorel.nissasabyan.broadcast.ERROR".equals(action)) {
					// The service's error message replaces the track title; a broadcast without a
					// message changes nothing.
					String message = intent.getStringExtra("com.renrorel.nissasabyan.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's entries with the playlist and playback on a background
	 * thread, reading the owner's fields from there. Returns whether any entry changed, and
	 * onPostExecute then redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio250031 owner;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean itemsChanged;
			if (owner.playlist != null && owner.cacheService != null) {
				// Both flags come from the same cache setting, so saved files count as available
				// and queued items download only when caching is enabled.
				boolean saveWhenComplete = CacheSettings.isEnabled();
				boolean autocache = CacheSettings.isEnabled();

				if (owner.audioService != null) {
					boolean playingCurrentPlaylist = owner.playlist.isSamePlaylist(
							owner.audioService.getPlaylist());

					// When the service plays another playlist, the empty item is used, so
					// isPlaying below compares each row against it.
					AudioItem playingItem = playingCurrentPlaylist ?
							owner.audioService.getCurrentItem() : AudioItem.empty();

					int itemCount = owner.playlist.size();
					itemsChanged = false;

					// The loop checks for cancellation on each item, so onStop's cancel stops it
					// between items.
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;

							boolean isPlaying = item.isSameTrack(playingItem);

							if (owner.cacheService.containsItem(uri)) {
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								// Clear the saved flag when the saved file is gone
								if (cacheItem.saved && !(saveWhenComplete && owner.isCachedFileAvailable(uri))) {
									owner.cacheService.setSaved(uri, false);
									itemsChanged = true;
								}

								CacheItem.CacheItemState cachedItemState = cacheItem.state;
								// Queued items start downloading when caching is on, if cacheable
								// and not live. An entry marked playing or streaming that is not
								// the playing track is set back to STOPPED.
								if (autocache && cachedItemState == CacheItem.CacheItemState.QUEUED) {
									// Start the download
									if (item.isCacheable() && !item.type.isLive()) {
										owner.cacheService.startDownload(
												item.uri,
												false, false);
									}
								} else if ((cachedItemState == CacheItem.CacheItemState.PLAYING ||
										cachedItemState == CacheItem.CacheItemState.STREAMING)
										&& (!playingCurrentPlaylist || !isPlaying)) {
									// The cached state says playing although this item isn't playing
									owner.cacheService.setStatus(uri,
											CacheItem.CacheItemState.STOPPED);

									itemsChanged = true;
								}
							}

							// Update the status of the playing item according to the playback state
							if (playingCurrentPlaylist && isPlaying) {
								// The playing track's entry is set from the service: STREAMING or
								// PLAYING while it plays, PAUSED when paused, unchanged otherwise.
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setStatus(uri,
												CacheItem.CacheItemState.STREAMING);
										itemsChanged = true;
									} else {
										owner.cacheService.setStatus(uri,
												CacheItem.CacheItemState.PLAYING);
										itemsChanged = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(uri,
											CacheItem.CacheItemState.PAUSED);
									itemsChanged = true;
								}
							}
						}
					}
				} else {
					// Without the audio service, only the saved flags are checked against the
					// files on disk.
					int count = owner.playlist.size();
					itemsChanged = false;

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;
							if (owner.cacheService.containsItem(uri)
									&& owner.cacheService.getItem(uri).saved
									&& !(saveWhenComplete && owner.isCachedFileAvailable(uri))) {
								owner.cacheService.setSaved(uri, false);
								itemsChanged = true;
							}
						}
					}
				}
			} else {
				if (owner.playlist != null) {
					AudioCacheService service = owner.cacheService;
				}
				itemsChanged = false;
			}

			return new Boolean(itemsChanged);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Cancelled or unchanged runs leave the list alone; only a run that changed entries
			// redraws the rows.
			boolean itemsChanged = result.booleanValue();
			if (!isCancelled() && itemsChanged && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					((PlaylistAdapter)adapter).notifyDataSetChanged();
				}
			}
		}
	}
}
