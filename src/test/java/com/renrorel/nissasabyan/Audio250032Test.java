package com.renrorel.nissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")
public class Audio250032Test {

    static final String REMOTE = "http://audio.example.com/Audio250032/song.mp3";
    static final String LIVE = "http://radio.example.com:8000/stream";

    private AppHost host;
    private ActivityController<Audio250032> controller;
    private Audio250032 screen;
    private AudioService service;

    @Before
    public void openFromTheLauncher() throws Exception {
        // An asset's descriptor is known by its place in the package, as a device decodes it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        host = new AppHost().bindable(AudioService.class);
        // bindable() makes its last class every bind's answer; the cache's plain intent gets its own.
        Intent cache = new Intent(host.app, AudioCacheService.class);
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                host.service(AudioCacheService.class).onBind(cache));
        for (String tone : new String[] {"tone_1.wav", "tone_2.wav"}) {
            try (AssetFileDescriptor file = asset(tone)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(60000, 0));
            }
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(60000, 0));

        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, 2, 2);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(Audio250032.class, opened).setup();
        screen = controller.get();
        host.deliver();
        service = host.service(AudioService.class);
    }

    @After
    public void close() {
        host.close();
        DataSource.reset();
    }

    private AssetFileDescriptor asset(String name) throws Exception {
        return host.app.getAssets().openFd("Audio250032/" + name);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        host.deliver();
    }

    private View row(int index) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    @Test
    public void s1ListsTheRowsOfItsFourArrays() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(4, recycler.getAdapter().getItemCount());
        assertEquals("Tone 1", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("A live stream", ((TextView) row(3).findViewById(R.id.row_description)).getText().toString());
    }

    @Test
    public void s2ARowTapPlaysItAndTheControlsFollow() {
        row(1).performClick();
        host.deliver();
        assertTrue(service.isPlaying());
        assertEquals("Tone 2", text(R.id.track_title));
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
        assertEquals("1:00", text(R.id.time_total));
    }
}
