package com.velsafen.adkar.sabah_wa_massa;

/**
 * Passes loaded stream info for one item to Audio509485.
 */
final class AudioLoadCallback implements StreamInfoLoader.LoadListener {
	private final AudioItem item;
	private final Audio509485 audio509485;

	AudioLoadCallback(Audio509485 audio, AudioItem item) {
		audio509485 = audio;
		this.item = item;
	}
		
	@Override
	public final void onLoaded(final StreamInfo info) {
		audio509485.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String html, final int errMsgRes) {
		// Only codes -3 and -1 store html in lastHtml. All other codes are ignored.
		switch (errMsgRes) {
		case(-3): //Fall through to case(-1). 
		case(-1): audio509485.lastHtml = html;
			break;
		default:  ;
		} 
	}
}
