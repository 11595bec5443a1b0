/*
 * Shows track info for an AudioItem on Audio509485 without any lookup result. It removes dialog 3,
 * hides the progress bar, fills the title and description from the item, blanks every other
 * track-info field, and then refreshes and shows dialog 2.
 */
package com.velsafen.adkar.sabah_wa_massa;

final class AudioItemInfoRunnable implements Runnable {
	private final AudioItem item;
	private final Audio509485 audio509485;
	
	AudioItemInfoRunnable(Audio509485 audio, AudioItem item) {
		audio509485 = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio509485.removeDialog(3);
		audio509485.hideProgressBar();
		audio509485.showTrackInfoOnUiThread();
		audio509485.trackInfoTitle = item.title;
		audio509485.trackInfoArtist = "";
		audio509485.trackInfoAlbum = "";
		audio509485.trackInfoYear = "";
		audio509485.trackInfoShoutcast = "";
		audio509485.trackInfoDescription = item.description;
		
		audio509485.updateTrackInfo();
		audio509485.showingTrackInfo = true;
		audio509485.showDialog(2);
	}
}
