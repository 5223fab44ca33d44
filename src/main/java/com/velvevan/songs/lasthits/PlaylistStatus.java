package com.velvevan.songs.lasthits;

/**
 * What Audio573403_PlaylistManager last did with the saved playlist. Stored by name, so renaming a
 * constant breaks the saved status.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
