package com.taldenix.jazzybsongs;

/** SKELETON */
final class NetworkPolicy {
    static boolean isAvailable() { return false; }
    static boolean canDownload() { return false; }
}
