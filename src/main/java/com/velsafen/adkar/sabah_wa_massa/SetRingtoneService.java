/*
 * Runs each request on the IntentService worker thread. It reads the track, asset folder and sound
 * type from the intent extras, copies the audio into the public directory for that type, registers
 * the copy with MediaStore and makes it the system default for the type. A single local broadcast
 * reports the outcome.
 */
package com.velsafen.adkar.sabah_wa_massa;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone (RINGTONE_TYPE 1), notification sound (2) or alarm sound (4):
 * copies it to the matching public folder, enters the copy in the MediaStore as that kind of sound
 * and sets it as the default, then broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.velsafen.adkar.sabah_wa_massa.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Without a type extra the track becomes the phone ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result = new Intent(PREFIX + "RINGTONE_SET");
		try {
			// Alarm and notification each get their own folder; any other type value, ringtone
			// included, goes to the Ringtones folder.
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			// The copy takes the last segment of the track's URI as its name, so a URL ending in
			// /call.mp3 is saved as call.mp3 in that folder.
			File target = new File(Environment.getExternalStoragePublicDirectory(directory), Uri.parse(item.uri).getLastPathSegment());
			target.getParentFile().mkdirs();
			// Bundled tracks are read from the app's assets under the folder when one is given, so
			// folder "audio" and uri "a.mp3" open "audio/a.mp3". Other tracks are downloaded from
			// their URL.
			InputStream in = item.isAsset()
					? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
					: new URL(item.uri).openStream();
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// Only the flag matching the type is true, and IS_MUSIC is false, so the copy is
			// listed as a sound rather than as music.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException e) {
			e.printStackTrace();
			// A failure while opening, copying or closing replaces the success intent, so only
			// ERROR is sent.
			result = new Intent(PREFIX + "ERROR").putExtra("com.velsafen.adkar.sabah_wa_massa.extra.ERROR_MESSAGE", e.getMessage());
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
