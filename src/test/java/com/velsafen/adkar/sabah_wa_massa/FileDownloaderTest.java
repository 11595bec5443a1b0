/*
 * Runs the file download service against a local TestServer and follows its broadcasts. Each test
 * serves a path, delivers a request intent built by request, and reads the DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR broadcasts one by one through await, which removes each one it
 * returns. What is left in broadcasts.received afterwards shows which broadcasts were never
 * expected. tearDown clears the services before stopping the server.
 */
package com.velsafen.adkar.sabah_wa_massa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	private static final String EXTRA = "com.velsafen.adkar.sabah_wa_massa.extra.";
	private static final String BROADCAST = "com.velsafen.adkar.sabah_wa_massa.FileDownloader.broadcast.";
	/**
	 * 5000 bytes, each set to 7 in the static block, served as the audio body and compared with
	 * the written file and the TOTAL_BYTES extra.
	 */
	static final byte[] AUDIO = new byte[5000];

	private final Context context = RuntimeEnvironment.getApplication();
	private final TestServer server;
	/**
	 * A field, so each test starts with a fresh local broadcast manager registered for these five
	 * actions.
	 */
	private final Broadcasts broadcasts = new Broadcasts(BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS",
			BROADCAST + "DOWNLOADED", BROADCAST + "CANCELLED", BROADCAST + "ERROR");
	private final Services services = new Services();

	static {
		Arrays.fill(AUDIO, (byte) 7);
	}

	public FileDownloaderTest() throws IOException {
		// The server is started here because its constructor can throw IOException, which this
		// constructor declares.
		server = new TestServer();
	}

	@After
	public void tearDown() {
		services.destroyAll();
		server.stop();
	}

	/**
	 * TIMESTAMP 2000 is what the cancel test measures its stale and newer cancels against;
	 * text/html is the one refused type, and the cache file name is only echoed back in the
	 * broadcasts.
	 */
	private Intent request(String path, File to, boolean overwrite) {
		Intent intent = new Intent(context, FileDownloader.class);
		intent.putExtra(EXTRA + "FROM_URI", server.url(path));
		intent.putExtra(EXTRA + "TO_PATH", to.getPath());
		intent.putExtra(EXTRA + "ACCEPT_HEADER", "audio/*");
		intent.putExtra(EXTRA + "OVERWRITE", overwrite);
		intent.putExtra(EXTRA + "TIMESTAMP", 2000L);
		intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<String>(Arrays.asList("text/html")));
		intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "request.dat");
		return intent;
	}

	static byte[] contents(File file) throws IOException {
		return ProvidersTest.read(new FileInputStream(file));
	}

	@Test
	public void downloadWritesTheFileAndReportsEachStepWithTheRequestExtras() throws IOException {
		server.serve("/a.mp3", "audio/mpeg", AUDIO, false);
		File file = new File(context.getFilesDir(), "a.mp3");
		services.deliver(request("/a.mp3", file, true));

		Intent downloading = broadcasts.await(BROADCAST + "DOWNLOADING");
		assertEquals("request.dat", downloading.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		assertEquals(file.getAbsolutePath(), downloading.getStringExtra(EXTRA + "TO_PATH"));
		Intent progress = broadcasts.await(BROADCAST + "PROGRESS");
		assertEquals(5000L, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
		Intent downloaded = broadcasts.await(BROADCAST + "DOWNLOADED");
		assertEquals(server.url("/a.mp3"), downloaded.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals("request.dat", downloaded.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		assertArrayEquals(AUDIO, contents(file));

		// Without OVERWRITE the file there is kept and reported as downloaded.
		File kept = new File(context.getFilesDir(), "kept.mp3");
		FileOutputStream out = new FileOutputStream(kept);
		out.write(1);
		out.close();
		services.deliver(request("/a.mp3", kept, false));
		broadcasts.await(BROADCAST + "DOWNLOADED");
		// The single byte written above is still the whole file, and nothing but DOWNLOADED was
		// sent for it.
		assertEquals(1, kept.length());
		assertTrue(broadcasts.received.isEmpty());

		// A folder as destination takes the source's file name.
		File folder = new File(context.getFilesDir(), "folder");
		folder.mkdir();
		// The request names the folder itself; the reported path is the folder plus the source's
		// name a.mp3.
		services.deliver(request("/a.mp3", folder, true));
		assertEquals(new File(folder, "a.mp3").getAbsolutePath(),
				broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void aRefusedTypeIsAnError() {
		// The content type carries a charset parameter yet still counts as the refused text/html,
		// and no file is left behind.
		server.serve("/page", "text/html; charset=utf-8", "<html></html>".getBytes(), false);
		File file = new File(context.getFilesDir(), "page.mp3");
		services.deliver(request("/page", file, true));
		Intent error = broadcasts.await(BROADCAST + "ERROR");
		assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertFalse(file.exists());
	}

	@Test
	public void cancelStopsTheRunningDownloadButAStaleCancelDoesNot() throws InterruptedException {
		// The held flag keeps the response from finishing until release, and requested.await
		// blocks until the request has reached the server, so the download is running when cancels
		// arrive.
		server.serve("/slow.mp3", "audio/mpeg", AUDIO, true);
		services.deliver(request("/slow.mp3", new File(context.getFilesDir(), "slow.mp3"), true));
		server.requested.await();

		Intent cancel = new Intent("com.velsafen.adkar.sabah_wa_massa.FileDownloader.action.CANCEL", null, context,
				FileDownloader.class).putExtra(EXTRA + "FROM_URI", server.url("/slow.mp3"));
		// 1500 is earlier than the request's TIMESTAMP 2000, so this cancel is ignored and only
		// DOWNLOADING arrives.
		services.deliver(new Intent(cancel).putExtra(EXTRA + "TIMESTAMP", 1500L));
		shadowOf(Looper.getMainLooper()).idle();
		broadcasts.await(BROADCAST + "DOWNLOADING");
		assertTrue(broadcasts.received.isEmpty());

		// 2500 is later than the request's 2000, so this cancel stops the running download.
		services.deliver(new Intent(cancel).putExtra(EXTRA + "TIMESTAMP", 2500L));
		broadcasts.await(BROADCAST + "CANCELLED");
		server.release();
		// Once the held response is let go a second CANCELLED is awaited, and none of the
		// remaining broadcasts may be DOWNLOADED.
		broadcasts.await(BROADCAST + "CANCELLED");
		for (Intent intent : broadcasts.received) {
			assertFalse(intent.getAction().endsWith("DOWNLOADED"));
		}

		// A cancel with no extras cancels whatever runs.
		services.deliver(new Intent(cancel.getAction(), null, context, FileDownloader.class));
		broadcasts.await(BROADCAST + "CANCELLED");
	}
}
