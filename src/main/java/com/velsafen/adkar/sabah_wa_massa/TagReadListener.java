package com.velsafen.adkar.sabah_wa_massa;

/**
 * Takes a tag reader's result tag by tag; each is null when the track could not be read.
 */
interface TagReadListener extends TrackInfoListener {
	void onTagsRead(String title, String artist, String album, String year);

	@Override
	default void onTrackInfo(TrackInfo info) {
		if (info != null) {
			onTagsRead(info.title, info.artist, info.album, info.year);
		} else {
			onTagsRead(null, null, null, null);
		}
	}
}
