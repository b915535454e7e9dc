package com.taldenix.jazzybsongs;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a cached file off the main thread and hands the result back on the main thread. */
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
        // Only the first path is deleted. The result is false when the file is absent or cannot be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread.
        callback.onResult(success);
    }
}
