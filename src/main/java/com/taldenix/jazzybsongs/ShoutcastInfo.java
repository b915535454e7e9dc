package com.taldenix.jazzybsongs;

/**
 * What a SHOUTcast server's status page, or a file's own metadata, says about a track. The one
 * {@link #empty()} value stands for "nothing known" and is compared by reference.
 */
class ShoutcastInfo {
    /**
     * The one shared instance, so callers can test for it with ==. Writing to its fields would
     * change every empty result.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** Non-zero when the stream is online. */
    int streamStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** In kbps. */
    int bitrate;
    String songTitle = "";

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
