/*
 * Reads the podcast mode from the app's private "Podcast" preferences, using STREAM when none is
 * stored.
 */
package com.taldenix.jazzybsongs;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PodcastMode getPodcastMode(Context context) {
        return PodcastMode.valueOf(context.getSharedPreferences("com.taldenix.jazzybsongs.Podcast", Context.MODE_PRIVATE)
            .getString("PODCAST_MODE", PodcastMode.STREAM.name()));
    }
}
