package com.taldenix.jazzybsongs;

/** Whether podcast episodes are streamed or downloaded first. */
public enum PodcastMode {
    /**
     * Preferences hold the constant's name, so renaming one makes stored values unreadable.
     */
    STREAM, DOWNLOAD
}
