package com.taldenix.jazzybsongs;

/** SKELETON */
public interface AudioCache {
    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.CacheState status);
    }

    CacheItem getItem(String uri);
    String getDirectory();
    void setListener(StatusListener listener);
    void setProgress(String uri, int progress);
    void setProgressStatus(String uri, int progress, CacheItem.CacheState status);
    void setStatus(String uri, CacheItem.CacheState status);
    void setPath(String uri, String path);
    void setDownloaded(String uri, boolean downloaded);
    boolean contains(String uri);
    boolean isCached(String uri);
    CacheItem.CacheState getStatus(String uri);
    String getPath(String uri);
    String getTempPath(String uri);
    String createPath(String uri);
}
