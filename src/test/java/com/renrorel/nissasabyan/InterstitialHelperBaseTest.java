package com.renrorel.nissasabyan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {

    /** An ad spot whose state and showing the test sets. */
    static class Spot extends InterstitialHelperBase {
        int state;
        boolean shows = true;
        @Override protected boolean isLoaded(Activity activity) { return true; }
        @Override protected boolean isAvailable() { return true; }
        @Override protected int getState() { return state; }
        @Override protected void load() { }
        @Override protected boolean canShow(Activity activity) { return shows; }
    }

    private final Spot spot = new Spot();
    private int runs;
    private final Runnable action = new Runnable() {
        @Override
        public void run() {
            runs++;
        }
    };

    @Test
    public void aFailedAdRunsTheActionAtOnceAndOnlyOnce() {
        spot.state = AdState.FAILED;
        spot.shows = false;
        spot.showAd(null, action);
        assertEquals(1, runs);
    }

    @Test
    public void dismissRunsTheActionOnlyWhenCompleted() {
        spot.state = AdState.SHOWING;
        spot.showAd(null, action);
        spot.dismissPending();
        assertEquals(0, runs);
        spot.state = AdState.COMPLETED;
        spot.dismissPending();
        spot.dismissPending();
        assertEquals(1, runs);
    }

    @Test
    public void cancelRunsTheActionWhenShowingOrCompleted() {
        spot.state = AdState.IDLE;
        spot.showAd(null, action);
        assertEquals(1, runs);
        spot.state = AdState.SHOWING;
        spot.showAd(null, action);
        spot.cancelPending();
        spot.state = AdState.COMPLETED;
        spot.showAd(null, action);
        spot.cancelPending();
        spot.cancelPending();
        assertEquals(3, runs);
    }

    private static void sendPaused(Application app, String title) {
        app.sendBroadcast(new Intent("com.renrorel.nissasabyan.broadcast.STATE_CHANGED")
                .putExtra("com.renrorel.nissasabyan.extra.STATE", "Paused")
                .putExtra("com.renrorel.nissasabyan.extra.CURRENT_ITEM",
                        new AudioItem("http://example.com/" + title, title, "", AudioItem.Type.REMOTE)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theReceiverKeepsTheItemOfTheFirstPausedBroadcastAwaited() {
        Application app = RuntimeEnvironment.getApplication();
        InterstitialHelperBase.registerReceiver(app);
        InterstitialHelperBase.waitingForCurrentItem = true;
        sendPaused(app, "first");
        sendPaused(app, "second");
        assertEquals("first", InterstitialHelperBase.currentItem.title);
        InterstitialHelperBase.unregisterReceiver(app);
    }
}
