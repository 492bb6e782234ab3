/*
 * Tests AudioService under Robolectric. ShadowMediaPlayer is told each test source lasts 1000 ms
 * and prepares at once, so playback runs on the shadow's simulated clock. A receiver collects the
 * state, now-playing and error broadcasts into received, and the service is taken from its binder
 * as a screen takes it. Tests drive it through send, which calls onStartCommand with an action
 * intent and idles the main looper so the player's posted callbacks and broadcasts are delivered
 * before asserting. states() clears received, so each call returns only what happened since the
 * last one.
 */
package com.renrorel.nissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * ONE and TWO are remote items and LIVE a live stream, at playlist indices 0, 1 and 2, which
     * are the track indexes the tests pass to send.
     */
    static final String ONE = "http://files.example.com/one.mp3";
    static final String TWO = "http://files.example.com/two.mp3";
    static final String LIVE = "http://radio.example.com:8000/live";

    private final Application app = RuntimeEnvironment.getApplication();
    /** The service's broadcasts, as a screen's AudioServiceReceiver gets them. */
    private final List<Intent> received = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bindAsAScreenDoes() {
        for (String uri : new String[] {ONE, TWO, LIVE}) {
            // MediaInfo(1000, 0) means a 1000 ms duration and no preparation delay, so prepare
            // completes on the next idle.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        IntentFilter filter = new IntentFilter("com.renrorel.nissasabyan.broadcast.STATE_CHANGED");
        filter.addAction("com.renrorel.nissasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.renrorel.nissasabyan.broadcast.ERROR");
        // An intent's categories must all be in the filter, so this lets broadcasts carrying
        // CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        service = bind(AudioService.class);
        // The name's leading folder is where ASSET items are looked up, as the asset test shows.
        playlist = new Playlist("Audio250030/test", null, new ArrayList<>(Arrays.asList(
                new AudioItem(ONE, "One", "", AudioItem.Type.REMOTE),
                new AudioItem(TWO, "Two", "", AudioItem.Type.REMOTE),
                new AudioItem(LIVE, "Live", "", AudioItem.Type.LIVE))));
        service.setPlaylist(playlist);
    }

    /**
     * Creates the service with a START intent and calls onBind directly, without Robolectric's
     * bind machinery or onStartCommand, then takes the instance out of the ServiceBinder.
     */
    static <T extends AudioService> T bind(Class<T> type) {
        Intent start = new Intent("com.renrorel.nissasabyan.audio.action.START", null, RuntimeEnvironment.getApplication(), type);
        ServiceBinder<?> binder = (ServiceBinder<?>) Robolectric.buildService(type, start).create().get().onBind(start);
        return type.cast(binder.serviceRef.get());
    }

    /**
     * A negative trackIndex leaves out the TRACK_INDEX extra, as pause, stop, skip and rewind
     * need; every call uses startId 1.
     */
    static void send(AudioService service, String action, int trackIndex) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), service.getClass());
        if (trackIndex >= 0) {
            intent.putExtra("com.renrorel.nissasabyan.extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the STATE extras in order, then clears all of received, non-state broadcasts
     * included, so lastExtra must be read before calling this.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra("com.renrorel.nissasabyan.extra.STATE"));
            }
        }
        received.clear();
        return states;
    }

    /**
     * Gives the extra of the last matching broadcast, or null if none came, and leaves received as
     * it was.
     */
    private String lastExtra(String action, String extra) {
        String value = null;
        for (Intent intent : received) {
            if (intent.getAction().equals(action)) {
                value = intent.getStringExtra(extra);
            }
        }
        return value;
    }

    @Test
    public void playingAnItemGivesPreparingThenPlayingAndItsTitle() {
        // Index 1 must announce "Two", go Preparing then Playing, report the 1000 ms duration and
        // show "Two (playing)" in the foreground notification.
        send(service, service.getPlayAction(), 1);

        assertEquals("Two", lastExtra("com.renrorel.nissasabyan.broadcast.NOW_PLAYING_TEXT_CHANGED",
                "com.renrorel.nissasabyan.extra.NOW_PLAYING_TEXT"));
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertTrue(service.isPlaying());
        assertEquals(1000, service.getDuration());
        assertEquals("Two (playing)", shadowOf(shadowOf(service).getLastForegroundNotification())
                .getContentText().toString());
    }

    @Test
    public void pauseGivesPausedWhoseItemTheAdHelperKeepsAndPlayResumesTheTrack() {
        send(service, service.getPlayAction(), 0);
        // Discards the broadcasts from starting playback so only the pause's are checked.
        states();
        // With InterstitialHelperBase listening and waiting, it must take the paused item from the
        // Paused broadcast; it is unregistered before asserting so later broadcasts don't reach
        // it.
        InterstitialHelperBase.registerReceiver(app);
        InterstitialHelperBase.waitingForCurrentItem = true;
        send(service, service.getPauseAction(), -1);
        InterstitialHelperBase.unregisterReceiver(app);
        assertEquals(Arrays.asList("Paused"), states());
        assertEquals(ONE, InterstitialHelperBase.currentItem.uri);

        // Playing the same index again gives only Playing, with no Preparing: the paused track
        // resumes rather than being prepared again.
        send(service, service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Playing"), states());
    }

    @Test
    public void aLostAudioFocusPausesAndItsReturnResumes() {
        send(service, service.getPlayAction(), 0);
        // The listener is the one the service passed in its last audio-focus request, called here
        // as the system would.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
    }

    @Test
    public void stopGivesStopped() {
        send(service, service.getPlayAction(), 0);
        states();
        send(service, service.getStopAction(), -1);

        assertEquals(Arrays.asList("Stopped"), states());
        // After stop the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void skipAndRewindMoveByTheRepeatMode() {
        // Starting on the last item, skip stays on LIVE and rewind moves back to TWO under the
        // starting repeat mode.
        send(service, service.getPlayAction(), 2);
        send(service, service.getSkipAction(), -1);
        assertEquals(LIVE, service.getCurrentItem().uri);
        send(service, service.getRewindAction(), -1);
        assertEquals(TWO, service.getCurrentItem().uri);

        // With ALL_TRACKS it wraps: from TWO, skip goes to LIVE, then to ONE, and rewind from ONE
        // goes back to LIVE.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service, service.getSkipAction(), -1);
        send(service, service.getSkipAction(), -1);
        assertEquals(ONE, service.getCurrentItem().uri);
        send(service, service.getRewindAction(), -1);
        assertEquals(LIVE, service.getCurrentItem().uri);
    }

    @Test
    public void aFinishedTrackRepeatsOrMovesOnOrStops() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service, service.getPlayAction(), 1);
        // Advancing the clock by the 1000 ms duration finishes the track; with ONE_TRACK it
        // restarts TWO.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(TWO, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF the finished TWO moves on to LIVE; when the last item then finishes, playback
        // stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(LIVE, service.getCurrentItem().uri);
        states();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(Arrays.asList("Stopped"), states());
    }

    @Test
    public void anAssetPlaysFromItsFolderAndALiveStreamWithoutSeeking() throws Exception {
        for (String folder : new String[] {"Audio250030", "Audio250032"}) {
            // Assets are registered by file descriptor, once per playlist folder, because each
            // folder holds its own file.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getAssets().openFd(folder + "/tone_1.wav")),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        service.setPlaylist(new Playlist("Audio250030/test", null, new ArrayList<>(Arrays.asList(
                new AudioItem("tone_1.wav", "Tone", "", AudioItem.Type.ASSET)))));
        send(service, service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        // A local asset neither streams nor refuses seeking.
        assertTrue(service.player.supportsAction(PlayerControls.PlaybackAction.SEEK_TO));

        // The same name in another playlist's folder is another file: it is prepared, not resumed.
        send(service, service.getPauseAction(), -1);
        states();
        service.setPlaylist(new Playlist("Audio250032/test", null, new ArrayList<>(Arrays.asList(
                new AudioItem("tone_1.wav", "Tone", "", AudioItem.Type.ASSET)))));
        send(service, service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());

        // LIVE must stream and must not offer SEEK_TO.
        service.setPlaylist(playlist);
        send(service, service.getPlayAction(), 2);
        assertTrue(service.isStreaming());
        assertFalse(service.player.supportsAction(PlayerControls.PlaybackAction.SEEK_TO));
    }

    @Test
    public void aSourceThatFailsGivesStoppedAndTheError() {
        // setDataSource for ONE now throws, so playing it must end in Stopped with an error
        // message naming the item.
        ShadowMediaPlayer.addException(DataSource.toDataSource(ONE), new java.io.IOException("no route"));
        send(service, service.getPlayAction(), 0);

        assertEquals("Unable to play One", lastExtra("com.renrorel.nissasabyan.broadcast.ERROR",
                "com.renrorel.nissasabyan.extra.ERROR_MESSAGE"));
        assertEquals(Arrays.asList("Preparing", "Stopped"), states());
    }

    @Test
    public void anItemWithASavedCopyPlaysFromItsFile() throws Exception {
        Intent bindCache = new Intent(app, AudioCacheService.class);
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The cache binder must be registered before an AudioService binds, so a fresh
        // AudioService is bound below and the looper idled to deliver its connection.
        shadowOf(app).setComponentNameAndServiceForBindService(bindCache.getComponent(), cache.onBind(bindCache));
        File saved = new File(app.getFilesDir(), "one.mp3");
        // The file stays empty; the shadow plays from the media info registered for its path, not
        // from its content.
        saved.createNewFile();
        cache.setPath(ONE, saved.getPath());
        cache.setSaved(ONE, true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = bind(AudioService.class);
        shadowOf(Looper.getMainLooper()).idle();
        service.setPlaylist(playlist);

        send(service, service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        // The player's data source must be the saved file's path instead of ONE's URL.
        assertEquals(DataSource.toDataSource(saved.getPath()), shadowOf(service.player).getDataSource());
    }

    @Test
    public void aDownloadWithAutoplayPlaysItsSavedFile() {
        String saved = app.getFilesDir() + "/two.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The broadcast is limited to the app's package and carries CATEGORY_DEFAULT so the
        // service's receiver matches it.
        Intent downloaded = new Intent("com.example.audioplayer.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).setPackage(app.getPackageName())
                .putExtra("com.example.audioplayer.extra.FROM_URI", TWO)
                .putExtra("com.example.audioplayer.extra.TO_PATH", saved);
        app.sendBroadcast(downloaded);
        shadowOf(Looper.getMainLooper()).idle();
        // Without AUTOPLAY the download only records the file and playback stays stopped.
        assertTrue(service.isStopped());

        // putExtra changes the same intent, so the second broadcast differs only by AUTOPLAY,
        // which makes TWO play from its saved path.
        app.sendBroadcast(downloaded.putExtra("com.example.audioplayer.extra.AUTOPLAY", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(TWO, service.getCurrentItem().uri);
        assertFalse(service.isStreaming());
    }
}
