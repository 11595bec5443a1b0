package com.velsafen.adkar.sabah_wa_massa;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the audio screens' playlists.
 */
public class AudioService extends Service {
	enum PlaybackState { Preparing, Playing, Paused, Stopped }

	/**
	 * Called by a playlist manager's worker thread when it has loaded a playlist.
	 */
	static void onPlaylistLoaded(Playlist playlist) {
	}

	/**
	 * Called by a playlist manager's worker thread when it has expanded a playlist.
	 */
	static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
