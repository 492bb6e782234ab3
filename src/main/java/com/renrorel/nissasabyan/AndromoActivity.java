/*
 * Base activity for the audio screens, holding the lifecycle work they share. onCreate asks the
 * subclass for its layout, then either shows Up in the support action bar or hides the bar.
 * onPostCreate passes the theme's colorPrimary on once the subclass's views exist. A press on home
 * is answered in onOptionsItemSelected, which resolves the parent screen through findParentClass,
 * the same lookup NavigationHelper uses to decide whether a parent is reachable. Subclasses supply
 * every flag, name and colour target through the abstract hooks.
 */
package com.renrorel.nissasabyan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: sets their content through {@link #setContentView()}, sets up the
 * toolbar, hands the theme's toolbar colour to {@link #onToolbarSwatchReady(int, int)} and takes
 * Up to the first class of {@link #getParentClassNamesArray()} that exists.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called first, so the subclass's layout is in place before the action bar is fetched and
        // set up.
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        // getSupportActionBar returns null under a theme without an action bar; then neither Up
        // nor hiding is applied.
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                // The same isParentReachable flag is checked again in onOptionsItemSelected, so
                // the Up arrow and its handling agree.
                toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                toolbar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After the screen's onCreate has made the views the colours go to. -1: the screen takes
        // its control colour from the toolbar theme.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    /** Sets the screen's content view; called by onCreate. */
    protected abstract void setContentView();

    /** @return the class names of the screens Up may lead to, in order of preference */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * @param toolbarColor the toolbar's colour, or -1
     * @param controlColor the colour of the controls on it, or -1 to take it from the toolbar theme
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int controlColor);

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Ends a screen's menu creation; the base has no items of its own to add. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With no reachable parent, a home press falls through to the superclass instead of
        // navigating.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = new Intent(this, findParentClass(this));
            // CLEAR_TOP with SINGLE_TOP brings back an existing parent instance and drops the
            // screens above it, rather than stacking a new copy; finish then closes this screen as
            // well.
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** @return the first parent class of the activity that exists, or null */
    static Class<?> findParentClass(AndromoActivity activity) {
        // Names are tried in array order. For {"A", "B"} where A does not load, the result is
        // class B. An empty array, or no name that loads, gives null.
        for (String name : activity.getParentClassNamesArray()) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // try the next one
            }
        }
        return null;
    }

    /** Tells whether a screen has a parent to go Up to. */
    public static class NavigationHelper {

        /** @param navigationStyle the screen's navigation style ("material": Up in the toolbar) */
        public boolean isReachable(Activity activity, String navigationStyle) {
            // The activity is cast, so it must be an AndromoActivity. Reachable means at least one
            // parent name loads as a class.
            return findParentClass((AndromoActivity) activity) != null;
        }
    }
}
