package com.velsafen.adkar.sabah_wa_massa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download in the map of another cache file than the current
 * one (AUDIO_CACHE_FILENAME, KEY, PATH) and saves that file, then broadcasts SAVED, CANCELLED or
 * ERROR with the request's extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String BROADCAST = "com.velsafen.adkar.sabah_wa_massa.AudioCacheUpdater.broadcast.";
	private static final String EXTRA = "com.velsafen.adkar.sabah_wa_massa.extra.";
	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String result = "ERROR";
		try {
			// A registered map is updated in place; otherwise the file's map is read, or begun.
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				try {
					map = AudioCacheMap.read(this, filename);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
			map.setDownloaded(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			map.write(this, filename);
			result = cancelled ? "CANCELLED" : "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent(BROADCAST + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
