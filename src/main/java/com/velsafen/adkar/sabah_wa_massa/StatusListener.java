package com.velsafen.adkar.sabah_wa_massa;

/**
 * Told when an entry of an audio cache map changes.
 */
interface StatusListener {
	void onStatusChanged(String key, CacheItem.CacheState state);
}
