package com.velsafen.adkar.sabah_wa_massa;

/**
 * Passes loaded stream info for one item to Audio509500.
 */
final class AudioLoadCallbackAlt implements StreamInfoLoader.LoadListener {
	private final AudioItem item;
	private final Audio509500 audio509500;

	AudioLoadCallbackAlt(Audio509500 audio, AudioItem item) {
		audio509500 = audio;
		this.item = item;
	}
		
	@Override
	public final void onLoaded(final StreamInfo info) {
		audio509500.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String html, final int errMsgRes) {
		// Only codes -3 and -1 store html in lastBadHtml. All other codes are ignored.
		switch (errMsgRes) {
		case(-3): //Fall through to case(-1). 
		case(-1): audio509500.lastBadHtml = html;
			break;
		default:  ;
		} 
	}
}
