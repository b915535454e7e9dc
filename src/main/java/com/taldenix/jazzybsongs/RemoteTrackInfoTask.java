package com.taldenix.jazzybsongs;

/** SKELETON */
class RemoteTrackInfoTask extends TrackInfoLoader<String> {
    RemoteTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        return ShoutcastInfo.empty();
    }
}
