/*
 * Names each outcome of loading, expanding or saving a playlist, with UNKNOWN before any has run.
 */
package com.lorsatra.piano.rohani;

/**
 * The state of Audio278356_PlaylistManager's last load, expansion or save.
 */
public enum PlaylistStatus {
  UNKNOWN,
  LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
  EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
  SAVING, SAVED, ERROR_SAVING
}
