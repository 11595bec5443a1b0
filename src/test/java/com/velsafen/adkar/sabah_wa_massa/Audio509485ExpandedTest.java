/*
 * Checks that a track list holding a remote .m3u playlist is expanded into that playlist's
 * entries, and that the expansion is reused when the screen opens again. A local TestServer serves
 * a two-line playlist, and the static files array carries its URL into the overridden resources of
 * both the screen and the manager. The first opening must list three items. The second opening
 * must list the playlist's second URL as the third item, while the server has still seen only one
 * request.
 */
package com.velsafen.adkar.sabah_wa_massa;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/**
 * Audio509485 whose track list names a remote .m3u playlist, so that the list is expanded; only
 * the track files and types arrays are swapped, for the screen and its playlist manager.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio509485ExpandedTest {
	/**
	 * Static because the anonymous Resources subclass reads it on behalf of screens built later.
	 * The test assigns it before any screen is created.
	 */
	private static String[] files;
	private TestServer server;
	private AudioScreen<Screen> screen;

	public static class Screen extends Audio509485 {
		@Override
		public Resources getResources() {
			return withTracks(super.getResources());
		}
	}

	public static class Manager extends Audio509485_PlaylistManager {
		@Override
		public Resources getResources() {
			return withTracks(super.getResources());
		}
	}

	@SuppressWarnings("deprecation")
	static Resources withTracks(final Resources real) {
		// Copies the real assets, display metrics and configuration and overrides only
		// getStringArray, so every other array id falls through to the real resources.
		return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
			@Override
			public String[] getStringArray(int id) {
				if (id == R.array.Audio509485_track_files) {
					return files;
				}
				// Types pair with files by index: the first file is an asset and the second is the
				// remote playlist.
				return id == R.array.Audio509485_track_types ? new String[] {"ASSET", "REMOTE_FILE"} : real.getStringArray(id);
			}
		};
	}

	@Before
	public void setUp() throws IOException {
		// Clears the manager's static playlist so a list built by an earlier test is not reused.
		Audio509485_PlaylistManager.setPlaylist(null);
		server = new TestServer();
	}

	@After
	public void tearDown() {
		screen.services.destroyAll();
		server.stop();
	}

	@Test
	public void aSecondOpeningListsTheExpandedPlaylistAgain() {
		server.serve("/list.m3u", "audio/x-mpegurl", "http://127.0.0.1:1/a\nhttp://127.0.0.1:1/b\n".getBytes(), false);
		files = new String[] {"morning1.wav", server.url("/list.m3u")};
		Services services = new Services();
		// Puts Manager in place of the stock manager, so the playlist manager service reads the
		// same overridden arrays as the screen.
		services.replace(Audio509485_PlaylistManager.class, Manager.class);
		screen = new AudioScreen<Screen>(Screen.class, services);
		// One asset plus the playlist's two entries gives three items.
		assertEquals(3, awaitList(screen.activity).getItemCount());

		screen.controller.pause().stop().destroy();
		// Rebuilt after the first screen is destroyed. The request count asserted below must still
		// be one, so this list cannot come from a second fetch.
		PlaylistAdapter list = awaitList(Robolectric.buildActivity(Screen.class).setup().get());
		assertEquals("http://127.0.0.1:1/b", ((AudioItem) list.getItem(2)).uri);
		assertEquals(1, server.requests.get());
	}

	private PlaylistAdapter awaitList(Screen activity) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// The adapter is set asynchronously, so this polls up to 500 rounds, settling the screen
		// each time. If no adapter ever appears, it returns null.
		for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
			Broadcasts.waitFor(10);
			screen.settle(0);
		}
		return (PlaylistAdapter) list.getAdapter();
	}
}
