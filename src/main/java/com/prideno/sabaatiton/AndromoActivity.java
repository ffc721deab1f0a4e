package com.prideno.sabaatiton;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the section screens. onCreate sets the screen's content view and, when the screen
 * enables it, the layout's toolbar (R.id.toolbar) as the action bar. Up, offered when the parent
 * is reachable, returns to the first class of getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Answers which optional features the screens use. "material" (Up navigation) is enabled.
     */
    public static class FeatureChecker {
        public boolean isEnabled(Context context, String feature) {
            return "material".equals(feature);
        }
    }

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names of the screens above this one; Up goes to the first.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    /**
     * Sets the screen's layout, which holds the toolbar. Called from onCreate.
     */
    protected abstract void setContentView();

    /**
     * The toolbar's background and title colours, -1 where there is none.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int titleTextColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Ends a screen's onCreateOptionsMenu. This base adds no items of its own, whatever the flag.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * There are no delayed ads in this base; screens load theirs when this is called.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String[] parents = getParentClassNamesArray();
            if (parents.length > 0) {
                startActivity(new Intent().setClassName(this, parents[0])
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
