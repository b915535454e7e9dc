// Stand-in for the ad service's interstitial ad: this build has no ad network, so no ad ever loads.
package com.taldenix.jazzybsongs;

import android.app.Activity;
import android.content.Context;

final class AdInterstitial {
    /** Would ask the network for an ad; with no network none arrives. */
    void load(Context context) {
    }

    boolean isLoaded() {
        return false;
    }

    /** Would show the loaded ad full screen; with none loaded nothing shows. */
    boolean show(Activity activity) {
        return false;
    }
}
