/*
 * Adapts an AdInterstitial to the helper base. Loads use the application context stored by
 * InterstitialAds.init, and a show is tried only while an ad is loaded and the activity is not
 * finishing.
 */
package com.taldenix.jazzybsongs;

import android.app.Activity;

/** The app's interstitial: the ad service's full-screen ad; the action waits for its close. */
final class InterstitialHelper extends InterstitialHelperBase {
    private final AdInterstitial ad = new AdInterstitial();

    @Override protected int getState() {
        return InterstitialState.ON_FAILURE_OR_CLOSE;
    }

    @Override protected void load() {
        ad.load(appContext);
    }

    @Override protected boolean canShow(Activity activity) {
        return isAdLoaded() && !activity.isFinishing();
    }

    @Override protected boolean isAdLoaded() {
        return ad.isLoaded();
    }

    @Override protected boolean tryShow(Activity activity) {
        return canShow(activity) && ad.show(activity);
    }
}
