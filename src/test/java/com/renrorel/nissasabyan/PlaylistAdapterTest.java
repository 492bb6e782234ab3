package com.renrorel.nissasabyan;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Integer> clicked = new ArrayList<>();

    /** The group ids that the row's context menu gets. */
    private List<Integer> menuGroups(View row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(app);
        row.createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    @Test
    public void rowsPlayOnATapAndOnlyTheRemoteFileGetsTheCacheEntries() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Audio250030/playlist_731007_245788_250030";
        Playlist playlist = builder.addTracks(app, R.array.Audio250030_track_files, R.array.Audio250030_track_titles,
                R.array.Audio250030_track_descriptions, R.array.Audio250030_track_types).build();
        RecyclerView recycler = new RecyclerView(app);
        recycler.setLayoutManager(new LinearLayoutManager(app));
        recycler.setAdapter(new PlaylistAdapter(app, clicked::add,
                (menu, position) -> menu.add(6, position, 0, R.string.audio_context_menu_track_info),
                playlist, R.layout.audio_list_row_audio250030));
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        recycler.getChildAt(3).performClick();
        assertEquals(Arrays.asList(3), clicked);
        assertEquals(Arrays.asList(6), menuGroups(recycler.getChildAt(0)));
        assertEquals(Arrays.asList(6, 11, 12, 13, 14, 16, 17, 18, 19), menuGroups(recycler.getChildAt(2)));
        assertEquals(Arrays.asList(6), menuGroups(recycler.getChildAt(3)));
    }
}
