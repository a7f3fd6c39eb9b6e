package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout, puts its toolbar in place of the action bar,
 * shows the up arrow when the parent screen is reachable and handles the up and preferences
 * menu items.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private Toolbar toolbar;

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Fully qualified class names of the screens that up navigation may return to. */
    public abstract String[] getParentClassNamesArray();

    /** A detail screen returns to the screen it was opened from instead of its parent. */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; the layout holds R.id.toolbar when isToolbarEnabled. */
    protected abstract void setContentView();

    /**
     * Called once the screen is built with the toolbar's color and -1 for the body text color,
     * meaning "take it from the toolbar theme". -1 as swatch color means there is no toolbar.
     */
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the screen's own onCreate, so the views it colors exist by now.
        onToolbarSwatchReady(toolbar != null ? ThemeUtils.resolveColor(this, R.attr.colorPrimary) : -1, -1);
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * Ends onCreateOptionsMenu after the screen inflated its menu into the inflater's menu. The
     * app has no help screen, so showHelpMenu adds nothing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showHelpMenu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            navigateUp();
            return true;
        } else if (id == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Returns to the first parent screen the app declares, or closes a detail screen. */
    private void navigateUp() {
        if (!isDetailActivity()) {
            for (String parent : getParentClassNamesArray()) {
                try {
                    Intent up = new Intent(this, Class.forName(parent));
                    up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(up);
                    break;
                } catch (ClassNotFoundException e) {
                    // Not in this build; try the next name.
                }
            }
        }
        finish();
    }
}
