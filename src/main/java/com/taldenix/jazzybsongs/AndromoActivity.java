package com.taldenix.jazzybsongs;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/** The app's activity base: the layout, the action bar's title and up button, the colours. */
public abstract class AndromoActivity extends FragmentActivity {

    /** Whether an activity has a parent in the app's activity list to go up to. */
    public static class ParentChecker {
        /**
         * A parent is reachable when any listed name differs from this activity's simple class
         * name. An empty list, or one naming only this activity, gives false.
         */
        boolean isReachable(AndromoActivity activity, String theme) {
            String self = activity.getClass().getSimpleName();
            for (String name : activity.getParentClassNamesArray()) {
                if (!name.equals(self)) {
                    return true;
                }
            }
            return false;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Told the toolbar's colour once it is known; -1 for a colour that is not given. */
    protected void onToolbarSwatchReady(int vibrantColor, int swatchColor) {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InterstitialAds.init(this);
        // The layout is set before the action bar is read. The bar then shows an up button only
        // when a parent is reachable, and is hidden when the toolbar is off.
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Once creation is done, the theme's primary colour is passed as the vibrant colour, with
        // -1 for the swatch colour that is not given.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addAppItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
