/*
 * Shows track info for an AudioItem on Audio509500 without any lookup result. It removes dialog 3,
 * hides the progress bar, fills the title and description from the item, blanks every other
 * track-info field, and then refreshes and shows dialog 2.
 */
package com.velsafen.adkar.sabah_wa_massa;

final class AudioItemInfoRunnableAlt implements Runnable {
	private final AudioItem item;
	private final Audio509500 audio509500;
	
	AudioItemInfoRunnableAlt(Audio509500 audio, AudioItem item) {
		audio509500 = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio509500.removeDialog(3);
		audio509500.hideProgressBar();
		audio509500.showTrackInfoOnUiThread();
		audio509500.trackInfoTitle = item.title;
		audio509500.trackInfoArtist = "";
		audio509500.trackInfoAlbum = "";
		audio509500.trackInfoYear = "";
		audio509500.trackInfoShoutcast = "";
		audio509500.trackInfoDescription = item.description;
		
		audio509500.updateTrackInfo();
		audio509500.showingTrackInfo = true;
		audio509500.showDialog(2);
	}
}
