/*
 * Runs playlist loading, saving and expansion on a background worker thread, one request intent at
 * a time, and reports each outcome by broadcast. onHandleIntent dispatches on the intent action:
 * loads go through loadPlaylist, and expansion rebuilds the static current playlist with tracks
 * taken from string-array resources, optionally saving it afterwards. Every status change goes
 * through setStatus, which also writes the status name to shared preferences, so the static
 * helpers can report progress to other components. CANCEL is acted on in onStartCommand, on the
 * main thread, through the volatile fields that the worker checks after its long steps.
 */
package com.renrorel.nissasabyan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio250041_PlaylistManager extends IntentService {

	/**
	 * Shared by every service instance and by callers through getCurrentPlaylist and
	 * setCurrentPlaylist. A successful load or expansion replaces it, and SAVE writes whatever it
	 * holds.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because the worker thread writes them in onHandleIntent while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistFile store;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelRequested = false;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// An in-progress save is left to finish when the service is destroyed, while a load's
		// store and any running expander are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isPending() || store.isRunning())) {
				store.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancellation happens here because IntentService queues intents for onHandleIntent,
			// so a queued CANCEL would only run after the work it is meant to stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (store != null) {
					store.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The super call still queues the intent, so onHandleIntent later receives CANCEL and does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	public Audio250041_PlaylistManager() {
		// The name is used for the worker thread.
		super("Audio250041_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
				long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

				// A null or empty filename fails at once, and the error broadcast then carries no
				// filename extra when it is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);
				// This is checked after loadPlaylist returns, so a cancel that arrives during the
				// load discards even a successfully loaded playlist.
				if (cancelRequested
						|| (store != null && store.isCancelled())
						|| (expander != null && expander
						.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.renrorel.nissasabyan.Audio250041.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast, so receivers
						// calling getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						this.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.renrorel.nissasabyan.Audio250041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					this.sendBroadcast(broadcastIntent);
				}
			}

			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}

			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist reports ERROR_SAVING when this playlist or the filename is null.
				Playlist playlist = currentPlaylist;
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}

			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist != null ? currentPlaylist : null;
				String originalPlaylistId = null;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				String filename;
				boolean saveAfterExpanding;

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				originalPlaylistId = playlist.id;
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent
						.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent
						.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test. For example, a null filename with
				// the flag true still sets saveAfterExpanding, and savePlaylist then broadcasts
				// ERROR_SAVING after the EXPANDED broadcast.
				saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false) ? true : false;

				Playlist expandedPlaylist = null;

				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}

				else if (playlist != null) {

					Resources resources = this.getResources();
					if (resources != null) {

						// The expander is stored in the field so that onStartCommand and onDestroy
						// can cancel it while addTracks and build run.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							Playlist.PlaylistExpander currentExpander = expander;
							// The id and title go to the constructor, and the remaining metadata
							// is copied here so the expanded playlist keeps it.
							currentExpander.author = playlist.author;
							currentExpander.category = playlist.category;
							currentExpander.description = playlist.description;
							currentExpander.imageUrl = playlist.imageUrl;

							expandedPlaylist = currentExpander.addTracks(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}

				// Cancellation is checked before the result, so a cancel during the build wins
				// even when build returned a playlist. Errors report the id captured before
				// expansion.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				}

				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.renrorel.nissasabyan.Audio250041.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						this.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				}

				// The save runs only after the EXPANDED broadcast, so receivers get EXPANDED first
				// and then SAVED or ERROR.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
		}
	}

	/**
	 * Returns a playlist only when the file loaded without cancellation or failure and is fresh.
	 * Otherwise it returns null, leaving the reason in status, except after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;

		store = new Playlist.PlaylistFile();

		if (store != null) {
			try {
				// The time is read before the load, so the load's own duration does not add to the
				// file's age.
				long now = System.currentTimeMillis();

				store.load(this, filename);

				if (store.isCancelled()) {
					// cancelled: nothing is returned
				} else if (store.isFailed()) {
					// failed: nothing is returned, and the load is an error
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long ageMilliseconds = now - store.timestamp;

					// A maxAge of zero or less turns the check off, and a timestamp in the future
					// counts as stale. For example, with the default maximum of 86,400,000 ms, a
					// file written 25 hours earlier has an age of 90,000,000 ms, so it is STALE
					// and null is returned.
					if (maxAgeMilliseconds > 0
							&& (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (final FileNotFoundException ex) {
				// This catch must come before IOException because FileNotFoundException is its
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// While status is SAVING, onDestroy leaves this store alone, but a CANCEL intent still
			// marks it cancelled.
			store = new Playlist.PlaylistFile(playlist);

			if (store == null) {
				return;
			}

			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.renrorel.nissasabyan.Audio250041.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				this.sendBroadcast(broadcastIntent);
				return;
			} catch (final IOException ex) {
				ex.printStackTrace();
			}
		}
		// Reached when an argument is missing or when save throws.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The preference file name must match the one readStatus uses, or the helpers would always
		// see UNKNOWN.
		SharedPreferences preferences = getSharedPreferences("com.example.nissasabyan.Audio250041.PlaylistManager", MODE_PRIVATE);
		if (preferences == null) return;

		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) return;

		editor.putString(PREF_STATUS, newStatus.name());

		// commit writes synchronously, so a readStatus call made right after setStatus returns
		// sees the new value.
		editor.commit();
	}

	private void broadcastError(String filename, String originalPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.renrorel.nissasabyan.Audio250041.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is the one set just before each call.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (originalPlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, originalPlaylistId);
		}

		this.sendBroadcast(broadcastIntent);
	}

	private static final String PREF_STATUS = "STATUS";
	public static final String EXTRA_FILENAME = "com.renrorel.nissasabyan.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.example.nissasabyan.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.renrorel.nissasabyan.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.renrorel.nissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renrorel.nissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.renrorel.nissasabyan.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.renrorel.nissasabyan.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renrorel.nissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renrorel.nissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * These helpers read the persisted status rather than the instance field, so they work without
	 * a service instance and reflect only the last setStatus.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context
				.getSharedPreferences("com.example.nissasabyan.Audio250041.PlaylistManager",
						MODE_PRIVATE);

		if (preferences != null && preferences.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Senders must set these exact strings as the intent action, or onHandleIntent ignores the
	 * intent.
	 */
	private static final String ACTION_CANCEL = "com.example.nissasabyan.Audio250041.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = "com.renrorel.nissasabyan.Audio250041.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.renrorel.nissasabyan.Audio250041.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.renrorel.nissasabyan.Audio250041.PlaylistManager.action.EXPAND";
}
