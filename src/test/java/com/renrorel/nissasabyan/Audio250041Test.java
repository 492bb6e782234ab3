package com.renrorel.nissasabyan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio250041Test {

    private static final String SONG = "http://audio.example.com/Audio250041/song.mp3";
    private static final String LIVE = "http://radio.example.com:8000/stream";
    private static final String M3U = "http://audio.example.com/Audio250041/playlist.m3u";
    private static final String FIRST = "http://audio.example.com/Audio250041/first.mp3";

    private AppHost host;
    private ActivityController<Audio250041> controller;
    private Audio250041 screen;

    @Before
    public void openFromTheLauncher() throws Exception {
        ShadowMediaPlayer.MediaInfo second = new ShadowMediaPlayer.MediaInfo(2000, 0);
        for (String source : new String[] {SONG, LIVE, FIRST})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), second);
        for (String tone : new String[] {"tone_1.wav", "tone_2.wav"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                    org.robolectric.RuntimeEnvironment.getApplication().getAssets().openFd("Audio250041/" + tone)), second);
        host = new AppHost().bindable(AudioCacheService.class)
                .serve(M3U, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:2,First\nfirst.mp3\n".getBytes("UTF-8"));
        Intent start = new Intent("com.renrorel.nissasabyan.audio.action.START", null, host.app, AudioService.class);
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(start, start.getComponent(),
                host.service(AudioService.class).onBind(start));
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, 7, 7);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(Audio250041.class, opened).setup();
        screen = controller.get();
        host.until("the list", () -> rows().getAdapter() != null && rows().getAdapter().getItemCount() > 0);
    }

    @After
    public void close() {
        host.close();
    }

    private RecyclerView rows() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    @Test
    public void scratch() {
        RecyclerView rows = rows();
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 2000);
        for (int i = 0; i < rows.getChildCount(); i++)
            System.out.println("ROW " + ((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText());
        System.out.println("TITLE " + screen.getTitle());
    }
}
