/*
 * Names the states of a playlist's load, expansion and save: a running state, its outcomes (FRESH,
 * STALE and NOT_FOUND for a load), a failure and, for load and expansion, a cancellation.
 */
package com.ixlerel.dev470543.app690908;

/**
 * The status of a screen's PlaylistManager, stored by name in its preferences so that the screen
 * can ask whether a load, an expansion or a save is under way.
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
