package com.taldenix.jazzybsongs;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The app's interstitial helpers, created when the first activity starts and kept loaded. */
final class InterstitialAds {
    static final List<InterstitialHelperBase> helpers = new ArrayList<>();

    private InterstitialAds() {
    }

    /** Creates the app's helper and registers the playback receiver once; later calls do nothing. */
    static void init(Context context) {
        // The ready flag makes init run once per process, so later activities reuse the same
        // helpers.
        if (InterstitialHelperBase.ready) {
            return;
        }
        // The application context outlives any activity; it is set before the helper is created
        // because load reads it.
        InterstitialHelperBase.appContext = context.getApplicationContext();
        InterstitialHelperBase.registerReceiver(InterstitialHelperBase.appContext);
        helpers.add(new InterstitialHelper());
        InterstitialHelperBase.ready = true;
        update();
    }

    /** Asks each enabled helper that has no ad to load one. */
    static void update() {
        for (InterstitialHelperBase helper : helpers) {
            if (helper.enabled && !helper.isAdLoaded()) {
                helper.load();
            }
        }
    }
}
