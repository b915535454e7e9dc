package com.taldenix.jazzybsongs;

/** SKELETON */
final class InterstitialState {
    static final int BEFORE_SHOW = 0;
    static final int AFTER_SHOW = 1;
    static final int ON_FAILURE = 2;
    static final int ON_FAILURE_OR_CLOSE = 3;
}
