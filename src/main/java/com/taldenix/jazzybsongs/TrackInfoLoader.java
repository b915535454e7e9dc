package com.taldenix.jazzybsongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Loads what is known about a track in the background and hands it to a callback on the UI
 * thread. A cancelled loader calls nothing.
 */
abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, ShoutcastInfo> {
    /** Receives the loaded info, or {@link ShoutcastInfo#empty()} when there is none. */
    interface Callback {
        void onTrackInfoLoaded(ShoutcastInfo info);
    }

    final Callback callback;

    TrackInfoLoader(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // AsyncTask calls this on the UI thread and only when the task was not cancelled. A
        // cancelled loader gets onCancelled instead, which never reaches the callback.
        callback.onTrackInfoLoaded(info);
    }

    /**
     * What a file says of itself: its title as the song title and its bitrate, or
     * {@link ShoutcastInfo#empty()} when it says neither.
     */
    static ShoutcastInfo readMetadata(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // A blank title with no bitrate means nothing is known. A blank title that comes with a
        // bitrate still gives a new info whose title is empty.
        if ((title == null || title.trim().length() == 0) && bitrate == null) {
            return ShoutcastInfo.empty();
        }
        ShoutcastInfo info = new ShoutcastInfo();
        // Trimmed, so a blank title is stored as "" and never as spaces.
        if (title != null) {
            info.songTitle = title.trim();
        }
        if (bitrate != null) {
            // For example, "128000" becomes 128. Integer division drops the remainder.
            try {
                // The retriever gives bits per second.
                info.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
            } catch (NumberFormatException e) {
                // An unreadable bitrate stays 0 but the title is still kept.
                info.bitrate = 0;
            }
        }
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing more to free.
        }
    }
}
