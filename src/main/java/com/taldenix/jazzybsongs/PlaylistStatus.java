package com.taldenix.jazzybsongs;

/** What the playlist manager last did with the playlist, kept in its preferences. */
public enum PlaylistStatus {
    /**
     * Each of loading, expanding and saving has an in-progress value and its outcomes.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
