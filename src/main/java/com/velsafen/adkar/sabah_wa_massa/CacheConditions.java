package com.velsafen.adkar.sabah_wa_massa;

import java.io.File;

/**
 * Whether cached files can be read now, and whether downloads can run.
 */
final class CacheConditions {
	private CacheConditions() {
	}

	static boolean canReadCache() {
		return new File(AudioCacheMap.EMPTY.getDirectory()).canRead();
	}

	static boolean canDownload() {
		return NetworkState.isOnline();
	}
}
