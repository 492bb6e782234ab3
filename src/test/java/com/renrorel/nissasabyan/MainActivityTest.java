package com.renrorel.nissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsTheScreensAndTheStoreLinkAndATapOpensEach() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        String[] screens = {"30", "31", "32", "33", "35", "37", "39", "41"};
        assertEquals(9, list.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            assertEquals("Songs " + (i + 1), list.getAdapter().getItem(i));
            list.performItemClick(null, i, i);
            assertEquals("com.renrorel.nissasabyan.Audio2500" + screens[i],
                    shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        }
        assertEquals("Rate this app", list.getAdapter().getItem(8));
        list.performItemClick(null, 8, 8);
        Intent store = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.renrorel.nissasabyan", store.getDataString());
    }

    /** A screen whose first parent class does not exist. */
    public static class Screen extends AndromoActivity {
        @Override protected void setContentView() { setContentView(new FrameLayout(this)); }
        @Override public String[] getParentClassNamesArray() {
            return new String[] {"com.renrorel.nissasabyan.NoSuchScreen",
                    getResources().getStringArray(R.array.activity_000_classes)[0]};
        }
        @Override protected boolean isParentReachable() { return new NavigationHelper().isReachable(this, "material"); }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected boolean isDetailActivity() { return false; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected String getActivityTitleForAnalytics() { return ""; }
        @Override protected String getActivityTypeForAnalytics() { return ""; }
        @Override protected void onToolbarSwatchReady(int toolbarColor, int controlColor) { }
    }

    @Test
    public void upGoesToTheFirstParentThatExists() {
        Screen screen = Robolectric.setupActivity(Screen.class);
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
