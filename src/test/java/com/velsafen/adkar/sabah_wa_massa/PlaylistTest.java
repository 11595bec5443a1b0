/*
 * Checks Playlist's navigation and shuffle rules on lists built by playlist(size). Each test
 * builds its own lists, so they share no state. The assertions fix what next() returns for each
 * repeat mode and trigger, and that shuffle() keeps the current item and the size.
 */
package com.velsafen.adkar.sabah_wa_massa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Builds asset items named Track 0 up to Track size-1, with files track0.wav onward. Two calls
	 * with the same size give items with equal fields but separate AudioItem objects, which the
	 * shuffle test depends on.
	 */
	static Playlist playlist(int size) {
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < size; i++) {
			items.add(new AudioItem("Track " + i, "", "track" + i + ".wav", "", "", "", AudioItem.Type.ASSET));
		}
		return new Playlist("test", "Test", items);
	}

	@Test
	public void repeatModesDecideWhatComesAtTheEndsOfTheList() {
		Playlist playlist = playlist(3);
		playlist.setCurrentIndex(2);
		// In the default repeat mode, completing the last of three tracks gives -1 and leaves the
		// index at 2. previous() at index 0 stays at 0.
		assertEquals(-1, playlist.next(Playlist.Trigger.COMPLETION));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.setCurrentIndex(0);
		assertEquals(0, playlist.previous());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK repeats the current track only when the trigger is COMPLETION. A MANUAL next
		// still moves from 0 to 1.
		assertEquals(0, playlist.next(Playlist.Trigger.COMPLETION));
		assertEquals(1, playlist.next(Playlist.Trigger.MANUAL));

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(2);
		// ALL_TRACKS wraps both ways: completion at 2 goes to 0, and previous() from 0 goes back
		// to 2.
		assertEquals(0, playlist.next(Playlist.Trigger.COMPLETION));
		assertEquals(2, playlist.previous());
	}

	@Test
	public void shuffleKeepsTheCurrentTrackCurrent() {
		Playlist playlist = playlist(20);
		Playlist original = playlist(20);
		playlist.setCurrentIndex(7);
		AudioItem current = playlist.getCurrent();
		playlist.shuffle();
		assertSame(current, playlist.getCurrent());
		assertEquals(20, playlist.size());
		// With 20 tracks, a shuffle that keeps the order is very unlikely, so the test asserts
		// that hasSameOrder is false. isSameAs holds between the two lists of distinct but equal
		// items, while contentEquals does not.
		assertTrue(!playlist.hasSameOrder(original) && playlist.isSameAs(original) && !playlist.contentEquals(original));
	}
}
