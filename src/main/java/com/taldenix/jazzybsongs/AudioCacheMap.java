package com.taldenix.jazzybsongs;

import android.os.Parcel;
import android.os.Parcelable;

/** SKELETON */
public class AudioCacheMap implements AudioCache, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();
    public CacheItem getItem(String uri) { return CacheItem.empty(); }
    public String getDirectory() { return ""; }
    public void setListener(StatusListener listener) { }
    public void setProgress(String uri, int progress) { }
    public void setProgressStatus(String uri, int progress, CacheItem.CacheState status) { }
    public void setStatus(String uri, CacheItem.CacheState status) { }
    public void setPath(String uri, String path) { }
    public void setDownloaded(String uri, boolean downloaded) { }
    public boolean contains(String uri) { return false; }
    public boolean isCached(String uri) { return false; }
    public CacheItem.CacheState getStatus(String uri) { return CacheItem.CacheState.NONE; }
    public String getPath(String uri) { return ""; }
    public String getTempPath(String uri) { return ""; }
    public String createPath(String uri) { return ""; }
    public int describeContents() { return 0; }
    public void writeToParcel(Parcel out, int flags) { }
    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        public AudioCacheMap createFromParcel(Parcel in) { return new AudioCacheMap(); }
        public AudioCacheMap[] newArray(int size) { return new AudioCacheMap[size]; }
    };
}
