/*
 * Runs an audio download cache as an Android service that keeps an AudioCacheStore map in memory
 * and hands it out through the AudioCacheStore methods, each of which delegates to the map while
 * it exists. Downloads, cache saving and cache loading are done by the FileDownloader,
 * AudioCacheSaver and AudioCacheLoader services, which this service starts with intents and whose
 * result broadcasts come back to three inner receivers registered in onCreate. Each result updates
 * item state and is re-sent as an AudioCache broadcast limited to this app's package. Switching
 * cache files saves the loaded file first and loads the pending one only after the saver reports
 * back. Receivers match the reported file name against savingFileName or loadingFileName, so
 * results for any other file are ignored.
 */
package com.renrorel.nissasabyan;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.renrorel.nissasabyan.CacheItem.CacheItemState;

import java.io.File;
import java.util.ArrayList;

/**
 * Bound clients get the service itself through ServiceBinder and call its methods directly;
 * started clients drive it through the actions handled in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * Set when a loader service is started, cleared when its LOADED, CANCELLED or ERROR result for
     * loadingFileName arrives, and reset in onCreate and onDestroy.
     */
    private boolean loading;
    /**
     * Set when a saver service is started, cleared when its result for savingFileName arrives, and
     * reset in onCreate and onDestroy.
     */
    private boolean saving;

    /**
     * Set only when the loader reports LOADED for the file being loaded. While it is empty,
     * switchCache loads the requested file directly instead of saving first.
     */
    private String loadedFileName = "";
    /**
     * The file to load once the current save finishes. It is cleared when loading of that file
     * starts or when it equals the file already loaded.
     */
    private String pendingFileName = "";
    /**
     * The file whose load is in flight. It blocks a second request for the same file and selects
     * which loader results are accepted. It is null until onCreate sets it to an empty string.
     */
    private String loadingFileName;
    /**
     * The file whose save is in flight, used the same way for saver results. A new save for a
     * different file overwrites it, so only the latest save's result is matched.
     */
    private String savingFileName;

    /**
     * Replaced wholesale by the map parcelled back from the loader and set to null in onDestroy,
     * which is why every delegating method checks it for null first.
     */
    private AudioCacheStore cache = new AudioCacheMap();
    /**
     * The external listener; it receives each status change after the STATUS_CHANGE broadcast has
     * been sent.
     */
    private AudioCacheListener listener;

    private final Handler handler = new Handler();

    /**
     * Each receiver is created and registered once in onCreate, then unregistered and nulled in
     * onDestroy; the null checks keep one instance from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * setPackage restricts delivery to receivers inside this app, so cache events are not
     * delivered to other apps.
     */
    private void sendAppBroadcast(final Intent intent) {
        intent.setPackage(getPackageName());

        sendBroadcast(intent);
    }

    /**
     * From API 33 (TIRAMISU) the receiver must be registered with an export flag;
     * RECEIVER_NOT_EXPORTED limits it to broadcasts from this app. Older versions use the plain
     * overload.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Passes the whole map to AudioCacheSaver as a parcelable extra, so cache must actually be an
     * AudioCacheMap for the cast to succeed. A request for the file already being saved is
     * dropped; the outcome arrives later in AudioCacheSaverReceiver.
     */
    private void saveCache(final String fileName) {
        if(fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            intent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            intent.putExtra("com.example.audioplayer.extra.FILENAME", fileName);

            saving = true;
            savingFileName = fileName;

            startService(intent);
        }
    }

    /**
     * This and the following AudioCacheStore overrides delegate to cache. While cache is null they
     * return an empty item, an empty string, NONE or false, or do nothing.
     */
    @Override
    public final CacheItem getItem(final String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    @Override
    public final void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(final String key, int progress) {
        if(cache != null)
            this.cache.setProgress(key, progress);
    }

    @Override
    public final void setProgressStatus(final String key, int progress, final CacheItemState status) {
        if(cache != null)
            this.cache.setProgressStatus(key, progress, status);
    }

    @Override
    public final void setStatus(final String key, final CacheItemState status) {
        if(cache != null)
            this.cache.setStatus(key, status);
    }

    @Override
    public final void setPath(final String key, final String path) {
        if(cache != null)
            this.cache.setPath(key, path);
    }

    @Override
    public final void setSaved(final String key, boolean saved) {
        if(cache != null)
            this.cache.setSaved(key, saved);
    }

    /**
     * Returns true when the file is already on disk, after broadcasting ALREADY_IN_CACHE, or when
     * a download service was started. It returns false for a null or empty URI, a null cache, or
     * unavailable storage.
     */
    public final boolean startDownload(final String fromUri, boolean overwrite, final boolean autoplay) {
        if(cache != null && fromUri != null && fromUri.length() > 0) {
            String toPath;

            // With overwrite false, an item that is cached but whose file is missing on disk falls
            // through and is downloaded again.
            if (!overwrite && cache.isCached(fromUri)) {
                toPath = cache.getPath(fromUri);

                if (new File(toPath).exists()) {
                    cache.setStatus(fromUri, CacheItemState.READY);

                    Intent intent = new Intent();

                    intent.setAction("com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    intent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
                    intent.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);
                    intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", autoplay);

                    sendAppBroadcast(intent);

                    return true;
                }
            }

            // Example: with storage available, the item goes QUEUED, a fresh temp path is created
            // and stored as its path, and FileDownloader is started to write there; DOWNLOADING
            // and DOWNLOADED follow through FileDownloaderReceiver.
            if (CacheSettings.isStorageAvailable()) {
                cache.setStatus(fromUri, CacheItemState.QUEUED);

                File cacheDir = new File(cache.getCacheDirPath());

                // mkdirs creates the cache directory and any missing parents so the downloader has
                // somewhere to write the temp file.
                cacheDir.mkdirs();

                toPath = cache.createTempPath(fromUri);

                cache.setPath(fromUri, toPath);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
                // Reads back the path set just above, so the downloader writes to the same
                // location the cache item points at.
                intent.putExtra("com.example.audioplayer.extra.TO_PATH", cache.getPath(fromUri));

                intent.putExtra("com.example.audioplayer.extra.ACCEPT_HEADER", "audio/*");
                // The autoplay flag travels with the download and is read back from the DOWNLOADED
                // broadcast, so playback can start when the file arrives.
                intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.example.audioplayer.extra.OVERWRITE", false);

                ArrayList<String> mimeTypes = new ArrayList<>();

                mimeTypes.add("text/html");

                intent.putStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                startService(intent);

                return true;
            }
        }

        return false;
    }

    /**
     * Generic ERROR broadcast with an empty FILE extra and no message. It is used for loader and
     * saver errors and for downloader errors that carry no message.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();

        errorIntent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.example.audioplayer.extra.FILE", "");

        sendAppBroadcast(errorIntent);
    }

    /**
     * Called from the listener installed on each map. The status is sent as the enum name, so
     * receivers can map it back with valueOf.
     */
    final void broadcastStatus(final String fromUri, final CacheItemState status) {
        Intent intent = new Intent();

        intent.setAction("com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.STATUS", status.name());
        intent.putExtra("com.example.audioplayer.extra.FILE", fromUri);

        sendAppBroadcast(intent);
    }

    @Override
    public final boolean containsItem(final String fromUri) {
        return cache != null && cache.containsItem(fromUri);
    }

    @Override
    public final boolean isCached(final String fromUri) {
        return cache != null && cache.isCached(fromUri);
    }

    @Override
    public final CacheItemState getStatus(final String fromUri) {
        return cache != null ? cache.getStatus(fromUri) : CacheItemState.NONE;
    }

    @Override
    public final String getPath(final String fromUri) {
        return cache != null ? cache.getPath(fromUri) : "";
    }

    @Override
    public final String getTempPath(final String fromUri) {
        return cache != null ? cache.getTempPath(fromUri) : "";
    }

    @Override
    public final String createTempPath(String fromUri) {
        return cache != null ? cache.createTempPath(fromUri) : "";
    }

    /**
     * Starts AudioCacheLoader for the file; the loaded map arrives in AudioCacheLoaderReceiver,
     * which replaces cache. A repeat request for the file already loading is ignored.
     */
    final void loadCache(final String fileName) {
        if(fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.example.audioplayer.extra.FILENAME", fileName);

            loading = true;
            loadingFileName = fileName;

            startService(intent);

            // Clearing the pending name here keeps the saver receiver from starting the same load
            // a second time.
            if(fileName.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    /**
     * fileName must not be null, because length() is called on it. Example: with a.dat loaded,
     * switchCache("b.dat") sets pending to b.dat and saves a.dat; when the saver reports on a.dat,
     * b.dat is loaded. With nothing loaded, b.dat is loaded at once.
     */
    public final void switchCache(final String fileName) {
        if(fileName.length() > 0) {
            if (loadedFileName != null && loadedFileName.length() != 0) {
                if (fileName.equals(loadedFileName))
                    pendingFileName = "";
                else {
                    // The current cache is saved first; the pending file is loaded once saving has finished.
                    pendingFileName = fileName;

                    saveCache(loadedFileName);
                }

            } else
                loadCache(fileName);
        }
    }

    /**
     * Does nothing for items in any other state, and for a null cache or an empty URI.
     */
    public final void cancelDownload(final String fromUri) {
        if(cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItemState status = cache.getStatus(fromUri);

            // An active or queued download is cancelled; its CANCELLED status arrives later through
            // FileDownloaderReceiver.
            if(status == CacheItemState.DOWNLOADING || status == CacheItemState.QUEUED) {
                // The cancel intent carries an action and also targets FileDownloader explicitly,
                // with no data URI.
                Intent i = new Intent("com.example.audioplayer.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                i.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);

                startService(i);
            }
        }
    }

    /**
     * Returns true whenever the item is cached, even if its path is empty; the actual deletion
     * result arrives asynchronously through the FileDeleteTask callback. It returns false when the
     * URI is empty, storage is unavailable or the item is not cached.
     */
    public final boolean deleteCacheItem(final String fromUri) {
        if(cache != null && fromUri != null && fromUri.length() > 0 && CacheSettings.isStorageAvailable() && cache.isCached(fromUri)) {
            final String toPath = cache.getPath(fromUri);

            if (toPath != null && toPath.length() > 0) {
                if (new File(toPath).exists()) {
                    // The file is deleted on a background task; the callback then updates the item
                    // and sends DELETED or ERROR.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if(result) {
                                // The item stays in the map, marked unsaved and READY, so it can
                                // be downloaded again later.
                                cache.setSaved(fromUri, false);
                                cache.setStatus(fromUri, CacheItemState.READY);

                                Intent deletedIntent = new Intent();

                                deletedIntent.setAction("com.example.audioplayer.AudioCache.broadcast.DELETED");
                                deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                deletedIntent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
                                deletedIntent.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);

                                sendAppBroadcast(deletedIntent);
                            }
                            else {
                                // The error message comes from a string resource formatted with
                                // the path that could not be deleted.
                                String errMsg = getString(R.string.unable_to_delete_file, toPath);

                                Intent errorIntent = new Intent();

                                errorIntent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
                                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                errorIntent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", errMsg);
                                errorIntent.putExtra("com.example.audioplayer.extra.FILE", fromUri);

                                sendAppBroadcast(errorIntent);
                            }
                        }
                    }).execute(toPath);
                }
                else {
                    // A file already missing from disk is treated as deleted: the item is updated
                    // synchronously and no DELETED broadcast is sent.
                    cache.setSaved(fromUri, false);
                    cache.setStatus(fromUri, CacheItemState.READY);
                }
            }

            return true;
        }

        return false;
    }

    final void broadcastCancelled(final String fromUri) {
        Intent intent = new Intent();

        intent.setAction("com.example.audioplayer.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FILENAME", fromUri);

        sendAppBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service, so bound clients call the
        // public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // The shared EMPTY sentinel is replaced with a fresh map so that setListener and later
        // writes go to an instance owned by this service.
        if(cache != null && cache == AudioCacheMap.EMPTY)
            cache = null;

        if(cache == null)
            cache = new AudioCacheMap();

        // The bridging listener turns every status change into a STATUS_CHANGE broadcast and then
        // notifies the external listener, if one is set.
        cache.setListener(new AudioCacheListener() {
            @Override
            public void onStatusChanged(final String fromUri, final CacheItemState status) {
                broadcastStatus(fromUri, status);

                if(listener != null)
                    listener.onStatusChanged(fromUri, status);
            }
        });

        if(downloaderReceiver == null) {
            // Listens for all four downloader outcomes that FileDownloaderReceiver handles.
            IntentFilter filter = new IntentFilter("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if(downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
        }

        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if(saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);

                // Save state is reset whenever the saver receiver is newly registered, so no
                // earlier save is treated as in flight.
                saving = false;
                savingFileName = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if(loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);

                // Load state is reset the same way, so the first loadCache call is not mistaken
                // for a duplicate.
                loading = false;
                loadingFileName = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results from services still running after
        // destruction are no longer handled here.
        if(downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            unregisterReceiver(saverReceiver);

            saverReceiver = null;

            saving = false;
            // Clearing savingFileName before the saveCache call below keeps that final save from
            // being dropped as a duplicate of an earlier one.
            savingFileName = "";
        }

        if(loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);

            loaderReceiver = null;

            loading = false;
            loadingFileName = "";
        }

        // Saves the loaded cache file on the way out; nothing is saved if no file was ever loaded.
        // The saver's result is not observed because its receiver is already gone.
        saveCache(loadedFileName);

        // The listener is detached before cache is dropped, so later status changes on the old map
        // do not broadcast.
        if(cache != null)
            cache.setListener(null);

        cache = null;
    }

    /**
     * Dispatches on the intent action, so intent and its action must not be null. SAVE_CACHE and
     * LOAD_CACHE fall back to the default file name when FILENAME is missing or empty.
     * START_NOT_STICKY means the system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String intentAction = intent.getAction();

        if(intentAction.equals("com.example.audioplayer.AudioCache.action.START")) {
            // Nothing to do for this action.
        }
        else if(intentAction.equals("com.example.audioplayer.AudioCache.action.SAVE_CACHE")) {
            final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
            saveCache(filename != null && filename.length() > 0 ? filename : "com.example.audioplayer_cache.dat");
        }
        else if(intentAction.equals("com.example.audioplayer.AudioCache.action.LOAD_CACHE")) {
            final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
            loadCache(filename != null && filename.length() > 0 ? filename : "com.example.audioplayer_cache.dat");
        }
        else if(intentAction.equals("com.example.audioplayer.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action.
        }
        else if(intentAction.equals("com.example.audioplayer.AudioCache.action.DOWNLOAD")) {
            startDownload(intent.getStringExtra("com.example.audioplayer.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.audioplayer.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false));
        }
        else if(intentAction.equals("com.example.audioplayer.AudioCache.action.DELETE"))
            deleteCacheItem(intent.getStringExtra("com.example.audioplayer.extra.FROM_URI"));

        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    /**
     * Updates item state from downloader results and re-broadcasts them as AudioCache events.
     * Results for URIs missing from the current map are ignored, for example after a load has
     * replaced the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");

                // cache is used without a null check here, so the receiver relies on being
                // unregistered in onDestroy before cache is set to null.
                if(fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
                    final String toPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");

                    cache.setStatus(fromUri, CacheItemState.DOWNLOADING);

                    Intent downloadingIntent = new Intent();

                    downloadingIntent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADING");

                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    downloadingIntent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);

                    sendAppBroadcast(downloadingIntent);
                }
            }

            if("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
                    final String toPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");

                    // The item is marked saved and DOWNLOADED, and the DOWNLOADED broadcast
                    // repeats the autoplay flag that startDownload sent to the downloader.
                    cache.setSaved(fromUri, true);
                    cache.setStatus(fromUri, CacheItemState.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);

                    Intent downloadedIntent = new Intent();

                    downloadedIntent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADED");

                    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    downloadedIntent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
                    downloadedIntent.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);

                    downloadedIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY", autoplay);

                    sendAppBroadcast(downloadedIntent);
                }
            }
            else if("com.example.audioplayer.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
                    // The CANCELLED status reaches clients only through the listener's
                    // STATUS_CHANGE broadcast; no separate AudioCache CANCELLED broadcast is sent
                    // for downloads.
                    cache.setStatus(fromUri, CacheItemState.CANCELLED);
                }
            }
            else if("com.example.audioplayer.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
                    cache.setStatus(fromUri, CacheItemState.ERROR);

                    final String errMsg = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");

                    // The downloader's own message is forwarded when present; otherwise the
                    // generic error without a file is sent.
                    if(errMsg != null && errMsg.length() > 0) {
                        Intent errorIntent = new Intent();

                        errorIntent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", errMsg);
                        errorIntent.putExtra("com.example.audioplayer.extra.FILE", fromUri);

                        sendAppBroadcast(errorIntent);
                    }
                    else
                        broadcastError();
                }
            }
        }
    }

    /**
     * Accepts only results for loadingFileName. Each accepted result ends the load by clearing the
     * loading state.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");

                if(fileName != null && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;

                    // The current map is replaced by the parcelled one, and the file becomes the
                    // loaded file that later switches and onDestroy will save.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.example.audioplayer.extra.AUDIO_CACHE");

                    if(fileName.equals(pendingFileName))
                        pendingFileName = "";

                    // The new map gets the same bridging listener as in onCreate, so status
                    // changes keep reaching broadcasts and the external listener.
                    cache.setListener(new AudioCacheListener() {
                        @Override
                        public void onStatusChanged(final String fromUri, final CacheItemState status) {
                            broadcastStatus(fromUri, status);

                            if(listener != null)
                                listener.onStatusChanged(fromUri, status);
                        }
                    });

                    Intent broadcast = new Intent();

                    broadcast.setAction("com.example.audioplayer.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.audioplayer.extra.FILENAME", fileName);

                    sendAppBroadcast(broadcast);

                    loading = false;
                    loadingFileName = "";
                }
            }
            else if("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");

                if(fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);

                    loading = false;
                    loadingFileName = "";
                }
            }
            else if("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");

                if(fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();

                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Accepts only results for savingFileName. SAVED, CANCELLED and ERROR all end the save and
     * then load any pending file, so a cache switch still proceeds after a cancelled or failed
     * save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");

                if(fileName != null && fileName.equals(savingFileName)) {
                    Intent broadcast = new Intent();

                    broadcast.setAction("com.example.audioplayer.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.audioplayer.extra.FILENAME", fileName);

                    sendAppBroadcast(broadcast);

                    saving = false;
                    savingFileName = "";

                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        // Loads the pending file now that saving has finished. The pending name is
                        // cleared afterwards in case loadCache skipped the request as a duplicate.
                        loadCache(pendingFileName);

                        pendingFileName = "";
                    }
                }
            }
            else if("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");

                if(fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);

                    saving = false;
                    savingFileName = "";

                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);

                        pendingFileName = "";
                    }
                }
            }
            else if("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");

                if(fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();

                    saving = false;
                    savingFileName = "";

                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);

                        pendingFileName = "";
                    }
                }
            }
        }
    }
}
