package com.taldenix.jazzybsongs;

/** SKELETON */
class AssetTrackInfoTask extends TrackInfoLoader<android.content.res.AssetFileDescriptor> {
    AssetTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(android.content.res.AssetFileDescriptor... params) {
        return ShoutcastInfo.empty();
    }
}
