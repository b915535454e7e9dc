package com.taldenix.jazzybsongs;

/**
 * The download state of remote tracks, by address: whether each is on disk, where, and what it is
 * doing now.
 */
public interface AudioCache {
    /** Told of each change of a track's state. */
    interface StatusListener {
        /**
         * fileName carries the track's address, because the cache is keyed by address.
         */
        void onStatusChanged(String fileName, CacheItem.CacheState status);
    }

    /** The track's item, or an empty one when the cache does not know it. */
    CacheItem getItem(String uri);

    /** The folder that downloaded tracks are stored in. */
    String getDirectory();

    void setListener(StatusListener listener);

    /**
     * Progress is in percent, as CacheItem keeps it.
     */
    void setProgress(String uri, int progress);

    void setProgressStatus(String uri, int progress, CacheItem.CacheState status);

    void setStatus(String uri, CacheItem.CacheState status);

    void setPath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);

    /**
     * Whether the cache has an entry for the address at all, downloaded or not.
     */
    boolean contains(String uri);

    /** Whether the track is marked as downloaded. */
    boolean isCached(String uri);

    CacheItem.CacheState getStatus(String uri);

    /**
     * The stored file path, or an empty string when the track has none.
     */
    String getPath(String uri);

    /** The file a download of the track is written to before it is complete. */
    String getTempPath(String uri);

    /** The file in the cache folder that the track would be stored in. */
    String createPath(String uri);
}
