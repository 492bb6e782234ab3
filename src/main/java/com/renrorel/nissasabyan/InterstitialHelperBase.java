package com.renrorel.nissasabyan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Base for helper classes that handle showing of interstitial ads.
 * <p>
 * You should extend this class.
 */
public abstract class InterstitialHelperBase {
	static Context context;
	static AudioItem currentItem;
    static boolean waitingForCurrentItem;
    static boolean playing;
	private Runnable pendingAction;

	/** Whether this ad type is enabled. */
	boolean enabled = true;
	
	/**
	 * Call to show an ad.
	 * 
	 * @param activity the activity to show the ad on top of
	 * @param action the {@link Runnable} to run after the ad is done or on failure
	 * @return the result of {@link #canShow(Activity)}
	 */
	public final boolean showAd(Activity activity, Runnable action) {
		// Stored first so every exit path below can run it; runPendingAction clears it, so the
		// action runs at most once per call.
		pendingAction = action;
		// On a failed ad the action runs before showing is even tried, but canShow is still called
		// afterwards.
		if (getState() == AdState.FAILED) {
			// the ad failed, run the pending action right away
			runPendingAction();
			
			AdManager.reset();
		}
		
		// attempt to show
		boolean shown = canShow(activity);
		
		// if it could not be shown, we cleanup
		if (!shown || getState() == AdState.IDLE) {
			// pending action has not yet been run, run it
			runPendingAction();
			
			AdManager.reset();
		}
		
		return shown;
	}
	
	/** @return returns true if something was loaded successfully. */
	protected abstract boolean isLoaded(Activity activity);
	
	/** @return returns true if spot is waiting for something to load. */
	protected abstract boolean isAvailable();
	
	/** @return an {@link AdState} constant */
	protected abstract int getState();
	
	/** Load an ad. */
	protected abstract void load();
	
	/** Attempts to show the ad on the given activity. */
    protected abstract boolean canShow(Activity activity);
    
	/** Called when the ad is hidden on screen. */
	protected void onHidden() {}
	
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			// Cleared only after run() returns; if run() throws, the action stays pending for a
			// later dismiss or cancel.
			pendingAction = null;
		}
	}

	/**
	 * Runs the pending action, if any, when the state is {@link AdState#COMPLETED},
	 * then resets the ad manager.
	 */
	protected final void dismissPending() {
		// Only a COMPLETED ad releases the action here; any other state drops to the reset without
		// running it.
		if (getState() == AdState.COMPLETED) {
			runPendingAction();
		}
		AdManager.reset();
	}
	
	/**
	 * Runs the pending action, if any, when the state is {@link AdState#SHOWING}
	 * or {@link AdState#COMPLETED}, then resets the ad manager.
	 */
	protected final void cancelPending() {
		// Unlike dismissPending, cancelling also releases the action while the ad is still
		// SHOWING.
		if (getState() == AdState.SHOWING || getState() == AdState.COMPLETED) {
			runPendingAction();
		}
		AdManager.reset();
	}

    static void registerReceiver(Context context) {
        // At most one receiver is registered; repeated calls do nothing until unregisterReceiver
        // clears it.
        if (receiver == null) {
            final IntentFilter filter = new IntentFilter("com.renrorel.nissasabyan.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new InterstitialHelperBase.AudioServiceReceiver();
            context.registerReceiver(receiver, filter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (receiver != null) {
            try {
                // Throws IllegalArgumentException if the receiver was not registered with this
                // context. The field is cleared either way, so a later registerReceiver works.
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                //Call e.printStackTrace so that the exception details are found in logcat.
                e.printStackTrace();
            }
            receiver = null;
        }
    }

    private static AudioServiceReceiver receiver;
    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !"com.renrorel.nissasabyan.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                return;
            }

            final String state = intent.getStringExtra("com.renrorel.nissasabyan.extra.STATE");
            // Enum.valueOf throws if the state extra is missing or names no PlaybackState
            // constant.
            final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
            switch (playbackState) {
                case Paused:
                    //If waitingForCurrentItem is true, take the current item from the broadcast once.
                    if (waitingForCurrentItem) {
                        currentItem = intent.getParcelableExtra("com.renrorel.nissasabyan.extra.CURRENT_ITEM");
                        waitingForCurrentItem = false;
                    }
                    break;
            }
        }
    }
}
