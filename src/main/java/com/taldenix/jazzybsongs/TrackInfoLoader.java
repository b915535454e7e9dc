package com.taldenix.jazzybsongs;

import android.os.AsyncTask;

/** SKELETON */
abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, ShoutcastInfo> {
    interface Callback {
        void onTrackInfoLoaded(ShoutcastInfo info);
    }

    final Callback callback;

    TrackInfoLoader(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        callback.onTrackInfoLoaded(info);
    }
}
