package com.taldenix.jazzybsongs;

/** SKELETON */
class LocalTrackInfoTask extends TrackInfoLoader<String> {
    LocalTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        return ShoutcastInfo.empty();
    }
}
