/*
 * The names are stored and broadcast, so renaming a constant leaves earlier saved values
 * unreadable by valueOf.
 */
package com.TalriVan.QasidahAlManarLengkap;

/**
 * A PlaylistManager's state. The names are stored in preferences and sent in broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
