/*
 * Handles load requests one at a time on the IntentService worker thread. Each request reads the
 * named file into an AudioCacheMap and registers it with AudioCacheService, unless the service is
 * being destroyed. It then reports the outcome in a local broadcast whose action suffix names the
 * result and which echoes the file name and merge flag.
 */
package com.velsafen.adkar.sabah_wa_massa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache map from its file and registers it with AudioCacheService.putCacheMap, then
 * broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the file name and the request's
 * MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {
	private static final String BROADCAST = "com.velsafen.adkar.sabah_wa_massa.AudioCacheLoader.broadcast.";
	private static final String EXTRA_FILENAME = "com.velsafen.adkar.sabah_wa_massa.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.velsafen.adkar.sabah_wa_massa.extra.MERGE_AND_DELETE";
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		try {
			AudioCacheMap map = AudioCacheMap.read(this, filename);
			// Set by onDestroy; a map read during shutdown is discarded and not registered.
			if (cancelled) {
				result = "CANCELLED";
			} else {
				AudioCacheService.putCacheMap(filename, map);
				result = "LOADED";
			}
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent(BROADCAST + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		// The flag is echoed only so the receiver can decide what to do with the loaded map.
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
