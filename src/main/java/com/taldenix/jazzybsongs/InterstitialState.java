package com.taldenix.jazzybsongs;

/** When InterstitialHelperBase runs the action passed to show, relative to its ad. */
final class InterstitialState {
    /** At once, before the ad is shown. */
    static final int BEFORE_SHOW = 0;
    /** As soon as the ad is on screen (or at once when none is shown). */
    static final int AFTER_SHOW = 1;
    /** Only when the ad fails (or at once when none is shown). */
    static final int ON_FAILURE = 2;
    /** When the ad fails or is closed (or at once when none is shown). */
    static final int ON_FAILURE_OR_CLOSE = 3;
}
