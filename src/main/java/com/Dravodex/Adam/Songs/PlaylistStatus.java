/*
 * Names the in-progress and outcome values of loading, expanding and saving a playlist, plus
 * UNKNOWN.
 */
package com.Dravodex.Adam.Songs;

/**
 * The status of the playlist manager's current operation, stored by name in shared preferences.
 */
enum PlaylistStatus {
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
