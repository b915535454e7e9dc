package com.taldenix.jazzybsongs;

/** One track's entry in the audio cache. */
public class CacheItem {
    /**
     * States are saved by name in the cache file, so renaming one makes older files unreadable.
     */
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    /** Whether the track's file has been downloaded to path. */
    boolean downloaded;
    CacheState state = CacheState.NONE;
    /**
     * Empty, never null, so the cache file can write the path.
     */
    String path = "";
    /** Download progress in percent. */
    int progress;

    /** A new item that is not downloaded, with no state and no path. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
