/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result as a broadcast carrying the filename, the playlist id or a status name.
 * The playlist in use is held in a static field that callers reach through getCurrentPlaylist and
 * setCurrentPlaylist; successful loads and expands replace it, and saves write it to a file. Each
 * step also records its status name in private SharedPreferences, where the static getStatus
 * helpers can read it without binding to the service. Cancel intents are acted on in
 * onStartCommand on the main thread, which flags the active loader or expander and stops the
 * service; the worker looks at those flags after each slow step.
 */
package com.renrorel.nissasabyan;

import static com.renrorel.nissasabyan.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Saves and loads playlists.
 */
public class Audio250032_PlaylistManager extends IntentService {
	/**
	 * setStatus writes and getStatus reads the status under this file name and PREF_STATUS, so the
	 * two must use the same names.
	 */
	private static final String PREF_NAME = "com.renrorel.nissasabyan.Audio250032.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// actions sent to this service
	private static final String ACTION_LOAD = "com.appmaker.nissasabyan.Audio250032.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.appmaker.nissasabyan.Audio250032.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.appmaker.nissasabyan.Audio250032.PlaylistManager.action.EXPAND";
	/**
	 * Handled in onStartCommand on arrival; once queued to onHandleIntent it needs no further
	 * action.
	 */
	private static final String ACTION_CANCEL = "com.renrorel.nissasabyan.Audio250032.PlaylistManager.action.CANCEL";

	// broadcasts sent by this service
	private static final String BROADCAST = "com.appmaker.nissasabyan.Audio250032.PlaylistManager.broadcast";
	/**
	 * CATEGORY_DEFAULT is added to every broadcast, so receiver filters have to match that
	 * category as well as the action.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + ".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + ".PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + ".PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST + ".ERROR";

	// extras sent to this service
	private static final String EXTRA_FILENAME = "com.appmaker.nissasabyan.PlaylistManager.extra.FILENAME";
	/**
	 * Fetched with getLongExtra, so senders must put a long; an int under this key is ignored and
	 * the 24-hour default applies.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.appmaker.nissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Each of these four extras holds a string-array resource id, defaulting to 0 when absent.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.appmaker.nissasabyan.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.appmaker.nissasabyan.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.appmaker.nissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.appmaker.nissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.appmaker.nissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// extras returned by this service
	private static final String EXTRA_STATUS = "com.appmaker.nissasabyan.PlaylistManager.extra.STATUS";
	/**
	 * Included in expand results and expand errors so receivers know which playlist was concerned.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.renrorel.nissasabyan.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Static, so it survives from one service instance to the next; both ACTION_SAVE and
	 * ACTION_EXPAND begin from it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The worker assigns it for every load and save; onStartCommand and onDestroy read it on the
	 * main thread to cancel it, and volatile lets them see the latest object.
	 */
	private volatile Playlist.PlaylistFile loader;
	
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only a cancel intent sets it and nothing resets it, so every later load or expand in this
	 * instance also finishes as cancelled.
	 */
	private volatile boolean cancelled;

	// this will only be set to other values by the service thread
	private volatile PlaylistStatus status = UNKNOWN;

	public Audio250032_PlaylistManager() {
		super("Audio250032_PlaylistManager");
	}
	
	/**
	 * Returns the playlist from the last successful load or expand, or from setCurrentPlaylist;
	 * null before any of these.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file was read and is fresh. Age is measured from before the read, so
	 * reading time does not count. A maxAgeMilliSecs of zero or less turns the age check off. A
	 * timestamp in the future gives a negative age and counts as stale. Example: with a max age of
	 * 86,400,000 and a timestamp 90,000,000 ms old, the result is STALE. If the loader reports
	 * cancelled without throwing, the status is left unchanged; failed is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		// Put in the field before load begins, so a cancel handled on the main thread reaches this
		// same loader.
		loader = new Playlist.PlaylistFile();

		if (loader != null) {
			try {
				long now = System.currentTimeMillis();

				// a fail will cause an exception to be thrown
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;

					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
						// Only a fresh file is turned into a Playlist; a stale file is read
						// completely and then discarded.
						playlist = loader.toPlaylist(this);
						 setStatus(FRESH);
					} else {
						setStatus(STALE);
					}
				} else if (!loader.isCancelled()) {
					setStatus(ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch has to come before the IOException one, since FileNotFoundException
				// is a subclass and a later catch for it would be rejected by the compiler as
				// already covered.
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				 setStatus(ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the stored value, so any component with a Context can call it even while no service
	 * instance exists; it returns UNKNOWN until setStatus has run once. The stored string has to
	 * be a PlaylistStatus constant name, because valueOf throws IllegalArgumentException
	 * otherwise.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Provides the playlist that a later ACTION_SAVE or ACTION_EXPAND will work from.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * With a null playlist, a null filename or an empty filename nothing is written. A successful
	 * write returns right after the SAVED broadcast, so the ERROR_SAVING lines at the bottom run
	 * only for bad arguments or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(SAVING);
			// Held in the shared field so onDestroy can find it; onDestroy does not cancel it
			// while status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field first, then commit stores the value synchronously, so a getStatus call
	 * straight afterwards sees it. All callers here are on the worker thread, so the blocking
	 * write does not stall the main thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field, so callers must set the failing status before calling; the filename
	 * and playlist id extras are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(intent);
	}

	/**
	 * These three checks use the stored status, which holds the last step any instance recorded.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == LOADING || status == EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == SAVING || status == EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish; any other load still running or pending is
		// marked cancelled.
		if (status != SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
		}

		// An expansion still running or pending is cancelled too.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, handling one intent at a time in arrival order. Each load, expand
	 * or save branch records a status before working and sends at least one broadcast; an expand
	 * followed by a save sends two.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 gives 86,400,000 ms, computed in int and widened to long;
				// this is far below the int limit of about 2.1 billion.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 24 hrs

				// A missing or empty filename leads directly to ERROR_LOADING; no loader is
				// created.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// Cancellation is checked before the result, so a cancel takes priority even
					// if a playlist was read. An expander cancelled during an earlier expand in
					// this instance, still held in the field, also counts.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so a receiver calling getCurrentPlaylist
							// receives the newly loaded playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						// The status here is NOT_FOUND, STALE or ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// This status lets receivers distinguish a missing file from a stale or
						// unreadable one.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Begins from the shared current playlist; with none set, the outer else reports
				// ERROR_EXPANDING and a null id.
				setStatus(EXPANDING);
				Playlist original = currentPlaylist;
				String playlistId = null;

				if (original != null) {
					playlistId = original.id;
					// Each id has to name a string-array resource: getStringArray throws
					// Resources.NotFoundException for an unknown id, including the default 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename also passes the empty-string test; savePlaylist then
					// refuses it and records ERROR_SAVING.
					boolean saveAfterExpanding = 
						!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;

					// If a cancel arrived before this intent was taken, the request ends here and
					// no arrays are read.
					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else if (original != null) {
						Resources resources = getResources();

						if (resources != null) {
							// Stored in the field before the slow build so onStartCommand can
							// cancel it during addTracks or build.
							expander = new Playlist.PlaylistExpander(original.id, original.title);

							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The original's description, category, author and image URL are
								// handed to the expander along with the id and title given above.
								expander.description = original.description;
								expander.category = original.category;
								expander.author = original.author;
								expander.imageUrl = original.imageUrl;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// do these checks again as processing might have been time-consuming
					if (expander != null && expander.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(EXPANDED);

						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, so receivers calling
							// getCurrentPlaylist get the expanded list.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}

						// Saving comes after the EXPANDED broadcast, so receivers get that first
						// and then SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						// Reached when getResources returned null or build gave no playlist.
						setStatus(ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set even if savePlaylist will refuse the arguments; the status then goes
				// straight to ERROR_SAVING.
				setStatus(SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing
			}
		}
	}

	/**
	 * Runs on the main thread when each intent arrives, before the worker queue, so a cancel can
	 * reach a load or expand already in progress. The superclass still gets every intent, cancels
	 * included, and queues it for onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stopping the service triggers onDestroy, which cancels anything still running or
				// pending.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
