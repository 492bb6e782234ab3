package com.renrorel.nissasabyan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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

    private final AppHost host = new AppHost().bindable(AudioService.class, AudioCacheService.class);

    @Test
    public void start() throws Exception {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Launcher \"" + launcher.getTitle() + "\" shows:");
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
        }
        for (int i = 0; i < list.getCount(); i++) {
            list.performItemClick(null, i, i);
            Intent opened = shadowOf(launcher).getNextStartedActivity();
            System.out.println("Tap \"" + list.getItemAtPosition(i) + "\" -> " + describe(opened));
        }
        host.close();
    }

    /** The screen the intent opens, with its rows; else the intent. */
    private String describe(Intent intent) throws ClassNotFoundException {
        if (intent.getComponent() == null) {
            return intent.getAction() + " " + intent.getDataString();
        }
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        host.deliver();
        StringBuilder text = new StringBuilder("screen " + screen.getSimpleName() + " \"" + activity.getTitle() + "\"");
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        recycler.layout(0, 0, 480, 2000);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            text.append("\n    ").append(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText());
        }
        return text.toString();
    }
}
