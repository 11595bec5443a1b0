/*
 * A Runnable that removes dialog 3 from the given Audio509500 and shows a long toast saying track
 * info could not be obtained.
 */
package com.velsafen.adkar.sabah_wa_massa;

import android.widget.Toast;

final class AudioErrorRunnableAlt implements Runnable {
	private final Audio509500 audio509500;
	
	AudioErrorRunnableAlt(Audio509500 audio) {
		audio509500 = audio;
	}
	
	@Override
	public final void run() {
		audio509500.removeDialog(3);
		Toast.makeText(audio509500, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
