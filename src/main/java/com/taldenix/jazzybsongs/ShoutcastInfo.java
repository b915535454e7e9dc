package com.taldenix.jazzybsongs;

/** SKELETON */
class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
    int streamStatus, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    String songTitle = "";
    static ShoutcastInfo empty() { return EMPTY; }
    String getSongTitle() { return songTitle; }
}
