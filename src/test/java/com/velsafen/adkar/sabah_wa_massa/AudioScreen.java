package com.velsafen.adkar.sabah_wa_massa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts an audio screen as the app does, with the player and cache services it binds, and works
 * its list.
 */
final class AudioScreen<T extends Activity> {
	static final String BROADCAST = "com.velsafen.adkar.sabah_wa_massa.broadcast.";
	final Context context = RuntimeEnvironment.getApplication();
	final Services services;
	final Broadcasts broadcasts = new Broadcasts(BROADCAST + "STATE_CHANGED", BROADCAST + "POSITION_CHANGED");
	final ActivityController<T> controller;
	final T activity;

	/**
	 * Each track lasts three seconds and takes 100 ms to prepare.
	 */
	AudioScreen(Class<T> screen) {
		this(screen, new Services());
	}

	AudioScreen(Class<T> screen, Services services) {
		this.services = services;
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
		broadcasts.services = services;
		services.bind(new Intent(context, AudioCacheService.class));
		services.bind(new Intent("com.velsafen.adkar.sabah_wa_massa.audio.action.START", null, context, AudioService.class));
		controller = Robolectric.buildActivity(screen).setup();
		activity = controller.get();
		settle(0);
	}

	AudioService player() {
		return services.get(AudioService.class);
	}

	/**
	 * Delivers the started services' intents and runs the main looper, the clock moved on by the
	 * given time.
	 */
	void settle(long millis) {
		services.runStarted();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		services.runStarted();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	String awaitState() {
		return broadcasts.await(BROADCAST + "STATE_CHANGED").getStringExtra("com.velsafen.adkar.sabah_wa_massa.extra.STATE");
	}

	RecyclerView list() {
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	/**
	 * Long-presses a row and picks the menu entry of the group.
	 */
	void longPress(int position, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		list().getChildAt(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group) {
				activity.onContextItemSelected(item);
				return;
			}
		}
		throw new AssertionError("No menu entry of group " + group);
	}

	/**
	 * Waits for the track info dialog to show.
	 */
	Dialog awaitInfoDialog() {
		for (int i = 0; i < 500; i++) {
			settle(0);
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog instanceof AlertDialog && dialog.isShowing()) {
				return dialog;
			}
			Broadcasts.waitFor(10);
		}
		throw new AssertionError("No track info dialog");
	}

	/**
	 * The screen's playlist manager hands it this playlist, as after a load.
	 */
	void install(String prefix, Playlist playlist) {
		if (prefix.contains("Audio509485")) {
			Audio509485_PlaylistManager.setPlaylist(playlist);
		} else {
			Audio509500_PlaylistManager.setPlaylist(playlist);
		}
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(prefix + "broadcast.PLAYLIST_LOADED")
				.addCategory(Intent.CATEGORY_DEFAULT));
		settle(50);
	}

	static Playlist playlist(String id, AudioItem... items) {
		List<AudioItem> list = new ArrayList<AudioItem>();
		for (AudioItem item : items) {
			list.add(item);
		}
		return new Playlist(id, null, list);
	}
}
