package com.velsafen.adkar.sabah_wa_massa;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache map registered under a file name (AudioCacheService.putCacheMap) to that
 * file, then broadcasts SAVED, CANCELLED or ERROR with the file name. It is started as a foreground
 * service.
 */
public class AudioCacheSaver extends IntentService {
	private static final String BROADCAST = "com.velsafen.adkar.sabah_wa_massa.AudioCacheSaver.broadcast.";
	private static final String EXTRA_FILENAME = "com.velsafen.adkar.sabah_wa_massa.extra.FILENAME";
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Services started with startForegroundService show this notice while they write the cache.
	 */
	static void startForeground(Service service) {
		service.startForeground(R.id.audio_cache_save_notification,
				new NotificationCompat.Builder(service, "audio_cache").setContentTitle(service.getString(R.string.app_name))
						.setSmallIcon(android.R.drawable.stat_notify_sync).build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		if (map != null) {
			try {
				map.write(this, filename);
				result = cancelled ? "CANCELLED" : "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(BROADCAST + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
