/*
 * Receives the track info lookup result for one AudioItem. It removes dialog 3 and hides the
 * progress bar, fills Audio509500's track-info fields from the item's title and description and
 * the received artist, album and year, then refreshes the display and shows dialog 2.
 */
package com.velsafen.adkar.sabah_wa_massa;

final class AudioInfoCallbackAlt implements TrackInfoListener {
	private final AudioItem item;
	private final Audio509500 audio509500;
	
	AudioInfoCallbackAlt(Audio509500 audio, AudioItem item) {
		audio509500 = audio;
		this.item = item;
	}
		
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		audio509500.removeDialog(3);
		audio509500.hideProgressBar();
		
		audio509500.trackInfoTitle = item.title;
		// A null result blanks artist, album and year so that earlier values do not linger. The
		// shoutcast field is always cleared.
		if (info != null) {
			audio509500.trackInfoArtist = info.artist;
			audio509500.trackInfoAlbum = info.album;
			audio509500.trackInfoYear = info.year;
		} else {
			audio509500.trackInfoArtist = "";
			audio509500.trackInfoAlbum = "";
			audio509500.trackInfoYear = "";
		}
		audio509500.trackInfoShoutcast = "";
		audio509500.trackInfoDescription = item.description;
		
		audio509500.updateTrackInfo();
		audio509500.showingTrackInfo = true;
		audio509500.showTrackInfoOnUiThread();
		audio509500.showDialog(2);
	}
}
