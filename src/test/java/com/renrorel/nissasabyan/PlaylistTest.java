package com.renrorel.nissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlistOf(int count, Playlist.RepeatMode mode) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            items.add(new AudioItem("tone_" + i + ".wav", "Tone " + i, "", AudioItem.Type.ASSET));
        }
        Playlist playlist = new Playlist("Audio250030/playlist", null, items);
        playlist.repeatMode = mode;
        return playlist;
    }

    @Test
    public void repeatOffStopsAtBothEnds() {
        Playlist playlist = playlistOf(2, Playlist.RepeatMode.OFF);

        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.previous();
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void repeatOneStaysOnAnEndedTrackAndWrapsOnNext() {
        Playlist playlist = playlistOf(2, Playlist.RepeatMode.ONE_TRACK);

        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void repeatAllWrapsBothWays() {
        Playlist playlist = playlistOf(3, Playlist.RepeatMode.ALL_TRACKS);

        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsEachItemOnceAndTheCurrentOne() {
        Playlist playlist = playlistOf(20, Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(7);

        playlist.shuffle();

        Set<String> uris = new HashSet<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getItemUri(i));
        }
        assertEquals(20, uris.size());
        assertEquals("tone_7.wav", playlist.getCurrentItem().uri);
    }
}
