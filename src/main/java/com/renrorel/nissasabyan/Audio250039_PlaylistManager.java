/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, chosen by the
 * action of each intent it receives (LOAD, EXPAND, SAVE, CANCEL). Every step writes a
 * PlaylistStatus both to a volatile field and to private shared preferences, so other components
 * can poll the state through the static getters while outcomes go out as broadcasts. The working
 * playlist lives in a static field: LOAD or setCurrentPlaylist must fill it before EXPAND or SAVE
 * can use it, and EXPAND replaces it with the expanded result. CANCEL is acted on in
 * onStartCommand on the main thread, which sets flags that the worker checks after a load or an
 * expansion.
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

public class Audio250039_PlaylistManager extends IntentService {

	public Audio250039_PlaylistManager() {

		super("Audio250039_PlaylistManager");
	}

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; once true it stays true for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields rather than locals so onStartCommand and onDestroy can reach the work in
	 * progress and cancel it.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Static so the playlist outlives a single service instance and can be read by callers through
	 * getCurrentPlaylist after a LOAD or EXPAND broadcast.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed; all but
	 * cancelled also set a status here.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSeconds) {
		final Playlist playlist;
		playlist = null;

		playlistFile = new Playlist.PlaylistFile();
		
		if (playlistFile != null) {
			try {
				// The time is taken before load, so age is measured from the start of loading;
				// with the default one-day limit (86,400,000 ms), a file stamped 25 hours earlier
				// has an age of 90,000,000 ms and is reported STALE, as is a timestamp in the
				// future (negative age), while a limit of zero or less skips the age check.
				long current_time_millis = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long age_millis = current_time_millis - playlistFile.timestamp;
					if (maxAgeMilliSeconds > 0L
							&& (age_millis < 0L || age_millis > maxAgeMilliSeconds)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}

					else {
						Playlist loaded = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						return loaded;
					}
				} else if (!playlistFile.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus, so it reflects the last step even from outside the
	 * service; valueOf throws IllegalArgumentException if the stored string is not a constant
	 * name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status;
		status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.examplestudio.nissasabyan.Audio250039.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {

			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		else {
			status = PlaylistStatus.UNKNOWN;
		}
		
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name skips the save and falls through to
	 * ERROR_SAVING plus an error broadcast; only a completed save returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null)
				return;
			try {
				if (false)
					throw new IOException();
				playlistFile.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.examplestudio.nissasabyan.Audio250039.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.examplestudio.nissasabyan.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);

	}

	/**
	 * commit writes synchronously, so a receiver that calls getStatus after any broadcast sent
	 * later sees this value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.examplestudio.nissasabyan.Audio250039.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			android.content.SharedPreferences.Editor editor = prefs
					.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status travels in the extra, which lets one error action stand for every failure
	 * kind; file name and playlist id are added only when known.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.examplestudio.nissasabyan.Audio250039.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.examplestudio.nissasabyan.PlaylistManager.extra.STATUS",
				status.name());
		if (fileName != null)
			intent.putExtra("com.examplestudio.nissasabyan.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			intent.putExtra("com.examplestudio.nissasabyan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A running save is left uncancelled so the file being written is not marked cancelled;
	 * pending or running load and expand work is cancelled.
	 */
	@Override
	public void onDestroy() {
		
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null
					&& (playlistFile.isRunning() || playlistFile.isPending()))
				playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
		}
		if (playlistExpander != null)
			if ((playlistExpander.isRunning() || playlistExpander.isPending()))
				playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.examplestudio.nissasabyan.Audio250039.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlist_filename = intent.getStringExtra(
						"com.examplestudio.nissasabyan.PlaylistManager.extra.FILENAME");
				// A missing max-age extra defaults to one day.
				final long max_age_millis = intent.getLongExtra(
						"com.examplestudio.nissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (playlist_filename == null || "".equals(playlist_filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlist_filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(playlist_filename, max_age_millis);
				// Checked after loadPlaylist returns so a CANCEL that arrived during loading turns
				// any result, even a loaded playlist, into CANCELLED_LOADING.
				if (cancelled
						|| (playlistFile != null && playlistFile.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlist_filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction("com.examplestudio.nissasabyan.Audio250039.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory("android.intent.category.DEFAULT");
						// Stored before the broadcast so receivers can fetch it with
						// getCurrentPlaylist.
						currentPlaylist = playlist;
						broadcast.putExtra("com.examplestudio.nissasabyan.PlaylistManager.extra.FILENAME",
								playlist_filename);
						sendBroadcast(broadcast);
						return;
					}
				} else {
					final Intent broadcast = new Intent();
					broadcast.setAction("com.examplestudio.nissasabyan.Audio250039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory("android.intent.category.DEFAULT");
					// The status here is whatever loadPlaylist set: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcast.putExtra("com.examplestudio.nissasabyan.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.examplestudio.nissasabyan.PlaylistManager.extra.FILENAME",
							playlist_filename);
					sendBroadcast(broadcast);
					return;
				}
			} else if ("com.examplestudio.nissasabyan.Audio250039.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source_playlist = currentPlaylist;
				Playlist expanded_playlist = null;
				if (source_playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String source_playlist_id = source_playlist.id;
				// All four resource ids default to 0, which names no resource; getStringArray
				// throws Resources.NotFoundException for such an id, and nothing here catches it.
				final int files_res_id = intent.getIntExtra(
						"com.examplestudio.nissasabyan.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titles_res_id = intent.getIntExtra(
						"com.examplestudio.nissasabyan.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptions_res_id = intent.getIntExtra(
						"com.examplestudio.nissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0);
				final int track_types_res_id = intent.getIntExtra(
						"com.examplestudio.nissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String playlist_filename = intent.getStringExtra(
						"com.examplestudio.nissasabyan.PlaylistManager.extra.FILENAME");
				final boolean saveAfterExpanding;
				// A null file name passes this test because "".equals(null) is false, so with the
				// flag set saveAfterExpanding is true and savePlaylist later reports ERROR_SAVING
				// for the null name.
				if (!"".equals(playlist_filename)
						&& intent
								.getBooleanExtra(
										"com.examplestudio.nissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false)) {
					saveAfterExpanding = true;
				} else {
					saveAfterExpanding = false;
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source_playlist.id);
					expanded_playlist = null;
					return;
				} else if (source_playlist == null) {
					expanded_playlist = null;
				} else {
					final Resources resources = getResources();
					if (resources == null) {
						expanded_playlist = null;
					} else {
						playlistExpander = new Playlist.PlaylistExpander(
								source_playlist.id,
								source_playlist.title);
						if (playlistExpander == null) {
							expanded_playlist = null;
						} else {

							final String[] filenames = resources
									.getStringArray(files_res_id);
							final String[] titles = resources
									.getStringArray(titles_res_id);
							final String[] descriptions = resources
									.getStringArray(descriptions_res_id);
							final String[] trackTypes = resources
									.getStringArray(track_types_res_id);

							// The expanded playlist takes its description, category, author and
							// image from the source, and its tracks from the four resource arrays.
							final Playlist.PlaylistExpander builder = playlistExpander;
							builder.description = source_playlist.description;
							builder.category = source_playlist.category;
							builder.author = source_playlist.author;
							builder.imageUrl = source_playlist.imageUrl;
							expanded_playlist = builder.addTracks(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation is checked before the result, so a cancelled expander yields
				// CANCELLED_EXPANDING even if build returned a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source_playlist_id);
				} else if (expanded_playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, source_playlist_id);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					if (expanded_playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction("com.examplestudio.nissasabyan.Audio250039.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory("android.intent.category.DEFAULT");
						// The expanded playlist replaces the source as the current one before
						// receivers are told its id.
						currentPlaylist = expanded_playlist;
						broadcast.putExtra("com.examplestudio.nissasabyan.PlaylistManager.extra.PLAYLIST_ID",
								expanded_playlist.id);
						sendBroadcast(broadcast);
					}
					// Saving follows the expanded broadcast, so the status moves EXPANDED, SAVING,
					// then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expanded_playlist, playlist_filename);
						return;
					}
				}
			} else if ("com.examplestudio.nissasabyan.Audio250039.PlaylistManager.action.SAVE".equals(action)) {
				// Uses whatever playlist is current; if none has been loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.examplestudio.nissasabyan.PlaylistManager.extra.FILENAME"));
			} else if ("com.examplestudio.nissasabyan.Audio250039.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL takes effect while the worker is
	 * still busy with earlier intents; stopSelf asks the system to stop the service, and onDestroy
	 * then cancels running file or expander work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.examplestudio.nissasabyan.Audio250039.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null)
					playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still handed to IntentService here, and if it reaches
		// onHandleIntent it does nothing there.
		return super.onStartCommand(intent, flags, startId);

	}

}
