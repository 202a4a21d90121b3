/*
 * States grouped by operation: load, expand and save each have in-progress, done and error states,
 * and load and expand also have a cancelled state. Because the names are stored, renaming a
 * constant leaves stored names that valueOf no longer matches.
 */
package com.mivorio.dev759478.app844942;

/**
 * The state of a playlist manager's last load, expansion or save; the managers keep its name in
 * their shared preferences and send it in their broadcasts.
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
