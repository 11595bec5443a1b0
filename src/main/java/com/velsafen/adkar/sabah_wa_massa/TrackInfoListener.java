package com.velsafen.adkar.sabah_wa_massa;

/**
 * Told on the main thread what a tag reader found: null when the track could not be read.
 */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
