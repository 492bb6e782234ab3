/*
 * Plays one PlayerControls media player from the Playlist that screens set through the binder.
 * Screens bind, call setPlaylist, then send PLAY, PAUSE, STOP, SKIP or REWIND intents, which
 * onStartCommand dispatches. playItem chooses the data source and prepares asynchronously; then
 * onPrepared starts playing, onCompletion advances the playlist and onError stops. Every state
 * change goes through setPlaybackState, which broadcasts it. playbackState, currentItem and
 * resumeOnFocus are shared by the player callbacks, the focus listener and the cache receiver.
 */
package com.renrorel.nissasabyan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current item of the playlist it is given (a bundled asset, a saved cache file, a
 * remote file or a live stream) and tells the screens what it does by app-local broadcasts.
 * Screens bind it with the START action and send it the actions its getters return.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Preparing lasts from playItem until onPrepared. hasTrack counts only Playing and Paused as
     * having a track.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum AudioFocus { NoFocus, Focused }

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "audio";

    /** Where (ms) the next prepared track starts when playback is resumed. */
    public int startPosition;

    /**
     * Focused after a granted request or a focus gain. NoFocus after abandonFocus or any other
     * focus change.
     */
    AudioFocus audioState = AudioFocus.NoFocus;
    AudioFocusHelper audioFocus;
    PlaybackState playbackState = PlaybackState.Stopped;
    PlayerControls player;

    private Playlist playlist;
    /**
     * Set by playItem before the source loads. startPlayback compares its URI with the playlist's
     * current item to decide between resume and reload.
     */
    private AudioItem currentItem;
    /**
     * The playlist folder at the moment currentItem was loaded. startPlayback resumes only while
     * this still matches, so the same URI under another folder is loaded anew.
     */
    private String currentFolder;
    private boolean streaming;
    /**
     * Together with a positive startPosition, makes onPrepared seek before it starts playing.
     */
    private boolean resumePlayback;
    /**
     * True only after a focus loss has paused playback. A pause by the user or a resume by hand
     * clears it, so a later focus gain doesn't restart what the user paused.
     */
    private boolean resumeOnFocus;
    /**
     * Null until the bind completes, and again after a disconnect. Meanwhile playItem skips the
     * saved-file lookup.
     */
    private AudioCacheService cacheService;

    /** AudioCacheService tells which items have a saved copy. */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only a ServiceBinder carries the service reference. Any other binder leaves
            // cacheService null.
            if (service instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /** "Download and play": the item downloaded (or found saved) with AUTOPLAY plays from its file. */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts with AUTOPLAY set start playback, and only with a playlist loaded.
            if (playlist != null && intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false)) {
                int index = playlist.indexOf(intent.getStringExtra("com.example.audioplayer.extra.FROM_URI"));
                // A FROM_URI that isn't in the current playlist fails isValidIndex and is ignored.
                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                    // TO_PATH is passed as savedPath, so the downloaded file plays without the
                    // cache lookup in playItem.
                    playItem(playlist.getCurrentItem(), intent.getStringExtra("com.example.audioplayer.extra.TO_PATH"));
                }
            }
        }
    };

    /** Asks for and gives up audio focus. A lost focus pauses; regaining it resumes that pause. */
    class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean requestFocus(int streamType) {
            // Asks for a permanent GAIN on the given stream. A delayed or failed request returns
            // false.
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            audioManager.abandonAudioFocus(this);
            audioState = AudioFocus.NoFocus;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Any change other than a plain gain counts as a loss and pauses, whether it is
            // transient, ducking or permanent.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                audioState = AudioFocus.Focused;
                if (resumeOnFocus && playbackState == PlaybackState.Paused) {
                    // startPlayback(null) keeps the current index. Because the same item is still
                    // loaded, it takes the resume branch.
                    startPlayback(null);
                }
            } else {
                audioState = AudioFocus.NoFocus;
                if (playbackState == PlaybackState.Playing) {
                    // Passing false marks the pause as caused by focus, so pausePlayback sets
                    // resumeOnFocus.
                    pausePlayback(false);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocus = new AudioFocusHelper();
        player = new PlayerControls();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Seekability is fixed once the track is ready: a live stream can't seek. With no
                // current item the player stays seekable.
                player.seekable = currentItem == null || !currentItem.type.isLive();
                AudioService.this.onPrepared(mp);
            }
        });
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);

        // cacheReceiver reads FROM_URI, TO_PATH and AUTOPLAY from either of these two actions.
        IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // From Android 13 a receiver registered at runtime must state whether it is exported; this
        // one is not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(cacheReceiver, filter);
        // Creates AudioCacheService if needed. cacheService is filled in later by the connection,
        // so an early playItem can run without it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Undoes onCreate's registration and binding, then drops the notification, focus and
        // player. onPlaybackReleased runs after the player has been released.
        unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        stopForeground(true);
        audioFocus.abandonFocus();
        player.release();
        onPlaybackReleased();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this service, through which screens call the
        // public methods directly.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START (the screens' bind action) needs nothing more than the running service.
        if (intent != null) {
            String action = intent.getAction();
            // Actions are matched through the getters, so a subclass that overrides them answers
            // to its own action names. An unknown action does nothing.
            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pausePlayback(true);
            } else if (getStopAction().equals(action)) {
                stopPlayback();
            } else if (getSkipAction().equals(action)) {
                skipTrack();
            } else if (getRewindAction().equals(action)) {
                rewindTrack();
            }
        }
        // Not sticky, so a killed service isn't recreated unless start intents are still pending.
        return START_NOT_STICKY;
    }

    int getPlayerType() {
        // Sent as PLAYER_TYPE in every state broadcast.
        return 0;
    }

    int getMediaType() {
        return 0;
    }

    public String getPlayAction() {
        return "com.renrorel.nissasabyan.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.renrorel.nissasabyan.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.renrorel.nissasabyan.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.renrorel.nissasabyan.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.renrorel.nissasabyan.audio.action.REWIND";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode is ignored.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    String getCurrentTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    public String getNowPlayingText() {
        return getCurrentTitle();
    }

    /** Whether a prepared track is in the player. */
    public boolean hasTrack() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** Whether the track plays from the network rather than from an asset or a saved file. */
    public boolean isStreaming() {
        return streaming;
    }

    /** @return the position in ms, or -1 without a track */
    public int getCurrentPosition() {
        // The guard means the player is never asked for a position while Stopped or Preparing.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** @return the length in ms, or -1 without a track */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Ignored unless the player reports SEEK_TO. When a seek finishes, onSeekComplete
        // broadcasts the new position.
        if (player.supportsAction(PlayerControls.PlaybackAction.SEEK_TO)) {
            player.seekTo(position);
        }
    }

    /** Plays the playlist's current item (TRACK_INDEX, when given, selects it); the loaded track of the same folder resumes. */
    void startPlayback(Intent intent) {
        if (playlist == null) {
            return;
        }
        // TRACK_INDEX moves the playlist before the current item is read. The default of 0 is
        // never used, because hasExtra is checked first.
        if (intent != null && intent.hasExtra("com.renrorel.nissasabyan.extra.TRACK_INDEX")) {
            playlist.setCurrentIndex(intent.getIntExtra("com.renrorel.nissasabyan.extra.TRACK_INDEX", 0));
        }
        AudioItem item = playlist.getCurrentItem();
        // When the playlist gives no item, nothing changes.
        if (item == null) {
            return;
        }
        // Resumes only when a prepared track is loaded with the same URI from the same folder;
        // TextUtils.equals also matches two null folders. Example: paused on a track from folder
        // "a", PLAY resumes it; if the playlist now has folder "b", the track is reloaded through
        // playItem.
        if (hasTrack() && currentItem != null && item.uri.equals(currentItem.uri)
                && TextUtils.equals(playlist.folder, currentFolder)) {
            // A resume by hand clears the focus-resume flag and asks for focus again before
            // playing.
            resumeOnFocus = false;
            updateAudioState();
            setPlaybackState(PlaybackState.Playing);
            updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
            startPlayer();
        } else {
            playItem(item, null);
        }
    }

    void playFromUrl(Intent intent) {
        if (intent.getData() != null) {
            // The URI's last path segment serves as the title and may be null. The item isn't put
            // into the playlist, so skip and rewind still act on the playlist.
            playItem(new AudioItem(intent.getDataString(), intent.getData().getLastPathSegment(), "", AudioItem.Type.REMOTE), null);
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pausePlayback(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            startPlayback(intent);
        }
    }

    /** @param byUser false when a lost audio focus pauses; regaining the focus then resumes */
    void pausePlayback(boolean byUser) {
        // Acts only while Playing, so pausing in Preparing or Stopped does nothing.
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            resumeOnFocus = !byUser;
            setPlaybackState(PlaybackState.Paused);
            // stopForeground(false) keeps the notification shown but lets the system stop the
            // paused service.
            stopForeground(false);
            onPlaybackPaused();
        }
    }

    void stopPlayback() {
        // Clears the loaded source so that hasTrack and a later playItem start from nothing.
        // abandonFocus also sets NoFocus.
        player.reset();
        player.seekable = false;
        streaming = false;
        setPlaybackState(PlaybackState.Stopped);
        stopForeground(true);
        audioFocus.abandonFocus();
        onPlaybackStopped();
    }

    /** At the end of a list that doesn't repeat, skip does nothing. */
    void skipTrack() {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            playItem(playlist.getCurrentItem(), null);
        }
    }

    void rewindTrack() {
        // Whatever item previous() leaves current is prepared anew, so rewinding reloads a track
        // rather than seeking.
        if (playlist != null && playlist.size() > 0) {
            playlist.previous();
            playItem(playlist.getCurrentItem(), null);
        }
    }

    /** Prepares the item from savedPath, else from its saved cache file, its asset or its URL. */
    private void playItem(AudioItem item, String savedPath) {
        // currentItem and currentFolder are set first, so the broadcasts below and later resume
        // checks already see the new track.
        currentItem = item;
        currentFolder = playlist != null ? playlist.folder : null;
        player.seekable = false;
        onSourceChanged(item.uri);
        setPlaybackState(PlaybackState.Preparing);
        sendAppBroadcast(new Intent("com.renrorel.nissasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.renrorel.nissasabyan.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        updateAudioState();
        // A saved copy is used only while the cache marks it as cached and its file still exists.
        // A deleted file falls back to the asset or the URL.
        if (savedPath == null && cacheService != null && cacheService.isCached(item.uri)
                && new File(cacheService.getPath(item.uri)).exists()) {
            savedPath = cacheService.getPath(item.uri);
        }
        // Example: a REMOTE item with an existing saved file is not streaming; the same item
        // without one is. Assets never count as streaming.
        streaming = savedPath == null && !item.isAsset();
        try {
            // Reset comes before every setDataSource, so a source already loaded is dropped before
            // the new one is set.
            player.reset();
            if (savedPath != null) {
                player.setDataSource(savedPath);
            } else if (item.isAsset()) {
                // Asset paths are relative to the playlist folder, as on the screens.
                String path = playlist != null && playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.uri : item.uri;
                // openFd throws an IOException for an asset stored compressed, which lands in the
                // catch below.
                AssetFileDescriptor afd = getAssets().openFd(path);
                // From Android N the descriptor can be passed as it is. Earlier, the offset and
                // length pick the asset's bytes out of the package file.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    player.setDataSource(afd);
                else
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player has taken the descriptor by now, so it is closed here.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Returns at once. onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException e) {
            // A source that fails to open goes the same way as a player error: playback stops and
            // an ERROR broadcast names the title.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    void startPlayer() {
        player.start();
    }

    void updateAudioState() {
        // A refused request leaves audioState as it was.
        if (audioFocus.requestFocus(AudioManager.STREAM_MUSIC)) {
            audioState = AudioFocus.Focused;
        }
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        // Every state change reaches the screens with the state name, the player type and the
        // current item, which may be null.
        sendAppBroadcast(new Intent("com.renrorel.nissasabyan.broadcast.STATE_CHANGED")
                .putExtra("com.renrorel.nissasabyan.extra.STATE", state.name())
                .putExtra("com.renrorel.nissasabyan.extra.PLAYER_TYPE", getPlayerType())
                .putExtra("com.renrorel.nissasabyan.extra.CURRENT_ITEM", currentItem));
    }

    /** Shows text in the notification that keeps the service in the foreground while it plays. */
    void updateNotification(String text) {
        // Creating a channel that already exists does no harm, so it happens on every update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .build();
        // Each call posts under the same id, replacing the text of the one notification.
        startForeground(NOTIFICATION_ID, notification);
    }

    /** App-local, as AudioCacheService sends its own. */
    private void sendAppBroadcast(Intent intent) {
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    public void onPrepared(MediaPlayer mp) {
        // Seeks only when resumePlayback is set and startPosition is positive. Neither field is
        // changed here.
        if (resumePlayback && startPosition > 0) {
            seekTo(startPosition);
        }
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackCompleted();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer doesn't call onCompletion
        // afterwards.
        stopPlayback();
        sendAppBroadcast(new Intent("com.renrorel.nissasabyan.broadcast.ERROR")
                .putExtra("com.renrorel.nissasabyan.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, getCurrentTitle())));
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Reports where the seek landed, together with the current URI, or an empty string when
        // there is no item.
        onUpdateTrack(currentItem != null ? currentItem.uri : "", mp.getCurrentPosition());
    }

    protected void onSourceChanged(String source) {
        sendAppBroadcast(new Intent("com.renrorel.nissasabyan.broadcast.TRACK_CHANGED"));
    }

    protected void onUpdateTrack(String source, long current) {
        // The position is sent as int milliseconds.
        sendAppBroadcast(new Intent("com.renrorel.nissasabyan.broadcast.POSITION_CHANGED")
                .putExtra("com.renrorel.nissasabyan.extra.SEEK_POSITION", (int) current));
    }

    /** A finished track moves on by the repeat mode; past the end of the list playback stops. */
    protected void onPlaybackCompleted() {
        // TRACK_ENDED leaves it to the playlist's repeat mode whether a next item exists.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            playItem(playlist.getCurrentItem(), null);
        } else {
            stopPlayback();
        }
    }

    /**
     * Empty hooks for subclasses, called after a pause, after a stop and after the player is
     * released.
     */
    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackReleased() {
    }
}
