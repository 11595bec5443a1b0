/*
 * Tests AudioCacheService, bound through Services: downloads from a local TestServer reported by
 * status broadcasts, cancelling, deleting, and saving, loading, merging and switching of cache map
 * files. Broadcasts collects only the listed actions, and await returns the next one of a given
 * action. setUp clears the static map of every file name the tests use, serves a fast response and
 * one held until release, and binds a fresh service. tearDown destroys the services and stops the
 * server.
 */
package com.velsafen.adkar.sabah_wa_massa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String EXTRA = "com.velsafen.adkar.sabah_wa_massa.extra.";
	private static final String BROADCAST = "com.velsafen.adkar.sabah_wa_massa.AudioCache.broadcast.";
	private static final String LOADER_LOADED = "com.velsafen.adkar.sabah_wa_massa.AudioCacheLoader.broadcast.LOADED";

	private final Context context = RuntimeEnvironment.getApplication();
	private final Services services = new Services();
	/**
	 * Only these actions are collected; setUp then links the collector to the same Services.
	 */
	private final Broadcasts broadcasts = new Broadcasts(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADED",
			BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED", LOADER_LOADED);
	private TestServer server;
	private AudioCacheService cache;

	@Before
	public void setUp() throws IOException {
		// Clears the in-memory map kept for each file name, so entries left by an earlier test
		// cannot be read back.
		for (String name : new String[] {"one.dat", "two.dat", "three.dat", "a.dat", "b.dat"}) {
			AudioCacheService.putCacheMap(name, null);
		}
		// The /slow.mp3 response is held until release, letting a test act while the download is
		// in flight.
		server = new TestServer().serve("/a.mp3", "audio/mpeg", FileDownloaderTest.AUDIO, false)
				.serve("/slow.mp3", "audio/mpeg", FileDownloaderTest.AUDIO, true);
		broadcasts.services = services;
		cache = newCache();
	}

	@After
	public void tearDown() {
		services.destroyAll();
		server.stop();
	}

	private AudioCacheService newCache() {
		services.bind(new Intent(context, AudioCacheService.class));
		return services.get(AudioCacheService.class);
	}

	/**
	 * Takes the next STATUS_CHANGE, checks that it concerns the given key, and returns its status
	 * string.
	 */
	private String awaitStatus(String key) {
		Intent change = broadcasts.await(BROADCAST + "STATUS_CHANGE");
		assertEquals(key, change.getStringExtra(EXTRA + "FILE"));
		return change.getStringExtra(EXTRA + "STATUS");
	}

	private Intent cacheIntent(String action) {
		return new Intent("com.velsafen.adkar.sabah_wa_massa.AudioCache.action." + action, null, context, AudioCacheService.class);
	}

	@Test
	public void downloadCachesTheFileAndPlaysItWhenAsked() throws IOException {
		String uri = server.url("/a.mp3");
		Intent play = new Intent("com.velsafen.adkar.sabah_wa_massa.audio.action.PLAY", null, context, AudioService.class);
		// With AUTOPLAY, the PendingIntent to AudioService's PLAY action must fire after the
		// download. runStarted runs it, and the last delivered intent must be that play.
		Intent download = cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(context, 1, play, 0));
		services.deliver(download);
		// Statuses arrive in order: QUEUED, then DOWNLOADING, then the DOWNLOADED broadcast with
		// the path, then the DOWNLOADED status.
		assertEquals("QUEUED", awaitStatus(uri));
		assertEquals("DOWNLOADING", awaitStatus(uri));
		assertEquals(cache.getCachePath(uri), broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		assertEquals("DOWNLOADED", awaitStatus(uri));
		assertTrue(cache.isCached(uri));
		assertArrayEquals(FileDownloaderTest.AUDIO, FileDownloaderTest.contents(new File(cache.getCachePath(uri))));
		services.runStarted();
		assertEquals(play.getAction(), services.delivered.get(services.delivered.size() - 1).getAction());

		// Sending the same download again answers ALREADY_IN_CACHE with the same path and leaves
		// the foreground.
		services.deliver(download);
		assertEquals(cache.getCachePath(uri), broadcasts.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertTrue(shadowOf(cache).isForegroundStopped());

		// With no active network, queueDownload returns false and leaves the URI untracked.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(cache.queueDownload(server.url("/other.mp3")));
		assertFalse(cache.isTracked(server.url("/other.mp3")));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void cancelStopsADownloadAndDeleteRemovesACachedFile() throws InterruptedException {
		String slow = server.url("/slow.mp3");
		assertTrue(cache.queueDownload(slow));
		assertEquals("QUEUED", awaitStatus(slow));
		// Waiting for the request makes DOWNLOADING the next status and ensures the cancel hits a
		// download in flight.
		server.requested.await();
		assertEquals("DOWNLOADING", awaitStatus(slow));
		cache.cancelDownload(slow);
		assertEquals("CANCELLED", awaitStatus(slow));
		server.release();

		String uri = server.url("/a.mp3");
		cache.queueDownload(uri);
		broadcasts.await(BROADCAST + "DOWNLOADED");
		File file = new File(cache.getCachePath(uri));
		assertTrue(cache.deleteCachedFile(uri));
		assertEquals(file.getPath(), broadcasts.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(file.exists());
		assertFalse(cache.isCached(uri));

		// A delete that ends after the service is gone is still reported.
		cache.queueDownload(uri);
		broadcasts.await(BROADCAST + "DOWNLOADED");
		String path = cache.getCachePath(uri);
		assertTrue(cache.deleteCachedFile(uri));
		// Services are destroyed right after the delete, yet the DELETED broadcast must still
		// arrive.
		services.destroyAll();
		assertEquals(path, broadcasts.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void mapsAreSavedLoadedMergedAndSwitched() throws IOException {
		cache.setCurrentFile("one.dat");
		cache.setStatus("k1", CacheItem.CacheState.READY);
		cache.setProgress2("k1", 1234);
		services.deliver(cacheIntent("SAVE_CACHE"));
		assertEquals("one.dat", broadcasts.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));

		// A new instance loads the saved file.
		services.destroyAll();
		// Clears the static map again, so the new instance must load the entries from the saved
		// file.
		AudioCacheService.putCacheMap("one.dat", null);
		cache = newCache();
		services.deliver(cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "one.dat"));
		broadcasts.await(LOADER_LOADED);
		// Made current after LOADED, so getCacheItem reads the loaded entries with progress and
		// state intact.
		cache.setCurrentFile("one.dat");
		assertEquals(1234, cache.getCacheItem("k1").progress);
		assertEquals(CacheItem.CacheState.READY, cache.getCacheItem("k1").state);

		// Another file's entries are folded in, and that file deleted.
		AudioCacheMap other = new AudioCacheMap(null);
		other.setDownloaded("k2", true);
		other.write(context, "two.dat");
		// Merging reports LOADED for two.dat. Afterwards the map holds both k2 and k1, and two.dat
		// is deleted asynchronously.
		cache.mergeAndDelete("two.dat");
		assertEquals("two.dat", broadcasts.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(cache.isCached("k2") && cache.isTracked("k1"));
		// Polls up to 500 rounds, idling the main looper, until the deleted file is gone.
		for (int i = 0; i < 500 && context.getFileStreamPath("two.dat").exists(); i++) {
			Broadcasts.waitFor(10);
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		assertFalse(context.getFileStreamPath("two.dat").exists());

		// Switching files saves the old map under its name.
		cache.setCurrentFile("three.dat");
		assertEquals("one.dat", broadcasts.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertFalse(cache.isTracked("k1"));
		// The saved one.dat also holds k2, which was merged in before the switch.
		assertTrue(AudioCacheMap.read(context, "one.dat").isCached("k2"));
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws InterruptedException, IOException {
		// The download starts under a.dat and the current file switches to b.dat while the
		// response is held. The finished entry must land in a.dat, not in the current map.
		cache.setCurrentFile("a.dat");
		String slow = server.url("/slow.mp3");
		cache.queueDownload(slow);
		services.runStarted();
		server.requested.await();
		cache.setCurrentFile("b.dat");
		server.release();
		assertEquals(slow, broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		assertFalse(cache.isTracked(slow));
		AudioCacheMap saved = AudioCacheMap.read(context, "a.dat");
		assertTrue(saved.isCached(slow));
		assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(slow));
	}
}
