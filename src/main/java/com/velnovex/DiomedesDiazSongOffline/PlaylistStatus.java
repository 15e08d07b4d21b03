package com.velnovex.DiomedesDiazSongOffline;

/**
 * What the playlist manager last did with a playlist. It is persisted by name in shared
 * preferences.
 */
enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant loses the status already saved under it.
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
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
