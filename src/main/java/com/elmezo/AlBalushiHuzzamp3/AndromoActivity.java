package com.elmezo.AlBalushiHuzzamp3;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, the toolbar with its up button, reports the
 * toolbar's colours to the screen and gives it one delayed ad load after it is shown.
 */
public class AndromoActivity extends AppCompatActivity {

    private static final String TAG = "AndromoActivity";

    private boolean delayedAdLoaded;

    /** Decides whether a screen can go up to one of its parent screens. */
    public static class NavigationHelper {

        /**
         * True when the navigation style is "material" (the one with a toolbar up button) and one
         * of the screen's parent classes is an activity of this app.
         */
        public boolean isReachable(Activity activity, String style) {
            // Only the material style has a toolbar up button, and only this class carries a
            // parent list.
            if (!"material".equals(style) || !(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            // An override may return null; that counts as having no parent.
            if (parents == null) {
                return false;
            }
            PackageManager pm = activity.getPackageManager();
            // The first parent that resolves to an activity of this app is enough; an empty list
            // gives false.
            for (String name : parents) {
                try {
                    pm.getActivityInfo(new ComponentName(activity, name), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app: try the next one
                }
            }
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the toolbar lookup below, which only finds views of the layout set
        // here.
        setContentView();

        Toolbar toolbar = findViewById(R.id.toolbar);
        // With the toolbar disabled, the support action bar is whatever the theme gives, possibly
        // none.
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up button is shown and clickable only when the subclass says a parent is
            // reachable.
            boolean up = isParentReachable();
            actionBar.setDisplayHomeAsUpEnabled(up);
            actionBar.setHomeButtonEnabled(up);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Reported after the subclass's onCreate, once its own views (such as the controls) exist.
        int swatchColor = Color.WHITE;
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Only a plain colour background can be read; any other background keeps white.
        if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable) {
            swatchColor = ((ColorDrawable) toolbar.getBackground()).getColor();
        }
        // White is skipped since it means no toolbar colour; setStatusBarColor exists only from
        // Lollipop on.
        if (getHandleCustomWindowColor() && swatchColor != Color.WHITE
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(swatchColor);
        }
        // White stands for "no colour": the screen then uses its toolbar theme's text colour.
        onToolbarSwatchReady(swatchColor, Color.WHITE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "Screen: " + getActivityTypeForAnalytics() + " / " + getActivityTitleForAnalytics());
        // Kept per activity instance: a recreated screen gets its own delayed load, a resumed one
        // does not.
        if (!delayedAdLoaded) {
            delayedAdLoaded = true;
            // Posted to the window so it runs once the screen has been shown.
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    // The screen may have been closed between the post and its run.
                    if (!isFinishing()) {
                        onDelayedAdLoad();
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the toolbar's up button.
        if (item.getItemId() == android.R.id.home) {
            // Detail screens are opened from their parent's list, so closing one goes back up.
            if (isDetailActivity()) {
                finish();
            } else {
                onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The subclass's menu has been inflated; showMenu tells whether it is shown. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // The menu is shown only when the platform accepts it and the subclass asks for it.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        // Without a support action bar the window title is set instead.
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /** Called once, after the screen has first been shown. */
    public void onDelayedAdLoad() {
    }

    /** Sets the screen's layout; called by onCreate before the toolbar is looked up. */
    protected void setContentView() {
    }

    protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchTextColor) {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    public String[] getParentClassNamesArray() {
        // Empty by default, so NavigationHelper finds no parent.
        return new String[0];
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }
}
