package com.velsafen.adkar.sabah_wa_massa;

import android.content.Context;

/**
 * The player settings kept in the app's shared preferences.
 */
final class PodcastPreferences {
	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(context.getSharedPreferences("com.velsafen.adkar.sabah_wa_massa.PodcastPreferences",
				Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
