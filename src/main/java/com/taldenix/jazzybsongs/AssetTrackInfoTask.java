/*
 * Extracts a bundled track's metadata by pointing a MediaMetadataRetriever at the offset and
 * length that the descriptor covers within its underlying file. What readMetadata makes of the
 * retriever is returned.
 */
package com.taldenix.jazzybsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads a bundled track's own metadata from its asset file descriptor, which it then closes. */
class AssetTrackInfoTask extends TrackInfoLoader<AssetFileDescriptor> {
    AssetTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            return ShoutcastInfo.empty();
        } finally {
            // The retriever is released and the descriptor closed on every path. That includes a
            // RuntimeException from an unreadable source, which yields empty info.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }
}
