/*
 * Receives the track info lookup result for one AudioItem. It removes dialog 3 and hides the
 * progress bar, fills Audio509485's track-info fields from the item's title and description and
 * the received artist, album and year, then refreshes the display and shows dialog 2.
 */
package com.velsafen.adkar.sabah_wa_massa;

final class AudioInfoCallback implements TrackInfoListener {
	private final AudioItem item;
	private final Audio509485 audio509485;
	
	AudioInfoCallback(Audio509485 audio, AudioItem item) {
		audio509485 = audio;
		this.item = item;
	}
		
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		audio509485.removeDialog(3);
		audio509485.hideProgressBar();
		
		audio509485.trackInfoTitle = item.title;
		// A null result blanks artist, album and year so that earlier values do not linger. The
		// shoutcast field is always cleared.
		if (info != null) {
			audio509485.trackInfoArtist = info.artist;
			audio509485.trackInfoAlbum = info.album;
			audio509485.trackInfoYear = info.year;
		} else {
			audio509485.trackInfoArtist = "";
			audio509485.trackInfoAlbum = "";
			audio509485.trackInfoYear = "";
		}
		audio509485.trackInfoShoutcast = "";
		audio509485.trackInfoDescription = item.description;
		
		audio509485.updateTrackInfo();
		audio509485.showingTrackInfo = true;
		audio509485.showTrackInfoOnUiThread();
		audio509485.showDialog(2);
	}
}
