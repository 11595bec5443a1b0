package com.velsafen.adkar.sabah_wa_massa;

/**
 * One entry of the audio cache: the state of a remote track, whether its file is downloaded, the
 * file's path and the saved play position.
 */
final class CacheItem {
	enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	private static final CacheItem EMPTY = new CacheItem();

	CacheState state = CacheState.NONE;
	boolean cached;
	String path = "";
	int progress;

	static CacheItem empty() {
		return EMPTY;
	}
}
