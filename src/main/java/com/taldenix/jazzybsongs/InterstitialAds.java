package com.taldenix.jazzybsongs;

/** SKELETON */
final class InterstitialAds {
    static void update() { }
}
