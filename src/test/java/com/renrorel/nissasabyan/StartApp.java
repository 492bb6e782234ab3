/*
 * Loads MainActivity, prints every row of its list, then taps each row and describes what the tap
 * started. Before that, AppHost serves a one-song playlist for each of four web screens. describe
 * waits through AppHost until a screen's list has rows before reading their titles.
 */
package com.renrorel.nissasabyan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric (see the README): prints the launcher's entries, taps each and
 * prints what opened. Not a test; the default test run leaves it out. AppHost plays the system's
 * part for the services the screens bind.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private final AppHost host = new AppHost().bindable(AudioCacheService.class, AudioService.class);

    @Test
    public void start() throws Exception {
        // The expandable screens' web playlists, served from this machine through the http proxy settings.
        for (String screen : new String[] {"Audio250035", "Audio250037", "Audio250039", "Audio250041"}) {
            // Each playlist holds one 60-second entry titled Web song that points at web.mp3, a
            // path relative to the playlist URL.
            host.serve("http://audio.example.com/" + screen + "/playlist.m3u", "audio/x-mpegurl",
                    "#EXTM3U\n#EXTINF:60,Web song\nweb.mp3\n".getBytes("UTF-8"));
        }
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        // The list is taken as the first child of the content view, so the launcher's layout must
        // keep the ListView there.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Launcher \"" + launcher.getTitle() + "\" shows:");
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
        }
        for (int i = 0; i < list.getCount(); i++) {
            // The click passes no view and uses the row index as both position and id; the intent
            // it started is then read from the launcher's shadow.
            list.performItemClick(null, i, i);
            Intent opened = shadowOf(launcher).getNextStartedActivity();
            System.out.println("Tap \"" + list.getItemAtPosition(i) + "\" -> " + describe(opened));
        }
        host.close();
    }

    /** The screen the intent opens, with its rows; else the intent. */
    private String describe(Intent intent) throws ClassNotFoundException {
        // An intent without a component is not started here; it is printed as its action and data.
        if (intent.getComponent() == null) {
            return intent.getAction() + " " + intent.getDataString();
        }
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // The screen may fill its adapter later, so this waits until the adapter exists and has at
        // least one item before any row is read.
        host.until("the list", () -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 0);
        StringBuilder text = new StringBuilder("screen " + screen.getSimpleName() + " \"" + activity.getTitle() + "\"");
        AppHost.list(activity);
        // Only the row views the RecyclerView currently holds are read, each through its row_title
        // view.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            text.append("\n    ").append(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText());
        }
        return text.toString();
    }
}
