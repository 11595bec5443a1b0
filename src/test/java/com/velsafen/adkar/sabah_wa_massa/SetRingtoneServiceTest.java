/*
 * Drives SetRingtoneService directly through Services.deliver, then waits on Broadcasts for its
 * RINGTONE_SET or ERROR action. The extras and the actions are all named under the service's
 * class-name prefix. The After hook destroys every service instance created, so a test leaves none
 * running.
 */
package com.velsafen.adkar.sabah_wa_massa;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Each extra key and broadcast action is this prefix followed by a short name.
	 */
	private static final String PREFIX = "com.velsafen.adkar.sabah_wa_massa.SetRingtoneService.";

	private final Context context = RuntimeEnvironment.getApplication();
	private final Broadcasts broadcasts = new Broadcasts(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
	private final Services services = new Services();

	@After
	public void tearDown() {
		services.destroyAll();
	}

	/**
	 * Starts the service with the item, the shipped audio playlist's asset folder and a
	 * RingtoneManager type. Each call gets a new, higher start id from Services.
	 */
	private void set(AudioItem item, int type) {
		services.deliver(new Intent(context, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
				.putExtra(PREFIX + "AUDIO_FOLDER", "Audio509485/playlist_432957_437239_509485").putExtra(PREFIX + "RINGTONE_TYPE", type));
	}

	@Test
	public void eachTypeBecomesTheDefaultOfItsKind() {
		// The first three shipped tracks go to ringtone, notification and alarm in turn. Each
		// default must then be a URI under MediaStore's external audio content.
		Playlist playlist = AudioServiceTest.shippedPlaylist();
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int i = 0; i < types.length; i++) {
			set(playlist.get(i), types[i]);
			broadcasts.await(PREFIX + "RINGTONE_SET");
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
			assertNotNull(uri);
			assertTrue(uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
		}
		// Ringtone and alarm were set from different tracks, so their default URIs must differ.
		assertTrue(!RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)
				.equals(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM)));
	}

	@Test
	public void anUnreadableItemIsAnError() {
		set(new AudioItem("Missing", "", "missing.wav", "", "", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_RINGTONE);
		// A missing asset must produce the ERROR broadcast, carrying a non-null message extra.
		assertNotNull(broadcasts.await(PREFIX + "ERROR").getStringExtra("com.velsafen.adkar.sabah_wa_massa.extra.ERROR_MESSAGE"));
	}
}
