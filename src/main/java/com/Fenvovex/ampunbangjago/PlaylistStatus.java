/*
 * Lists what a playlist manager reports: UNKNOWN, then one in-progress value and its possible
 * outcomes for each of loading, expanding and saving.
 */
package com.Fenvovex.ampunbangjago;

/**
 * What a playlist manager is doing, or what its last LOAD, EXPAND or SAVE came to.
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
