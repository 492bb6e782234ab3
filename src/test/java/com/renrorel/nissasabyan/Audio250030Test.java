package com.renrorel.nissasabyan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio250030Test {

    private AppHost host;
    private Audio250030 screen;

    @Before
    public void openFromTheLauncher() throws Exception {
        host = new AppHost().bindable(AudioCacheService.class);
        // bindable() gives every bind the last binder: the player is bound by its START intent.
        Intent start = new Intent("com.renrorel.nissasabyan.audio.action.START", null, host.app, AudioService.class);
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(start, start.getComponent(),
                host.service(AudioService.class).onBind(start));
        for (String tone : new String[] {"tone_1.wav", "tone_2.wav"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app.getAssets().openFd("Audio250030/" + tone)),
                    new ShadowMediaPlayer.MediaInfo(61000, 0));
        }
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, 0, 0);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        screen = Robolectric.buildActivity(Audio250030.class, opened).setup().get();
        host.deliver();
    }

    @After
    public void close() {
        host.close();
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.getLayoutManager().findViewByPosition(position);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheFourTracks() {
        assertEquals("Tone 1", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Live radio", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void aRowTapPlaysIt() {
        row(0).performClick();
        host.deliver();
        assertEquals("Tone 1", text(R.id.track_title));
        assertEquals("1:01", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }
}
