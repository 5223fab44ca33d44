package com.velvevan.songs.lasthits;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content layout with its Toolbar as the action bar, and hands
 * the toolbar's colours to the subclass once the views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether the screen was reached from a parent screen it can go up to. */
    public static class ParentChecker {
        /** The theme name does not change the answer here. */
        public boolean isReachable(Activity activity, String themeName) {
            return !activity.isTaskRoot();
        }
    }

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    /** Called with the toolbar's background and text colours; -1 when there is no colour. */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_activity);

        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (isToolbarEnabled()) {
            int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            // The primary text colour of a dark toolbar is white, which is -1, so the secondary one.
            int textColor = (themeId != 0 ? ThemeUtils.getColor(ThemeUtils.wrapTheme(this, themeId), android.R.attr.textColorSecondary) : -1);

            onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), textColor);
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** The flag is for items shared by all screens, which this app has none of. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
