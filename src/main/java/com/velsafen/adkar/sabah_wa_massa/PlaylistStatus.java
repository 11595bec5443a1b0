package com.velsafen.adkar.sabah_wa_massa;

/**
 * The last step a playlist manager took, persisted in its shared preferences.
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
