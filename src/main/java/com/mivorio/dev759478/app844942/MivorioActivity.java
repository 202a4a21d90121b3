/*
 * Holds the lifecycle steps every screen shares and leaves the layout, titles and parent names to
 * abstract hooks. onCreate sets the layout, turns on the up arrow when a parent resolves, and
 * queues the ad load. The up item is handled by resolving the first parent class that exists and
 * starting it with the activities above it cleared.
 */
package com.mivorio.dev759478.app844942;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens: sets the screen's content view, shows its title in the action bar,
 * navigates up to its parent (the home screen) and asks it to load its ad once it is shown.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Posting to the decor view runs the ad load on the main thread after onCreate returns
        // rather than during it; isFinishing skips it for a screen that is already closing by
        // then.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called with the toolbar's background and foreground colours; -1 means not known.
     */
    protected void onToolbarSwatchReady(int background, int foreground) {
    }

    /**
     * Called once the screen is shown, for the screen to load its ad.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        // A screen with the toolbar disabled keeps its current title.
        if (actionBar != null && isToolbarEnabled()) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Called by the screens after they have inflated their own menu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateBaseMenu) {
        // Always returns true, whatever inflateBaseMenu is.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Without a resolvable parent, the item falls through to the default handling below.
            Class<?> parent = ActivityHelper.getParentClass(this);
            if (parent != null) {
                // FLAG_ACTIVITY_CLEAR_TOP brings back a parent instance already in the task and
                // removes the activities above it, instead of stacking a new one on this screen.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public static class ActivityHelper {

        public ActivityHelper() {
        }

        /**
         * True when one of the activity's parent classes exists; the style names the look of the
         * up arrow and does not change the answer.
         */
        public boolean isParentReachable(MivorioActivity activity, String style) {
            return getParentClass(activity) != null;
        }

        static Class<?> getParentClass(MivorioActivity activity) {
            // Names are tried in array order, and the first that loads and is an Activity subclass
            // wins, so a class that exists but is not an Activity is passed over. An empty array
            // gives null.
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    Class<?> parent = Class.forName(name);
                    if (Activity.class.isAssignableFrom(parent)) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // try the next name
                }
            }
            return null;
        }
    }
}
