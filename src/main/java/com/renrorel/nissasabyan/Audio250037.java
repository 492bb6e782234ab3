/*
 * Runs an audio playlist screen: it builds or loads a playlist from resource arrays, lists it in a
 * RecyclerView and drives a bound playback service and cache service through intents and direct
 * calls. Broadcasts from the player and the playlist manager reach three receivers registered in
 * onStart, which update the UI; onStop unbinds and unregisters them all. isPlaylistPlaying decides
 * whether controls act on the service or only on the local list. Shuffle and repeat modes live in
 * shared preferences, and row menus set system sounds after permission requests, share tracks,
 * manage cached downloads and open a track information dialog filled by background tasks.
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

public class Audio250037 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultFlag = true;
    /**
     * One checker is shared by all instances; isParentReachable asks it whether the parent screen
     * can be reached, passing the "material" key.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    /**
     * Primary toolbar color from onToolbarSwatchReady, painted as the background of the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can carry it and onCreate can show it again; the receivers compare it
     * with the no_track string.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in onServiceConnected; it stays null until then and
     * onDestroy clears it, so every use is null-checked.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; together with
     * serviceBinding it decides whether onStop must unbind.
     */
    private boolean serviceBound;
    /**
     * Cache service from cacheConnection; while it is null, context menu download and delete
     * actions fall back to intents sent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background reconciliation started on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Dialog contents: written by showTrackInfo and by the track info callbacks, saved to and
     * restored from instance state so the dialog looks the same after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched. Set from the context menu, read by onPrepareDialog
     * for the progress dialog, cleared by showTrackInfo, cancellation and onDestroy, and saved so
     * a recreated activity knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI that isNewBadHtml compares against; a live item whose URI equals it skips the HTML fetch
     * and shows empty metadata. It is carried through instance state.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track resources need the playlist manager to expand them; it decides loading in
     * onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts as soon as both the playlist and the service are
     * available; onServiceConnected and refreshList clear it after acting on it.
     */
    private boolean pendingStart;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int screenRotation = -1;
    /**
     * Set when the activity hands over a retained instance for a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, null while the menu is not built or the playlist is not
     * expandable; expanding its action view serves as the refresh animation.
     */
    private MenuItem refreshMenuItem;
    /**
     * A refresh animation was asked for before the menu item existed; onCreateOptionsMenu replays
     * it.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; saved across recreation.
     */
    private boolean refreshPending;
    /**
     * True while the track info dialog is shown; restored state uses it to reopen the dialog and
     * to load the playlist with no age limit.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheStore cacheListener;
    /**
     * Cached views found lazily; onStop clears seekBar and titleView, and playTrack clears
     * titleView, so the next update looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Color passed to AppColors for the share text fallback; -1 means not yet resolved, which
     * onCreate replaces with AppColors.getDefaultColor.
     */
    int defaultColor = -1;
    /**
     * Context menu group (1 ringtone, 2 notification, 3 alarm) and row index waiting for a
     * permission; -1 in both means nothing is pending. The dialogs, onActivityResult and
     * onRequestPermissionsResult read and clear them.
     */
    private int pendingPermissionType = -1;
    private int pendingItemId = -1;
    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * Single toast reused by showToast so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Accent and tint for the controls until applyColors replaces them; the accent goes to play,
     * pause, skip and time views, the tint to inactive shuffle and repeat indicators.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * True from a bindService call until onStop; it keeps onStart from binding a second time
     * before the connection arrives.
     */
    private boolean serviceBinding = false;
    /**
     * Holds bindService's result, so a refused bind leaves it false and onStop skips the unbind.
     */
    private boolean cacheBound;
    /**
     * Switches for the context menu entries and the share action; onContextItemSelected checks
     * them again before acting.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Phase of the blinking current time: the runnable shows the view when true and hides it when
     * false, then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posted work runs on the main thread; track info results reach
     * the UI through it.
     */
    private final Handler handler = new Handler();
    /**
     * Binding to the playback service. On connection it stores the service, refreshes the seek
     * bar, reconciles the two playlists and sets the indicators from stored modes.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through its serviceRef; the cast expects the playback
            // service's own binder.
            Audio250037.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio250037.this.serviceBound = true;
            Audio250037.this.updateSeekBar();
            // A paused service on this screen's playlist makes the current time blink.
            if (Audio250037.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio250037.this.isPlaylistPlaying()) {
                if (Audio250037.this.blinker != null) {
                    Audio250037.this.blinker.start();
                }
            }
            // With no list in the service, it receives this screen's list without resuming. When
            // both describe the same playlist, the screen adopts the service's instance so rows
            // show the service's index and state. A different playlist in the service is left
            // alone.
            if (Audio250037.this.playlist != null && Audio250037.this.audioService != null) {
                Playlist playlist = Audio250037.this.audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    Audio250037.this.audioService.setPlaylist(Audio250037.this.playlist);
                    Audio250037.this.audioService.startPosition = 0;
                    Audio250037.this.audioService.setResumePlayback(false);
                } else if (Audio250037.this.playlist.isSamePlaylist(playlist)) {
                    Audio250037.this.playlist = playlist;
                    Audio250037.this.audioService.startPosition = 0;
                    Audio250037.this.audioService.setResumePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio250037.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // A start requested before the connection is carried out now with track 0.
                if (Audio250037.this.pendingStart) {
                    Audio250037.this.playTrack(0);
                    Audio250037.this.pendingStart = false;
                }
            }
            // Indicators follow the modes stored in preferences rather than the service's.
            Audio250037.this.updateShuffleIndicator(Audio250037.this.getShuffleMode());
            Audio250037.this.updateRepeatIndicator(Audio250037.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio250037.this.serviceBound = false;
        }
    };
    /**
     * Binding to the cache service; on connection it selects this screen's own cache file before
     * the sync task looks up any cache item.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio250037.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio250037.this.cacheBound = true;
            Audio250037.this.cacheService.switchCache("Audio250037_cache.dat");
            // The rows' cache states are brought in line with the saved files and the player.
            Audio250037.this.cacheTask = new CacheSyncTask();
            Audio250037.this.cacheTask.activity = Audio250037.this;
            Audio250037.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio250037.this.cacheBound = false;
            Audio250037.this.cacheListener = null;
        }
    };
    /**
     * Each run toggles the current time view. Starting with blinkOn false, the view is hidden and
     * blinkOn becomes true; the next run shows it and sets it back to false. With no view yet,
     * nothing changes.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            boolean blinkNext = false;
            if (Audio250037.this.currentTimeView != null) {
                if (Audio250037.this.blinkOn) {
                    Audio250037.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio250037.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio250037 activity = Audio250037.this;
                if (!Audio250037.this.blinkOn) {
                    blinkNext = true;
                }
                activity.blinkOn = blinkNext;
            }
        }
    });
    /**
     * Polls the service position once a second. It reschedules itself only while the service
     * reports playing, so a pause ends the loop and updateSeekBar starts it again. A position of
     * -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio250037.this.audioService != null && Audio250037.this.seekBar != null) {
                int position = Audio250037.this.audioService.getCurrentPosition();
                if (position != -1) {
                    Audio250037.this.seekBar.setProgress(position);
                    Audio250037.this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    Audio250037.this.seekBar.setProgress(position);
                    Audio250037.this.setCurrentTime("0:00");
                }
                if (Audio250037.this.audioService.isPlaying()) {
                    Audio250037.this.seekBar.postDelayed(Audio250037.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds "title (album, artist, year) url", leaving out empty parts and the brackets when all
     * three are empty. For example, title "Song", no album, artist "Band", year "1999" and url U
     * give "Song (Band, 1999) U". With no title, the URL alone is used, or "" for a null item. The
     * result is wrapped in R.string.listening_to unless the description is empty.
     */
    private String describeItem(AudioItem item) {
        String description;
        String title;
        if (item != null && (title = item.title) != null && title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            String description2 = title;
            if (hasAlbum || hasArtist || hasYear) {
                description2 = description2 + " (";
                if (hasAlbum) {
                    description2 = description2 + album;
                    if (hasArtist) {
                        description2 = description2 + ", " + artist;
                    }
                    if (hasYear) {
                        description2 = description2 + ", " + year;
                    }
                } else if (hasArtist) {
                    description2 = description2 + artist;
                    if (hasYear) {
                        description2 = description2 + ", " + year;
                    }
                } else if (hasYear) {
                    description2 = description2 + year;
                }
                description = description2 + ")";
            } else {
                description = description2;
            }
            // Only remote items get their URI appended; a local item's text ends at the closing
            // bracket or the title.
            if (item.isRemote()) {
                description = (description.length() > 0 ? description + " " : description) + item.uri;
            }
        } else if (item == null) {
            description = "";
        } else {
            String description3 = item.uri;
            description = (description3 == null || description3.length() <= 0) ? "" : item.uri;
        }
        return description.length() > 0 ? getString(R.string.listening_to, new Object[]{description}) : "";
    }

    /**
     * Stores the pending group and row first so every later branch, including the dialog callbacks
     * and onRequestPermissionsResult, can finish or drop the request. Without storage permission
     * it shows a rationale dialog or requests at once; with it, the sound is set now. Groups map
     * to sound types 1 to 1, 2 to 2 and 3 to 4, so alarm group 3 for row 5 gives setSystemSound(5,
     * 4).
     */
    private void requestStoragePermission(int permissionType, int itemId) {
        this.pendingPermissionType = permissionType;
        this.pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener action = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio250037.this.pendingPermissionType = -1;
                                Audio250037.this.pendingItemId = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Audio250037 activity = Audio250037.this;
                                // The stored group is the request code, so
                                // onRequestPermissionsResult applies the same mapping.
                                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, activity.pendingPermissionType);
                                break;
                            default:
                                Audio250037.this.pendingPermissionType = -1;
                                Audio250037.this.pendingItemId = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), action, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio250037.this.pendingPermissionType = -1;
                        Audio250037.this.pendingItemId = -1;
                    }
                });
                return;
            }
            // No rationale needed: the system dialog opens directly and the pending values stay
            // set for the result callback.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
            return;
        }
        switch (permissionType) {
            case 1:
                setSystemSound(itemId, 1);
                break;
            case 2:
                setSystemSound(itemId, 2);
                break;
            case 3:
                setSystemSound(itemId, 4);
                break;
        }
        // Handled at once, so nothing is left pending.
        this.pendingPermissionType = -1;
        this.pendingItemId = -1;
    }

    /**
     * Asks the playlist manager service to read this screen's saved JSON playlist, passing the
     * maximum age in milliseconds; onCreate passes a day or 0, onRestart a day. The answer arrives
     * in PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter starting an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.example.musicapp.Audio250037.PlaylistManager.action.LOAD", null, this, Audio250037_PlaylistManager.class);
        intent.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", "Audio250037_playlist.json");
        intent.putExtra("com.example.musicapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Fills the track info dialog from an item and optional stream metadata. The task and pending
     * item are cleared at once, so a state save after this point does not restart the fetch. The
     * dialog work is posted to the main handler, where the progress dialog is removed before the
     * info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio250037.this.removeDialog(3);
                    // Null or the value of ShoutcastMetadata.empty() means no stream data; only the item
                    // title is shown.
                    if (result == null || result == ShoutcastMetadata.empty()) {
                        Audio250037.this.trackInfoTitle = item.title;
                        Audio250037.this.trackInfoShoutcast = "";
                    } else {
                        // A song title goes under the item title after a blank line: item "Radio"
                        // and song "Tune" give "Radio", an empty line, then "Tune". The stream
                        // block lists status, current and unique listeners, peak, maximum and
                        // bitrate, one per line; a nonzero status reads online.
                        String NL = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            Audio250037.this.trackInfoTitle = item.title + NL + NL + result.getSongTitle();
                        } else {
                            Audio250037.this.trackInfoTitle = item.title;
                        }
                        Audio250037.this.trackInfoShoutcast = (result.status != 0 ? Audio250037.this.getString(R.string.metadata_status_online) : Audio250037.this.getString(R.string.metadata_status_offline)) + NL + Audio250037.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)}) + NL + Audio250037.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)}) + NL + Audio250037.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)}) + NL + Audio250037.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)});
                    }
                    // Artist, album and year are blanked, so only title, stream data and
                    // description show for this path.
                    Audio250037.this.trackInfoArtist = "";
                    Audio250037.this.trackInfoAlbum = "";
                    Audio250037.this.trackInfoYear = "";
                    Audio250037.this.trackInfoDescription = item.description;
                    // A new dialog opens at the top of its description.
                    Audio250037.this.trackInfoScrollY = 0;
                    Audio250037.this.showingTrackInfo = true;
                    Audio250037.this.showDialog(2);
                    Audio250037.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only recolors the current icon with the accent; other modes reset the shuffle icon
     * and apply the dimmer tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, shuffling each when
     * shuffle is turned on. The mode is stored under PLAYLIST_MODE, which getShuffleMode reads
     * back, and rows are redrawn since their order may have changed.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String feedbackMsg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        // The service may hold another instance of this list or a different list; its own shuffle
        // is skipped when hasSameOrder reports it already matches the screen's list.
        Playlist audioPlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean similar = this.playlist != null && audioPlaylist.hasSameOrder(this.playlist);
                if (!similar) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getSharedPreferences("com.example.musicapp.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode called right after reads the new
                // value.
                editor.commit();
            }
        }
        // Menu selections pass null and get no toast; button taps pass a message.
        if (feedbackMsg != null && feedbackMsg.length() > 0) {
            showToast(feedbackMsg);
        }
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon and ALL_TRACKS keeps the plain repeat icon, both
     * in the accent; OFF and any other mode use the plain icon in the tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and the screen's list, then stores it under REPEAT_MODE in the
     * same preferences file as the shuffle mode, so getRepeatMode, the menus and the indicators
     * agree.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedbackMsg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getSharedPreferences("com.example.musicapp.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (feedbackMsg != null && feedbackMsg.length() > 0) {
            showToast(feedbackMsg);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which value; dismissing by
     * back or an outside touch reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener action, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, action).setNegativeButton(android.R.string.cancel, action).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause when playing is asked for and the service is on this screen's playlist,
     * otherwise play; exactly one of the two is visible. For example, a service playing another
     * list leaves play visible here. The buttons are looked up once and cached.
     */
    private void updatePlayButtons(boolean force) {
        boolean playing = force;
        if (playing && !isPlaylistPlaying()) {
            playing = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty URI and a file at the path the cache
     * service gives for that URI.
     */
    private boolean isCachedFileAvailable(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getPath(uri)).exists();
    }

    /**
     * True for a non-null URI other than lastBadHtml; while lastBadHtml is null every non-null URI
     * counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Asks the user for write settings access, which canWriteSettings requires from Android 6 on.
     * OK opens the system page for this package with request code 50, and onActivityResult then
     * moves on to the storage permission with the pending values still set. Cancel or dismissal
     * clears them.
     */
    private void requestSettingsPermission(int permissionType, int itemId) {
        this.pendingPermissionType = permissionType;
        this.pendingItemId = itemId;
        DialogInterface.OnClickListener action = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio250037.this.pendingPermissionType = -1;
                        Audio250037.this.pendingItemId = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:" + Audio250037.this.getPackageName()));
                        Audio250037.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio250037.this.pendingPermissionType = -1;
                        Audio250037.this.pendingItemId = -1;
                        break;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), action, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio250037.this.pendingPermissionType = -1;
                Audio250037.this.pendingItemId = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = this.audioService.getPlaylist();
            if (audioPlaylist != null) {
                // A service list identical to the screen's list needs no index matching; a service
                // list for a different playlist ends the method, leaving the service on its own
                // list.
                if (!audioPlaylist.isIdenticalTo(this.playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's index is trusted only if its item is the same track as
                    // the service's current item. Otherwise the current item is looked up in the
                    // new list, first as an item and then by URL. A result of -1 fails isValidIndex and
                    // leaves the new list's index as loaded.
                    int current = audioPlaylist.getCurrentIndex();
                    if (current == -1 || !AudioItem.areSame(audioPlaylist.getItem(current), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            current = newPlaylist.indexOf(currentItem);
                            if (current == -1) {
                                current = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }
                // The new list takes the service's playback state so rows draw the right play or
                // pause marker.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Also reached when the service had no list at all.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Derives accent and tint and paints the control bar. A color of -1 takes the accent from the
     * toolbar theme's primary text color, keeping the previous accent when no theme is set; any
     * other value is the accent itself. The tint is the theme's secondary text color with the
     * accent as fallback, or the accent without a theme. onCreate passes -1 and
     * onToolbarSwatchReady the swatch background.
     */
    private void applyColors(int defaultColor) {
        if (defaultColor == -1) {
            int theme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
            }
        } else {
            this.accentColor = defaultColor;
        }
        this.tintColor = this.accentColor;
        int theme2 = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (theme2 != 0) {
            Context style = ThemeUtils.createThemedContext(this, theme2);
            this.tintColor = ThemeUtils.getSecondaryTextColor(style, this.accentColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView story = (TextView) findViewById(R.id.track_title);
        if (story != null) {
            story.setTextColor(this.accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.accentColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a valid row, not a live stream, and for ringtones
     * a phone radio. Each failure shows a toast, most naming the sound type; passing all starts
     * SetRingtoneService with the item, the playlist folder and the type. For example a live row
     * chosen as alarm sound stops at the live check with the alarm name.
     */
    private void setSystemSound(int itemId, int type) {
        AudioItem item;
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getTypeName(type)}), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(itemId)) {
                item = this.playlist.getItem(itemId);
            } else {
                item = null;
            }
            AudioItem item2 = item;
            if (item2 != null) {
                if (item2.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getTypeName(type)}), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.renrorel.nissasabyan.SetRingtoneService.AUDIO_ITEM", item2);
                intent.putExtra("com.renrorel.nissasabyan.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.renrorel.nissasabyan.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up once and cached.
     */
    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Plays the row at the given index. The index is set on the screen's list and the row is
     * fetched through the adapter; with no adapter, item or service nothing is sent. The whole
     * list goes to the service with resume off, and the play intent carries the index. Clearing
     * titleView makes the next updateSeekBar load the title from the service.
     */
    private void playTrack(int selectedIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(selectedIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(selectedIndex) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setResumePlayback(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.renrorel.nissasabyan.extra.TRACK_INDEX", selectedIndex);
            startService(intent);
            this.titleView = null;
            // Without a connection the service is bound here and the seek bar updates on
            // connection; otherwise it updates now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the sound types used by setSystemSound to display names: 1 ringtone, 2 notification, 4
     * alarm. The callers here pass only these; anything else throws.
     */
    private String getTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText is stored before the view lookup, so the text survives even while the view is
     * missing.
     */
    private void setTrackTitle(String status) {
        this.statusText = status;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(status);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A template with the same
     * name and the stored modes is installed as the manager's current playlist first, the result
     * is saved to the JSON file, and the refresh animation runs until PLAYLIST_EXPANDED or an
     * expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.musicapp.Audio250037.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio250037_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio250037/playlist_731007_245788_250037";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio250037_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.example.musicapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio250037_track_files);
        intent.putExtra("com.example.musicapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio250037_track_titles);
        intent.putExtra("com.example.musicapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio250037_track_descriptions);
        intent.putExtra("com.example.musicapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio250037_track_types);
        intent.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", "Audio250037_playlist.json");
        intent.putExtra("com.example.musicapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the list to the RecyclerView, creating the adapter on first use and swapping its
     * playlist later, then scrolls to the row stored as listIndex by savePlaybackState, 0 if none.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio250037));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }
            // A pending start plays track 0 only when the service is stopped, or paused on a
            // different playlist, so a service already playing or paused on this list is not
            // interrupted.
            if (this.pendingStart && this.playlist != null && this.audioService != null) {
                boolean matchesService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matchesService)) {
                    playTrack(0);
                }
                this.pendingStart = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode, OFF by default. Because a default name is always supplied, the
     * playlist and service fallbacks apply only when no preferences object is returned; an unknown
     * stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.example.musicapp.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            return this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same as getRepeatMode for the shuffle mode, stored under PLAYLIST_MODE with SEQUENTIAL as
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.example.musicapp.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            return this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, 0 when none is, for refreshList to scroll back to, plus
     * the list's playback state and current index. It uses this activity's own preferences, not
     * the shared file holding the modes, and does nothing before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int first = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this screen's playlist, whatever its playback state; controls
     * use it to choose between acting on the service and acting on the local list.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6 no special grant exists, so it is always true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as telephony; only a phone type of NONE, as on devices
     * without a phone radio, gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager) getSystemService("phone");
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The animation is the refresh item's expanded action view. Without the item the request is
     * remembered in progressPending and started by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    /**
     * Also clears the pending flag, so a later menu build does not restart it.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressPending = false;
    }

    /**
     * Refreshes the seek bar from the service. The bar is disabled unless the service holds this
     * screen's playlist. With a track, max becomes the duration, times are set with 0:00 for
     * unknown values, the title is loaded if its view was cleared, and polling starts while
     * playing. Play and pause buttons then follow the service.
     */
    private void updateSeekBar() {
        // Looked up anew on each call, as onStop clears it.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlaylistPlaying()) {
                this.seekBar.setEnabled(false);
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        // The runnable keeps going once a second while playing.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // User moves seek the service only on this screen's playlist, but the time text
                // follows any user move.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio250037.this.audioService != null) {
                            if (Audio250037.this.isPlaylistPlaying()) {
                                Audio250037.this.audioService.seekTo(progress);
                            }
                            Audio250037.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Installs this screen's list as the manager's current playlist before starting the save, so
     * the manager writes this list to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.musicapp.Audio250037.PlaylistManager.action.SAVE", null, this, Audio250037_PlaylistManager.class);
        intent.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", "Audio250037_playlist.json");
        Audio250037_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu. The group id names the action and the item id carries the row
     * index, which onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification, 3
     * alarm, 4 share. Track info needs an item; ringtone also needs a phone radio. An invalid row
     * gets an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int id) {
        if (this.playlist != null && this.playlist.isValidIndex(id)) {
            AudioItem item = this.playlist.getItem(id);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneMenu && hasTelephony()) {
                menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationMenu) {
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmMenu) {
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareMenu) {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio250037_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write settings page. If access was granted the pending action
     * moves on to the storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingItemId != -1) {
                    requestStoragePermission(this.pendingPermissionType, this.pendingItemId);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands the screen's list to the service and plays its
     * current index, or 0 without a list. Previous and next go to the service when it holds this
     * playlist; otherwise they only move the local selection and redraw rows. Shuffle toggles and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Nothing happens before the service connects.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.renrorel.nissasabyan.extra.TRACK_INDEX", index);
                    intent.putExtra("com.renrorel.nissasabyan.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    // Here previous and next only move the selection; nothing plays.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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

    /**
     * Dispatches context menu choices by group, with the item id as row index; an id of -1 or an
     * unknown group goes to the superclass. System sound groups first obtain the write settings
     * grant when needed, then the storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (this.showRingtoneMenu) {
                        // Write settings comes first; onActivityResult continues to the storage
                        // step after the user returns.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, id);
                        } else {
                            requestSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2:
                    if (this.showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, id);
                        } else {
                            requestSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3:
                    if (this.showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, id);
                        } else {
                            requestSettingsPermission(3, id);
                        }
                    }
                    break;
                case 4:
                    if (this.showShareMenu) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem item2 = this.playlist.getItem(id);
                            if (item2 != null) {
                                // describeItem returns empty for an item with neither title nor
                                // URI; the app's display name is shared then.
                                String text = describeItem(item2);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, new Object[]{AppColors.getDisplayName(this, this.defaultColor)});
                                }
                                // The share sheet receives the text as plain text.
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem item3 = this.playlist.getItem(id);
                        if (item3 != null) {
                            item3.type.isLive();
                            // Remembering the item before showing the progress dialog lets
                            // onPrepareDialog start the fetch for it.
                            this.pendingTrackItem = item3;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem item4 = this.playlist.getItem(id);
                        // Live streams and items that cannot be cached are skipped. With the cache
                        // service bound the download starts directly; otherwise an intent to
                        // AudioCacheService starts it.
                        if (item4 != null && item4.isCacheable() && !item4.type.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(item4.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.example.audioplayer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.audioplayer.extra.FROM_URI", item4.uri);
                                intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem item5 = this.playlist.getItem(id);
                        if (item5 != null && item5.isCacheable() && !item5.type.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(item5.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.example.audioplayer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.audioplayer.extra.FROM_URI", item5.uri);
                                intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it the choice is dropped.
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem item6 = this.playlist.getItem(id);
                        if (item6 != null) {
                            this.cacheService.cancelDownload(item6.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        // Pause and stop act only when the chosen row belongs to the playlist the
                        // service holds and is its current track.
                        boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id);
                        if (matches) {
                            this.audioService.startPosition = 0;
                            this.audioService.setResumePlayback(false);
                            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id);
                        if (matches) {
                            this.audioService.startPosition = 0;
                            this.audioService.setResumePlayback(false);
                            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    // Resets a row's progress. For the service's current track it also seeks to
                    // the start; for any other row only the stored cache progress is zeroed, which
                    // needs the cache service. Rows redraw only when something changed.
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setResumePlayback(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getItemUri(id), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getItemUri(id), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deleting goes to the bound cache service directly, or by intent when it is
                    // not bound.
                    if (this.playlist != null) {
                        AudioItem item7 = this.playlist.getItem(id);
                        if (item7 != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCacheItem(item7.uri);
                            } else {
                                Intent intent = new Intent("com.example.audioplayer.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.audioplayer.extra.FROM_URI", item7.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen: inflates the control bar, wires buttons, sets up the list and restores
     * saved dialog and menu state. It then gets a playlist from the manager when that is busy,
     * through a load when the tracks need expanding, or built straight from resources otherwise.
     * Finally it claims the music volume stream, loads an ad, records the rotation and applies
     * theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio250037_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own root id rather than taking one from the
            // stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Content changes do not alter the RecyclerView's own size, so layout can skip resizing
        // it.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultColor == -1) {
            this.defaultColor = AppColors.getDefaultColor(this);
        }
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // Keys match those written in onSaveInstanceState, including the spelling
            // "LastBad7Html".
            boolean showing = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress or an open dialog both count as restoring track info.
            gettingTrackInfo = this.pendingTrackItem != null ? true : showing;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        this.pendingStart = false;
        if (!Audio250037_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable resources go through the manager: the saved JSON is used when younger
            // than a day. 0 is passed when restoring track info. Other
            // resources are built into a playlist directly and shown at once.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio250037_track_types, R.array.Audio250037_track_files);
            if (this.playlistExpandable) {
                this.refreshPending = true;
                loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable tracks become a list here with the stored modes and show at once,
                // without a manager round trip.
                Playlist.PlaylistBuilder builder1 = new Playlist.PlaylistBuilder(this);
                builder1.name = "Audio250037/playlist_731007_245788_250037";
                Playlist.PlaylistBuilder builder2 = builder1.addTracks(this, R.array.Audio250037_track_files, R.array.Audio250037_track_titles, R.array.Audio250037_track_descriptions, R.array.Audio250037_track_types);
                builder2.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder2.shuffleMode = getShuffleMode();
                builder2.repeatMode = getRepeatMode();
                builder2.activityClassName = getClass().getName();
                this.playlist = builder2.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable check still runs so the refresh item shows; after
            // recreation the saved values stand.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio250037_track_types, R.array.Audio250037_track_files);
                this.refreshPending = this.playlistExpandable;
            }
            // The list the manager already holds shows until its broadcast brings the new one.
            this.playlist = Audio250037_PlaylistManager.getCurrentPlaylist();
            if (this.playlist != null) {
                refreshList();
            }
            // An expansion already running keeps its animation going.
            if (Audio250037_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys then adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager window = (WindowManager) getSystemService("window");
        Display display = window.getDefaultDisplay();
        if (display != null) {
            this.screenRotation = display.getRotation();
        }
        // -1 derives the colors from the toolbar theme until a swatch arrives.
        applyColors(-1);
    }

    /**
     * Creates managed dialogs: 2 for track info, 3 for the fetch progress.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog clears the flag so it is not reopened after
                        // recreation.
                        Audio250037.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio250037.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog so a later
                // request builds a fresh one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog2) {
                        if (Audio250037.this.trackInfoTask != null) {
                            Audio250037.this.trackInfoTask.cancel(true);
                            Audio250037.this.trackInfoTask = null;
                            Audio250037.this.pendingTrackItem = null;
                            Audio250037.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu. The share item is forced into the action bar with its icon when
     * enabled. The refresh item stays only when refreshPending is set and then becomes the
     * animation target, replaying an animation asked for before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshPending) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running fetch and drops the item and service references.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
    }

    /**
     * Handles options items. Refresh stores the list position, then re-expands the playlist.
     * Repeat items act only with a playlist. Share prefers the service's now-playing text, unless
     * it is the no_track placeholder, plus a remote item's URI; with no track in the service it
     * describes the list's current item; with neither it shares the app's display name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                // Stored first so the list returns to the same position after the new list
                // arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share: {
                handled = true;
                String shareText = "";
                // For example now-playing "Song" on a remote stream gives the listening_to text
                // for "Song", a space, then the stream URI.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{AppColors.getDisplayName(this, this.defaultColor)});
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop:
                handled = true;
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position so refreshList can restore it.
        savePlaybackState();
        this.retainingConfig = false;
    }

    /**
     * Fills managed dialogs before each showing. For the info dialog every section hides its
     * heading, divider and text when its value is empty. For the progress dialog it starts the
     * fetch that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(this.trackInfoTitle);
                    }
                }
                // Artist, album and year are blanked by showTrackInfo, so these sections appear
                // only when something else has filled the fields.
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                // With no description the method ends here, skipping the scroll restore.
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Scrolling is posted so it runs after layout; ScrollView clamps scrollTo
                        // to its content, which has no height before then.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio250037.this.trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        }
        if (id == 3) {
            // Live streams use the HTML metadata task unless their URI equals lastBadHtml, in
            // which case the dialog opens with empty metadata. Assets are read through a file
            // descriptor, and other items by URI.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        HtmlTrackInfoTask task = new HtmlTrackInfoTask(new ItemResultListener(this, item));
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }
                TrackInfoCallback callback = new Audio250037_TrackInfoLoadedCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    this.trackInfoTask = task;
                    try {
                        String url = item.uri;
                        String folderName = this.playlist != null ? this.playlist.folder : null;
                        // An asset path is prefixed with the playlist folder when one is set:
                        // folder "tracks" and URI "a.mp3" give "tracks/a.mp3"; an empty or missing
                        // folder leaves "a.mp3".
                        String assetPath = folderName != null && !"".equals(folderName) ? folderName + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            // The info dialog still opens, with the item's title and description.
                            this.handler.post(new TrackInfoFallbackRunnable(this, item));
                            return;
                        }
                        return;
                    }
                }
                // Items that are neither live nor assets are fetched by their URI.
                CacheTrackInfoTask task = new CacheTrackInfoTask(callback);
                this.trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // Shown with no pending item, for example after recreation; the progress dialog is
            // removed with a toast.
            if (this.handler != null) {
                this.handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * opens; an unknown repeat mode checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int selectedSubMenuItem;
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                selectedSubMenuItem = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem = shuffleModeSubMenu.findItem(selectedSubMenuItem);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                switch (currentRepeatMode) {
                    case ONE_TRACK:
                        selectedSubMenuItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedSubMenuItem = R.id.repeat_mode_all;
                        break;
                    default:
                        selectedSubMenuItem = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subMenuItem2 = repeatModeSubMenu.findItem(selectedSubMenuItem);
                if (subMenuItem2 != null) {
                    subMenuItem2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request. Codes 1 to 3 are the menu groups stored by
     * requestStoragePermission and map to sound types 1, 2 and 4; a denial or empty result does
     * nothing. Pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(this.pendingItemId, 1);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(this.pendingItemId, 2);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(this.pendingItemId, 4);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingItemId = -1;
    }

    /**
     * Back from the background, an expandable playlist is refreshed according to the manager: an
     * expanded one is expanded again, a saved one is loaded with a day's age limit; other states
     * do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio250037_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept across a configuration change; onPause clears it.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, menu and title state under the keys onCreate reads. The pending item is stored
     * only while a fetch runs, and the scroll offset only while the info dialog is open.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshPending);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service unless bound or binding, setting serviceBinding before the call.
     * The cache service is bound too, and the three receivers are registered once each, since
     * their null checks pair with onStop's unregistering. The seek bar is refreshed at the end.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerMode(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The START action and player type 0 travel with the bind intent.
            Intent intent = new Intent("com.renrorel.nissasabyan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renrorel.nissasabyan.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound beside the player; onStop unbinds it.
        if (!this.cacheBound) {
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            // Player broadcasts: state, now-playing text, position, track change and errors.
            IntentFilter filter = new IntentFilter("com.renrorel.nissasabyan.broadcast.STATE_CHANGED");
            filter.addAction("com.renrorel.nissasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renrorel.nissasabyan.broadcast.POSITION_CHANGED");
            filter.addAction("com.renrorel.nissasabyan.broadcast.TRACK_CHANGED");
            filter.addAction("com.renrorel.nissasabyan.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            // Results from SetRingtoneService.
            IntentFilter filter2 = new IntentFilter("com.renrorel.nissasabyan.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.renrorel.nissasabyan.SetRingtoneService.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, filter2);
            }
        }
        if (this.playlistReceiver == null) {
            // Manager results: loaded, not loaded, saved, expanded and errors.
            IntentFilter filter3 = new IntentFilter("com.example.musicapp.Audio250037.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.example.musicapp.Audio250037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.example.musicapp.Audio250037.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.example.musicapp.Audio250037.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.example.musicapp.Audio250037.PlaylistManager.broadcast.ERROR");
            filter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, filter3);
            }
        }
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is saving or expanding, cancels
     * the cache sync, unbinds both services and unregisters the receivers. Cached views are
     * dropped so the next updateSeekBar and title update look them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio250037_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelled before the cache unbind so its loop stops at the next row check.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A primary of -1 leaves the bar color alone; the background goes to applyColors, where -1
     * means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int background) {
        if (primary != -1) {
            this.toolbarColor = primary;
            // Before onCreate inflates the controls, this is still their ViewStub.
            View musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(background);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies playback broadcasts to the UI, only while the service holds this screen's playlist,
     * so broadcasts for another list leave it untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio250037.this.isPlaylistPlaying()) {
                if ("com.renrorel.nissasabyan.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.renrorel.nissasabyan.extra.STATE");
                    intent.getIntExtra("com.renrorel.nissasabyan.extra.PLAYER_TYPE", 0);
                    // Playing refreshes the bar and shows pause with a steady time; Paused shows
                    // play and blinks the time; Stopped resets the position to 0:00 and shows
                    // play; Preparing shows the new title and pause at 0:00.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Playing:
                            Audio250037.this.updateSeekBar();
                            Audio250037.this.updatePlayButtons(true);
                            if (Audio250037.this.blinker != null && Audio250037.this.currentTimeView != null) {
                                Audio250037.this.blinker.stop();
                                Audio250037.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            Audio250037.this.updatePlayButtons(false);
                            if (Audio250037.this.blinker != null) {
                                Audio250037.this.blinker.start();
                            }
                            break;
                        case Stopped:
                            if (Audio250037.this.seekBar == null) {
                                Audio250037.this.seekBar = (SeekBar) Audio250037.this.findViewById(R.id.seekbar);
                            }
                            if (Audio250037.this.seekBar != null) {
                                Audio250037.this.seekBar.setProgress(0);
                            }
                            Audio250037.this.setCurrentTime("0:00");
                            Audio250037.this.updatePlayButtons(false);
                            if (Audio250037.this.blinker != null && Audio250037.this.currentTimeView != null) {
                                Audio250037.this.blinker.stop();
                                Audio250037.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Stopping blanks the title unless it already shows the no_track text.
                            if (Audio250037.this.statusText != null && !Audio250037.this.statusText.equals(Audio250037.this.getString(R.string.no_track))) {
                                Audio250037.this.setTrackTitle("");
                                break;
                            }
                            break;
                        case Preparing:
                            if (Audio250037.this.audioService != null) {
                                Audio250037.this.setTrackTitle(Audio250037.this.audioService.getNowPlayingText());
                            }
                            Audio250037.this.updatePlayButtons(true);
                            if (Audio250037.this.blinker != null && Audio250037.this.currentTimeView != null) {
                                Audio250037.this.blinker.stop();
                                Audio250037.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio250037.this.seekBar != null) {
                                Audio250037.this.seekBar.setProgress(0);
                            }
                            Audio250037.this.setCurrentTime("0:00");
                            break;
                        default:
                            break;
                    }
                    // Rows redraw after every state change so their play markers follow the
                    // service.
                    RecyclerView.Adapter adapter = Audio250037.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.renrorel.nissasabyan.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio250037.this.seekBar != null) {
                        int position = intent.getIntExtra("com.renrorel.nissasabyan.extra.SEEK_POSITION", 0);
                        Audio250037.this.seekBar.setProgress(position);
                        Audio250037.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.renrorel.nissasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.renrorel.nissasabyan.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; while stopped, a real text is blanked when the
                    // title already holds something other than no_track.
                    if (text == null || text.length() == 0) {
                        text = Audio250037.this.getString(R.string.no_track);
                    } else if (Audio250037.this.audioService != null && Audio250037.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio250037.this.statusText != null && !Audio250037.this.statusText.equals(Audio250037.this.getString(R.string.no_track))) {
                        text = "";
                    }
                    Audio250037.this.setTrackTitle(text);
                } else if (!"com.renrorel.nissasabyan.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.renrorel.nissasabyan.broadcast.ERROR".equals(action)) {
                        String message = intent.getStringExtra("com.renrorel.nissasabyan.extra.ERROR_MESSAGE");
                        if (message != null) {
                            Audio250037.this.setTrackTitle(message);
                        }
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
     * Handles playlist manager results. Loaded and expanded lists replace the screen's list after
     * taking the stored modes, are synced into the service and shown. A load that found nothing
     * starts an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.musicapp.Audio250037.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when the service has no list or the
                // same playlist as the old one, and such a service then also receives the new
                // list.
                boolean playing = Audio250037.this.audioService != null && (Audio250037.this.audioService.getPlaylist() == null || Audio250037.this.audioService.getPlaylist().isSamePlaylist(Audio250037.this.playlist));
                Playlist.RepeatMode repeatMode = Audio250037.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio250037.this.getShuffleMode();
                Playlist tempPlaylist = Audio250037_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    Audio250037.this.playlist = tempPlaylist;
                    Audio250037.this.playlist.repeatMode = repeatMode;
                    Audio250037.this.playlist.shuffleMode = shuffleMode;
                    Audio250037.this.syncServicePlaylist(Audio250037.this.playlist);
                    Audio250037.this.refreshList();
                    Audio250037.this.updateShuffleIndicator(Audio250037.this.getShuffleMode());
                    Audio250037.this.updateRepeatIndicator(Audio250037.this.getRepeatMode());
                    // A loaded list is saved back right away.
                    Audio250037.this.savePlaylist();
                    if (playing) {
                        Audio250037.this.audioService.setPlaylist(Audio250037.this.playlist);
                        Audio250037.this.audioService.startPosition = 0;
                    }
                    // The seek bar and blinking are refreshed because the list may now match or
                    // differ from the service's.
                    Audio250037.this.updateSeekBar();
                    if (Audio250037.this.audioService != null && Audio250037.this.isPlaylistPlaying() && Audio250037.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio250037.this.blinker != null) {
                            Audio250037.this.blinker.start();
                        }
                    }
                }
            } else if ("com.example.musicapp.Audio250037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio250037.this.expandPlaylist();
            } else if ("com.example.musicapp.Audio250037.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as after loading, without saving again, since the expansion request
                // asked the manager to save.
                boolean playing = Audio250037.this.audioService != null && (Audio250037.this.audioService.getPlaylist() == null || Audio250037.this.audioService.getPlaylist().isSamePlaylist(Audio250037.this.playlist));
                Playlist.RepeatMode repeatMode = Audio250037.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio250037.this.getShuffleMode();
                Playlist tempPlaylist = Audio250037_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    Audio250037.this.playlist = tempPlaylist;
                    Audio250037.this.playlist.repeatMode = repeatMode;
                    Audio250037.this.playlist.shuffleMode = shuffleMode;
                    Audio250037.this.syncServicePlaylist(Audio250037.this.playlist);
                    Audio250037.this.refreshList();
                    Audio250037.this.updateShuffleIndicator(Audio250037.this.getShuffleMode());
                    Audio250037.this.updateRepeatIndicator(Audio250037.this.getRepeatMode());
                    if (playing) {
                        Audio250037.this.audioService.setPlaylist(Audio250037.this.playlist);
                        Audio250037.this.audioService.startPosition = 0;
                    }
                }
                // Expansion finished, whether or not a list came back.
                Audio250037.this.stopRefreshAnimation();
            } else if (!"com.example.musicapp.Audio250037.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.musicapp.Audio250037.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs action here; PLAYLIST_SAVED and other statuses are
                // ignored.
                String statusName = intent.getStringExtra("com.example.musicapp.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING:
                            Audio250037.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache records for the playlist in line with disk and the player on a background
     * thread. The activity field must be set before execute. The result tells onPostExecute
     * whether any record changed, which triggers a row redraw unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio250037 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsRefresh;
            // Without a list or a bound cache service there is nothing to check.
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean cleanupEnabled = CacheSettings.isEnabled();
                boolean downloadEnabled = CacheSettings.isEnabled();
                // With the service, besides the saved flags, queued downloads restart and the
                // current track's record follows the player.
                if (this.activity.audioService != null) {
                    boolean currentTrackFound = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service is on another list, an empty item is matched instead and
                    // currentTrackFound stays false, so no row is marked current.
                    AudioItem currentItem = currentTrackFound ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    needsRefresh = false;
                    // Each row checks isCancelled, so onStop's cancel ends the loop early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentItemMatch = item.isSameTrack(currentItem);
                            if (this.activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A saved record stays saved only while the setting is on and its
                                // file exists; otherwise it is marked unsaved. For example a saved
                                // record whose file is gone becomes unsaved and needsRefresh turns
                                // true.
                                if (cacheItem.saved && !(cleanupEnabled && this.activity.isCachedFileAvailable(uri))) {
                                    this.activity.cacheService.setSaved(uri, false);
                                    needsRefresh = true;
                                }
                                CacheItem.CacheItemState cacheItemState = cacheItem.state;
                                // Queued downloads restart, except for live or non-cacheable
                                // items. Records left as PLAYING or STREAMING on any row other
                                // than the service's current track become STOPPED.
                                if (downloadEnabled && cacheItemState == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        this.activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheItemState.PLAYING || cacheItemState == CacheItem.CacheItemState.STREAMING) && (!currentTrackFound || !currentItemMatch)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
                                    needsRefresh = true;
                                }
                            }
                            // The current track becomes STREAMING or PLAYING while playing, or
                            // PAUSED while paused; a stopped player leaves its record as it is.
                            if (currentTrackFound && currentItemMatch) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
                                        needsRefresh = true;
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
                                        needsRefresh = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the saved flags are checked.
                    int count = this.activity.playlist.size();
                    needsRefresh = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.containsItem(uri)) {
                                boolean saved = this.activity.cacheService.getItem(uri).saved;
                                if (saved && !(cleanupEnabled && this.activity.isCachedFileAvailable(uri))) {
                                    this.activity.cacheService.setSaved(uri, false);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService cacheService = this.activity.cacheService;
                }
                needsRefresh = false;
            }
            return new Boolean(needsRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsRefresh = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the rows as drawn.
            if (!isCancelled() && needsRefresh.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
