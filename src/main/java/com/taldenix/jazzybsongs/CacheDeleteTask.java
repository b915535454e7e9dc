package com.taldenix.jazzybsongs;

import android.os.AsyncTask;

/** SKELETON */
class CacheDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface Callback {
        void onResult(boolean success);
    }

    private final Callback callback;

    CacheDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return false;
    }
}
