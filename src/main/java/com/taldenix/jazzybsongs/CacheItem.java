package com.taldenix.jazzybsongs;

/** SKELETON */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    boolean downloaded;
    CacheState state = CacheState.NONE;
    String path = "";
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
