package com.velsafen.adkar.sabah_wa_massa;

/**
 * Loads a stream server's status; StreamInfoTask is the loader.
 */
interface StreamInfoLoader {
	/**
	 * Told on the main thread what the loader found. onError gets the stream's URL and -1 when the
	 * server could not be reached, or -3 when its page was not a status line.
	 */
	interface LoadListener {
		void onLoaded(StreamInfo info);

		void onError(String url, int errMsgRes);
	}
}
