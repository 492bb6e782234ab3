/*
 * Loads, expands and saves a Playlist on the IntentService worker thread and reports each outcome
 * as a broadcast. Each step is also written as a PlaylistStatus name under "STATUS" in private
 * SharedPreferences, which the static helpers read back for other components. LOAD reads a file
 * through Playlist.PlaylistFile and rejects it when too old. EXPAND builds a new playlist from the
 * static current playlist plus four string-array resources and can then save it. SAVE writes the
 * current playlist. CANCEL is handled in onStartCommand on the main thread, where it flags the
 * running work and stops the service.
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

public class Audio250030_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel the work in progress.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Static, so a loaded or expanded playlist outlives this service instance and is what EXPAND
	 * and SAVE work on next.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * Returns UNKNOWN when the key was never written, for example before any request has run.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.renrorel.nissasabyan.Audio250030.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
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

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Audio250030_PlaylistManager() {
		super("Audio250030_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While saving, the loader holds the writer, so it is not marked cancelled and a write in
		// progress is left to finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) { // if idle, don't bother
					loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending()
					|| expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.renrorel.nissasabyan.Audio250030.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.renrorel.nissasabyan.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra(
						"com.renrorel.nissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A missing extra gives null, so no FILENAME is put on the error broadcast; an
				// empty name is put on it as "".
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					Playlist result = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is seen through the onStartCommand flag or through the
					// cancelled state of the loader or of an expander left from an earlier EXPAND
					// in this instance.
					if (this.cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else {
						// result is null for STALE, NOT_FOUND and ERROR_LOADING, a failed load
						// included; the STATUS extra tells these apart.
						if (result == null) {
							Intent notification = new Intent();
							notification
									.setAction("com.renrorel.nissasabyan.Audio250030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notification.addCategory(Intent.CATEGORY_DEFAULT);
							notification.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.STATUS", this.status
									.name());
							notification.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(notification);
						} else {
							if (result != null) {
								Intent notification = new Intent();
								notification
										.setAction("com.renrorel.nissasabyan.Audio250030.PlaylistManager.broadcast.PLAYLIST_LOADED");
								notification.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast, so a receiver can
								// fetch it at once with getCurrentPlaylist; the status stays FRESH
								// as set by loadPlaylist.
								Audio250030_PlaylistManager
										.setCurrentPlaylist(result);
								notification.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(notification);
							}
						}
					}
				}
			} else if ("com.renrorel.nissasabyan.Audio250030.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				// A local copy, so a later setCurrentPlaylist cannot change which playlist is
				// expanded partway through.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String id = playlist.id;
					// A missing resource extra gives id 0, which names no resource, so
					// getStringArray further down would throw.
					final int filesResId = intent.getIntExtra(
							"com.renrorel.nissasabyan.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.renrorel.nissasabyan.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent
							.getIntExtra(
									"com.renrorel.nissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesResId = intent.getIntExtra(
							"com.renrorel.nissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					final String filename = intent
							.getStringExtra("com.renrorel.nissasabyan.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, because "".equals(null) is false;
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent
								.getBooleanExtra(
										"com.renrorel.nissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false));

					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							final Resources resources = this.getResources();
							if (resources != null) {
								// Kept in the field as well, so CANCEL or onDestroy can stop this
								// expansion.
								Playlist.PlaylistExpander exp = expander = new Playlist.PlaylistExpander(
										playlist.id,
										playlist.title);
								if (exp != null) {
									final String[] expandedFiles = resources
											.getStringArray(filesResId);
									final String[] expandedTitles = resources
											.getStringArray(titlesResId);
									final String[] expandedDescriptions = resources
											.getStringArray(descriptionsResId);
									final String[] expandedTrackTypes = resources
											.getStringArray(trackTypesResId);
									// The new playlist keeps the source's id, title and metadata
									// and only gains the tracks read from the resources.
									exp.category = playlist.category;
									exp.author = playlist.author;
									exp.description = playlist.description;
									exp.imageUrl = playlist.imageUrl;
									result = exp
											.addTracks(expandedFiles,
													expandedTitles,
													expandedDescriptions,
													expandedTrackTypes)
											.build();
								}
							}
						}
					}
					// If no expander was built because getResources returned null, result stays
					// null and this reports ERROR_EXPANDING.
					if (expander == null || !expander.isCancelled()) {
						if (result == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, id);
						} else {
							setStatus(PlaylistStatus.EXPANDED);
							if (result != null) {
								Intent notification = new Intent();
								notification
										.setAction("com.renrorel.nissasabyan.Audio250030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								notification.addCategory(Intent.CATEGORY_DEFAULT);
								Audio250030_PlaylistManager
										.setCurrentPlaylist(result);
								notification.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.PLAYLIST_ID",
										result.id);
								sendBroadcast(notification);
							}
							// Saving runs after the EXPANDED broadcast, so the status then moves
							// on to SAVING and ends as SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(result, filename);
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if ("com.renrorel.nissasabyan.Audio250030.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
				// playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent
						.getStringExtra("com.renrorel.nissasabyan.PlaylistManager.extra.FILENAME"));
			} else if ("com.renrorel.nissasabyan.Audio250030.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		// Each load replaces the field, so a cancel request reaches the newest loader.
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Read before loading, so the time the load takes is not counted in the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null; a failed one is ERROR_LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Age counts from loader.timestamp. With the one-day default, an age
					// of 90000000 ms exceeds 86400000 and gives STALE; a negative age is stale
					// too. A maxAgeMillis of 0 or less turns the check off.
					final long ageMillis = now - loader.timestamp;
					if (maxAgeMillis > 0
							&& (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The writer goes into the loader field too, so CANCEL during a save sets its
			// cancelMode, while onDestroy leaves it alone when the status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent notification = new Intent();
					notification.setAction("com.renrorel.nissasabyan.Audio250030.PlaylistManager.broadcast.PLAYLIST_SAVED");
					notification.addCategory(Intent.CATEGORY_DEFAULT);
					notification.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(notification);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so cancelling takes effect while onHandleIntent
		// is still busy. The intent is still passed to super and queued, and onHandleIntent then
		// ignores it.
		if (intent != null
				&& "com.renrorel.nissasabyan.Audio250030.PlaylistManager.action.CANCEL"
						.equals(intent.getAction())) {
			this.cancelled = true;
			if (loader != null) {
				loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping runs onDestroy, which cancels an expander that is still pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit writes before returning, so the stored status is current before any broadcast that
	 * follows, and getStatus in a receiver reads the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(
				"com.renrorel.nissasabyan.Audio250030.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * The STATUS extra is always set from the field; FILENAME and PLAYLIST_ID are added only when
	 * given, so LOAD and SAVE errors carry a filename and EXPAND errors carry an id.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent notification = new Intent();
		notification.setAction("com.renrorel.nissasabyan.Audio250030.PlaylistManager.broadcast.ERROR");
		notification.addCategory(Intent.CATEGORY_DEFAULT);
		notification.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.STATUS",
				this.status.name());
		if (filename != null) {
			notification.putExtra("com.renrorel.nissasabyan.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			notification.putExtra(
					"com.renrorel.nissasabyan.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		sendBroadcast(notification);
	}

}
