package com.taldenix.jazzybsongs;

import android.media.MediaMetadataRetriever;

/** Reads a local file's own metadata; the track's uri is a path or a file:// uri. */
class LocalTrackInfoTask extends TrackInfoLoader<String> {
    LocalTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(AudioItem.getLocalPath(params[0]));
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            return ShoutcastInfo.empty();
        } finally {
            // Runs on both paths, so the retriever's native resources are always freed.
            release(retriever);
        }
    }
}
