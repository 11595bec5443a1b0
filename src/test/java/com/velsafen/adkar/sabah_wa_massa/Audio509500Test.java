/*
 * Tests Audio509500, opened from HomeActivity, through its playlist loading, playback controls,
 * track info and live-stream status. The first opening expands the track arrays and writes
 * Audio509500_playlist.json. A later opening, with the static playlist cleared, must report FRESH
 * status and show the same first title. This screen hides its shuffle, repeat, seek bar and time
 * views, yet its controls still drive the shared player. Pause also acts on another screen's
 * playlist without replacing it. Track info is checked for tagged, untagged and unreadable assets,
 * and for a failing stream server that is asked only once.
 */
package com.velsafen.adkar.sabah_wa_massa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class Audio509500Test {
	/**
	 * Key prefix handed to screen.install to replace the manager's playlist.
	 */
	private static final String MANAGER = "com.velsafen.adkar.sabah_wa_massa.Audio509500.PlaylistManager.";
	/**
	 * Asset folder of the shipped tracks, used to find each file's start offset.
	 */
	private static final String FOLDER = "Audio509500/playlist_432957_437239_509500/";
	private AudioScreen<Audio509500> screen;
	private Audio509500 activity;

	@Before
	public void setUp() {
		Audio509500_PlaylistManager.setPlaylist(null);
		screen = new AudioScreen<Audio509500>(Audio509500.class);
		activity = screen.activity;
	}

	@After
	public void tearDown() {
		screen.services.destroyAll();
	}

	private String title(int track) {
		return activity.getResources().getStringArray(R.array.Audio509500_track_titles)[track];
	}

	private String rowTitle(Audio509500 screenActivity, int row) {
		return ((TextView) ((android.support.v7.widget.RecyclerView) screenActivity.findViewById(R.id.recycler))
				.getChildAt(row).findViewById(R.id.title_text)).getText().toString();
	}

	/**
	 * Waits until the list shows at least three rows, polling up to 500 rounds. On timeout it
	 * returns silently, leaving the next assertion to fail.
	 */
	private void awaitRows(Audio509500 screenActivity) {
		android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) screenActivity.findViewById(R.id.recycler);
		for (int i = 0; i < 500 && list.getChildCount() < 3; i++) {
			Broadcasts.waitFor(10);
			screen.settle(0);
		}
	}

	private String info(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private void closeInfo(Dialog dialog) {
		((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
		screen.settle(0);
	}

	@Test
	public void theLauncherOpensItWithItsPlaylistExpandedThenLoaded() {
		// Item 1 of the home list must launch Audio509500. The screen under test was already built
		// in setUp, not from this intent.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) ((android.view.ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		list.performItemClick(null, 1, 1);
		Intent opened = shadowOf(home).getNextStartedActivity();
		assertEquals(Audio509500.class.getName(), opened.getComponent().getClassName());

		// The first time nothing is saved, so the manager expands the track arrays and saves them.
		awaitRows(activity);
		assertEquals(title(2), rowTitle(activity, 2));
		// The playlist file is written asynchronously, so the test polls for it before rebuilding
		// the screen.
		for (int i = 0; i < 500 && !activity.getFileStreamPath("Audio509500_playlist.json").exists(); i++) {
			Broadcasts.waitFor(10);
			screen.settle(0);
		}
		Audio509500_PlaylistManager.setPlaylist(null);
		// Rebuilt from the launcher's intent after the static playlist is cleared, so its rows
		// cannot come from memory.
		Audio509500 again = Robolectric.buildActivity(Audio509500.class, opened).setup().get();
		awaitRows(again);
		assertEquals(PlaylistStatus.FRESH, Audio509500_PlaylistManager.getStatus(again));
		assertEquals(title(0), rowTitle(again, 0));
	}

	@Test
	public void aTapPlaysTheTrackAndTheControlsActOnIt() {
		awaitRows(activity);
		// None of these views are shown on this screen.
		for (int id : new int[] {R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar, R.id.time_current, R.id.time_total}) {
			assertEquals(View.GONE, activity.findViewById(id).getVisibility());
		}
		((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).performClick();
		assertEquals("Preparing", screen.awaitState());
		screen.settle(100);
		assertEquals("Playing", screen.awaitState());
		assertEquals(title(1), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		activity.findViewById(R.id.pause).performClick();
		assertEquals("Paused", screen.awaitState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(title(1), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		activity.findViewById(R.id.next).performClick();
		assertEquals("Preparing", screen.awaitState());
		assertEquals(title(2), screen.player().getCurrentItem().title);
		activity.findViewById(R.id.prev).performClick();
		// The state is only waited for; the assertion that matters is that the current item is
		// back to track 1.
		screen.awaitState();
		assertEquals(title(1), screen.player().getCurrentItem().title);
		activity.findViewById(R.id.stop).performClick();
		assertEquals("Stopped", screen.awaitState());

		// Another screen's playlist plays: Pause here pauses it and leaves it in place.
		Playlist other = AudioServiceTest.shippedPlaylist();
		screen.player().setPlaylist(other);
		screen.player().play(0);
		screen.settle(100);
		activity.findViewById(R.id.pause).performClick();
		screen.settle(0);
		assertTrue(screen.player().isPaused());
		assertSame(other, screen.player().getPlaylist());
	}

	@Test
	public void trackInfoRunsThroughItsCallbacks() throws IOException {
		awaitRows(activity);
		// Sources tagged with start offsets tell the tracks apart: the first file gets an album
		// tag and the third throws when read.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		long first = activity.getAssets().openFd(FOLDER + "evening1.wav").getStartOffset();
		long third = activity.getAssets().openFd(FOLDER + "evening3.wav").getStartOffset();
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + first), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Collection");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset@" + third), new IllegalArgumentException("unreadable"));

		screen.longPress(0, 6);
		Dialog dialog = screen.awaitInfoDialog();
		assertEquals(title(0), info(dialog, R.id.title_text));
		assertEquals("Collection", info(dialog, R.id.album_text));
		// Only the album is tagged, so the artist heading is hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
		closeInfo(dialog);

		// Track 1 has no tags, so the album heading is hidden while the description stays visible.
		screen.longPress(1, 6);
		dialog = screen.awaitInfoDialog();
		assertEquals(title(1), info(dialog, R.id.title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.description_text).getVisibility());
		closeInfo(dialog);

		// The unreadable file ends in a toast rather than a dialog. The toast appears after a
		// background read, so the test polls for it.
		screen.longPress(2, 6);
		for (int i = 0; i < 500 && !activity.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()); i++) {
			Broadcasts.waitFor(10);
			screen.settle(0);
		}
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLiveStreamShowsItsServerStatusAndAFailingServerIsAskedOnce() throws IOException {
		awaitRows(activity);
		TestServer server = new TestServer().serve("/7.html", "text/html", "3,1,9,50,2,64,Evening Show".getBytes(), false);
		TestServer failing = new TestServer().serve("/7.html", "text/html", "<html>no status</html>".getBytes(), false);
		// The playlist is keyed by the screen's class name, and both items are live streams on
		// separate servers.
		screen.install(MANAGER, AudioScreen.playlist(Audio509500.class.getName(),
				new AudioItem("Radio", "Live", server.url("/live"), "", "", "", AudioItem.Type.LIVE_STREAM),
				new AudioItem("Gone", "Nowhere", failing.url("/live"), "", "", "", AudioItem.Type.LIVE_STREAM)));
		screen.longPress(0, 6);
		Dialog dialog = screen.awaitInfoDialog();
		assertTrue(info(dialog, R.id.title_text).endsWith("Evening Show"));
		// The 64 from the server's status line must appear as the bitrate in the status text.
		assertTrue(info(dialog, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_bitrate, 64)));
		closeInfo(dialog);

		// Asked twice; both times the dialog falls back to the item's title and hides the status
		// heading.
		for (int ask = 0; ask < 2; ask++) {
			screen.longPress(1, 6);
			dialog = screen.awaitInfoDialog();
			assertEquals("Gone", info(dialog, R.id.title_text));
			assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
			closeInfo(dialog);
		}
		// The failing URL is recorded in lastBadHtml, and its server has seen only one request
		// across both attempts.
		assertEquals(failing.url("/live"), activity.lastBadHtml);
		assertEquals(1, failing.requests.get());
		server.stop();
		failing.stop();
	}
}
