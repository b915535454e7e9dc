// Stand-in for the ad service's banner: this build has no ad network, so no banner is ever shown.
package com.taldenix.jazzybsongs;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdBanner {
    private AdBanner() {
    }

    /** Would load a banner into the layout; with no ad network the layout stays empty. */
    static void show(Activity activity, LinearLayout layout) {
    }

    /** Would resume the banner's refreshes. */
    static void resume() {
    }
}
