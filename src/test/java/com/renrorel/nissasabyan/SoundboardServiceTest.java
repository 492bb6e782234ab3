/*
 * Drives SoundboardService through its intent actions and checks the playback state, current item
 * and position it reports. Setup gives the shadow player media for each URI, binds the service
 * through AudioServiceTest and loads a two-item playlist. Each test then sends actions and reads
 * state back, idling the main looper where the service posts work.
 */
package com.renrorel.nissasabyan;

import static com.renrorel.nissasabyan.AudioServiceTest.ONE;
import static com.renrorel.nissasabyan.AudioServiceTest.TWO;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    private static final String ACTION = "com.renrorel.nissasabyan.soundboard.action.";
    private static final String BELL = "http://sounds.example.com/bell.mp3";

    private SoundboardService service;

    @Before
    public void bindWithAList() {
        // Each URI the service may open, the bell included, gets shadow media info: a 1000 ms
        // track that prepares with no delay.
        for (String uri : new String[] {ONE, TWO, BELL}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        service = AudioServiceTest.bind(SoundboardService.class);
        service.setPlaylist(new Playlist("sounds", null, new ArrayList<>(Arrays.asList(
                new AudioItem(ONE, "One", "", AudioItem.Type.REMOTE),
                new AudioItem(TWO, "Two", "", AudioItem.Type.REMOTE)))));
    }

    /**
     * The action name is appended to ACTION, so send("PLAY") sends the full PLAY action, and the
     * state is read as soon as the call returns.
     */
    private AudioService.PlaybackState send(String action) {
        AudioServiceTest.send(service, ACTION + action, -1);
        return service.getPlaybackState();
    }

    @Test
    public void eachActionByIntent() {
        assertEquals(AudioService.PlaybackState.Playing, send("PLAY"));
        assertEquals(AudioService.PlaybackState.Paused, send("PAUSE"));
        // Sent while paused, PAUSE_IF_PLAYING leaves the state Paused, and PLAY_IF_PAUSED then
        // resumes play.
        assertEquals(AudioService.PlaybackState.Paused, send("PAUSE_IF_PLAYING"));
        assertEquals(AudioService.PlaybackState.Playing, send("PLAY_IF_PAUSED"));
        assertEquals(AudioService.PlaybackState.Paused, send("PAUSE_IF_PLAYING"));
        send("SKIP");
        assertEquals(TWO, service.getCurrentItem().uri);
        send("REWIND");
        assertEquals(ONE, service.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Stopped, send("STOP"));

        // The URL action carries the sound as the intent's data, and BELL, though not in the
        // playlist, becomes the current item; the looper is idled so posted work runs before the
        // checks.
        service.onStartCommand(new Intent(ACTION + "URL", Uri.parse(BELL), RuntimeEnvironment.getApplication(), SoundboardService.class), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BELL, service.getCurrentItem().uri);
        // The notification text is the URI's last path segment followed by the state in brackets.
        assertEquals("bell.mp3 (playing)", shadowOf(shadowOf(service).getLastForegroundNotification())
                .getContentText().toString());
    }

    @Test
    public void playWhilePlayingStartsAgainAtZero() {
        send("PLAY");
        // Idling the main looper for 400 ms advances the shadow player's clock, so the position
        // reads 400.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(400, service.getCurrentPosition());

        assertEquals(AudioService.PlaybackState.Playing, send("PLAY"));
        assertEquals(0, service.getCurrentPosition());
        assertEquals(ONE, service.getCurrentItem().uri);
    }
}
