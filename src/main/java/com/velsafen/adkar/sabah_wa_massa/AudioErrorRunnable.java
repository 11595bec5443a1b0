/*
 * A Runnable that removes dialog 3 from the given Audio509485 and shows a long toast saying track
 * info could not be obtained.
 */
package com.velsafen.adkar.sabah_wa_massa;

import android.widget.Toast;

final class AudioErrorRunnable implements Runnable {
	private final Audio509485 audio509485;
	
	AudioErrorRunnable(Audio509485 audio) {
		audio509485 = audio;
	}
	
	@Override
	public final void run() {
		audio509485.removeDialog(3);
		Toast.makeText(audio509485, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
