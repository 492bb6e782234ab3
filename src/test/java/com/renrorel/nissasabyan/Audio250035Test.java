package com.renrorel.nissasabyan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio250035Test {

    private final AppHost host = new AppHost().bindable(AudioService.class, AudioCacheService.class);

    @After
    public void close() {
        host.close();
    }

    private ActivityController<Audio250035> open() {
        // AppHost binds every intent to its last service; the screen binds the player by its START action.
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.renrorel.nissasabyan.audio.action.START", null, host.app, AudioService.class),
                new ComponentName(host.app, AudioService.class), host.service(AudioService.class).onBind(null));
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, 4, 4);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(Audio250035.class, intent).setup();
    }

    @Test
    public void smoke() throws Exception {
        host.serve("http://audio.example.com/Audio250035/playlist.m3u", "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:1,Web one\nhttp://audio.example.com/Audio250035/web1.mp3\n".getBytes("UTF-8"));
        ActivityController<Audio250035> c = open();
        Audio250035 screen = c.get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        host.until("rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        System.out.println("rows " + list.getAdapter().getItemCount());
    }
}
