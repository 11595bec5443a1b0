/*
 * Tests both playlist managers, one run per screen name, by sending their own intents. Each
 * manager is an anonymous subclass whose resources can return test arrays for track files and
 * types, so a track can point at the local TestServer. Commands go straight to onStartCommand with
 * a rising start id, results are read from the manager's broadcasts, and the playlist the manager
 * holds is read and replaced through its class's static getPlaylist and setPlaylist.
 */
package com.velsafen.adkar.sabah_wa_massa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Both playlist managers, driven through their own intents.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String EXTRA = "com.velsafen.adkar.sabah_wa_massa.PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		return Arrays.asList(new Object[][] {{"Audio509485"}, {"Audio509500"}});
	}

	private final String screen;
	private final String prefix;
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * While null the real files and types arrays are used; serveStreamList sets both.
	 */
	private String[] files;
	private String[] types;
	private ServiceController<IntentService> controller;
	private IntentService manager;
	private TestServer server;
	private Broadcasts broadcasts;
	/**
	 * Raised before every command so each one reaches onStartCommand with its own id.
	 */
	private int startId;

	public PlaylistManagerTest(String screen) {
		this.screen = screen;
		this.prefix = "com.velsafen.adkar.sabah_wa_massa." + screen + ".PlaylistManager.";
	}

	@Before
	public void setUp() throws Exception {
		// The manager's playlist is held by its class, so whatever an earlier test left there is
		// cleared first.
		setPlaylist(null);
		server = new TestServer();
		broadcasts = new Broadcasts(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
				prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
		manager = newManager();
		// create runs onCreate on this given instance rather than one made by Robolectric.
		controller = ServiceController.of(manager, null).create();
	}

	@After
	public void tearDown() {
		controller.destroy();
		server.stop();
	}

	/**
	 * The manager as the app runs it; only the track files and types arrays may be swapped for
	 * ones naming the test server.
	 */
	private IntentService newManager() {
		if (screen.equals("Audio509485")) {
			return new Audio509485_PlaylistManager() {
				@Override
				public Resources getResources() {
					return testResources(super.getResources());
				}
			};
		}
		return new Audio509500_PlaylistManager() {
			@Override
			public Resources getResources() {
				return testResources(super.getResources());
			}
		};
	}

	@SuppressWarnings("deprecation")
	private Resources testResources(final Resources real) {
		final int filesId = array("files");
		final int typesId = array("types");
		return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
			@Override
			public String[] getStringArray(int id) {
				if (id == filesId && files != null) {
					return files;
				}
				if (id == typesId && types != null) {
					return types;
				}
				return real.getStringArray(id);
			}
		};
	}

	private int array(String kind) {
		// Looks up a resource such as Audio509485_track_files by name; getIdentifier gives 0 when
		// none exists.
		return context.getResources().getIdentifier(screen + "_track_" + kind, "array", context.getPackageName());
	}

	private Playlist getPlaylist() {
		return screen.equals("Audio509485") ? Audio509485_PlaylistManager.getPlaylist() : Audio509500_PlaylistManager.getPlaylist();
	}

	private void setPlaylist(Playlist playlist) {
		if (screen.equals("Audio509485")) {
			Audio509485_PlaylistManager.setPlaylist(playlist);
		} else {
			Audio509500_PlaylistManager.setPlaylist(playlist);
		}
	}

	private PlaylistStatus getStatus() {
		return screen.equals("Audio509485") ? Audio509485_PlaylistManager.getStatus(RuntimeEnvironment.getApplication())
				: Audio509500_PlaylistManager.getStatus(RuntimeEnvironment.getApplication());
	}

	private Intent intent(String action) {
		// The component is the manager's runtime class, the anonymous subclass made by newManager.
		return new Intent(prefix + "action." + action, null, context, manager.getClass());
	}

	private void start(Intent intent) {
		// Calling onStartCommand directly hands the intent to the IntentService, which works it
		// off on its own thread in the order sent.
		manager.onStartCommand(intent, 0, ++startId);
	}

	private Intent expandIntent(String filename, boolean save) {
		Intent intent = intent("EXPAND");
		intent.putExtra(EXTRA + "FILES_RES_ID", array("files"));
		intent.putExtra(EXTRA + "TITLES_RES_ID", array("titles"));
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"));
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
		intent.putExtra(EXTRA + "FILENAME", filename);
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
		return intent;
	}

	private Intent loadIntent(String filename, long maxAge) {
		Intent intent = intent("LOAD");
		intent.putExtra(EXTRA + "FILENAME", filename);
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return intent;
	}

	private Playlist shippedPlaylist() {
		Playlist.Builder builder = new Playlist.Builder(context).fromResources(context, array("files"), array("titles"),
				array("descriptions"), array("types"));
		builder.path = screen + "/folder";
		builder.id = screen;
		// ALL_TRACKS differs from the default so the load test can see the repeat mode survive a
		// save and load.
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		return builder.build();
	}

	private void serveStreamList(boolean held) {
		// A two-entry .pls list: the first stream has a title, the second a length of -1.
		server.serve("/list.pls", "audio/x-scpls", ("[playlist]\nNumberOfEntries=2\nFile1=http://127.0.0.1:1/a\nTitle1=Stream A\n"
				+ "File2=http://127.0.0.1:1/b\nLength2=-1\n").getBytes(), held);
		// Three tracks, the middle one being the stream list, so expansion should turn them into
		// four.
		files = new String[] {"one.wav", server.url("/list.pls"), "three.wav"};
		types = new String[] {"ASSET", "LIVE_STREAM", "ASSET"};
	}

	private static List<String> uris(Playlist playlist) {
		List<String> uris = new ArrayList<String>();
		for (int i = 0; i < playlist.size(); i++) {
			uris.add(playlist.getUri(i));
		}
		return uris;
	}

	@Test
	public void saveWritesTheHeldPlaylistAndLoadBringsItBack() {
		start(intent("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
		// With no playlist held there is nothing to save, and the status is ERROR_SAVING.
		assertEquals("ERROR_SAVING", broadcasts.await(prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));

		Playlist saved = shippedPlaylist();
		// Index 2 is saved with the playlist and must come back after loading.
		saved.setCurrentIndex(2);
		setPlaylist(saved);
		start(intent("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
		assertEquals("saved.json", broadcasts.await(prefix + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

		setPlaylist(null);
		// 60000 ms is a generous limit for a file just written, so the load succeeds.
		start(loadIntent("saved.json", 60000L));
		assertEquals(screen, broadcasts.await(prefix + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist loaded = getPlaylist();
		assertEquals(uris(saved), uris(loaded));
		assertEquals(saved.get(1).title, loaded.get(1).title);
		assertEquals(saved.folder, loaded.folder);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(2, loaded.getCurrentIndex());
		// After destroy the status reads FRESH; a new manager is then made so tearDown's destroy
		// has a live controller.
		controller.destroy();
		assertEquals(PlaylistStatus.FRESH, getStatus());
		controller = ServiceController.of(manager = newManager(), null).create();
	}

	@Test
	public void loadReportsStaleMissingAndUnnamedFiles() {
		setPlaylist(shippedPlaylist());
		start(intent("SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
		broadcasts.await(prefix + "broadcast.PLAYLIST_SAVED");
		setPlaylist(null);
		// The 20 ms wait makes the saved file older than the 5 ms limit of the next load, so it is
		// reported STALE.
		Broadcasts.waitFor(20);

		start(loadIntent("old.json", 5L));
		assertEquals("STALE", broadcasts.await(prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		start(loadIntent("missing.json", 0L));
		assertEquals("NOT_FOUND", broadcasts.await(prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		// An empty file name is an error rather than NOT_FOUND, and none of these loads sets a
		// playlist.
		start(loadIntent("", 0L));
		assertEquals("ERROR_LOADING", broadcasts.await(prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
		assertNull(getPlaylist());
	}

	@Test
	public void expandPutsTheListedStreamsInPlaceOfTheRemotePlaylistAndSaves() {
		start(expandIntent("expanded.json", true));
		// With no playlist held there is nothing to expand.
		assertEquals("ERROR_EXPANDING", broadcasts.await(prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));

		// The player waits for this playlist, as after a PLAY for it.
		ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
		player.get().onStartCommand(new Intent("com.velsafen.adkar.sabah_wa_massa.audio.action.PLAY")
				.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.PLAYLIST_ID", screen)
				.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(context, 0, loadIntent("none.json", 0L), 0)), 0, 1);
		serveStreamList(false);
		setPlaylist(shippedPlaylist());
		start(expandIntent("expanded.json", true));
		assertEquals(screen, broadcasts.await(prefix + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist expanded = getPlaylist();
		assertEquals(uris(expanded), uris(player.get().getPlaylist()));
		player.destroy();
		// The list entry is replaced in place by its two streams, keeping the asset tracks around
		// it.
		assertEquals(Arrays.asList("one.wav", "http://127.0.0.1:1/a", "http://127.0.0.1:1/b", "three.wav"), uris(expanded));
		assertEquals("Stream A", expanded.get(1).title);
		assertEquals(AudioItem.Type.LIVE_STREAM, expanded.get(2).type);
		assertEquals(screen + "/folder", expanded.folder);
		// SAVE_AFTER_EXPANDING was true, so the expanded playlist is also saved under
		// expanded.json.
		assertEquals("expanded.json", broadcasts.await(prefix + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
	}

	@Test
	public void cancelEndsTheRunningExpansionAndTheQueuedLoad() throws InterruptedException {
		serveStreamList(true);
		setPlaylist(shippedPlaylist());
		// The held server keeps the expansion waiting on its request; once the request has
		// arrived, a load is queued behind it and CANCEL is sent before the server lets go.
		start(expandIntent("", false));
		server.requested.await();
		start(loadIntent("any.json", 0L));
		start(intent("CANCEL"));
		server.release();

		// The running expansion is reported cancelled first, then the queued load.
		assertEquals("CANCELLED_EXPANDING", broadcasts.await(prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals("CANCELLED_LOADING", broadcasts.await(prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
	}
}
