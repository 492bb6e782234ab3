package com.renrorel.nissasabyan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric (see the README): prints the launcher's entries, taps each and
 * prints what opened. Not a test; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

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
    }

    /** The screen the intent opens, if it is in the build; else the intent. */
    private static String describe(Intent intent) {
        if (intent.getComponent() == null) {
            return intent.getAction() + " " + intent.getDataString();
        }
        try {
            Class<? extends Activity> screen =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            return "screen " + screen.getSimpleName() + " \"" + activity.getTitle() + "\"";
        } catch (ClassNotFoundException e) {
            return "intent for " + intent.getComponent().getClassName() + " (not in the build yet)";
        }
    }
}
