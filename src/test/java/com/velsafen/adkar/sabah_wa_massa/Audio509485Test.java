/*
 * Drives the Audio509485 screen end to end: its list and playback controls, shuffle and repeat
 * settings, sharing, ringtone setting, track info dialogs, and the cache state that follows the
 * player. Each test starts from a cleared static playlist, a fresh AudioScreen and a local
 * TestServer, and tearDown destroys the bound services and stops the server. AudioScreen's settle
 * and awaitState pace each step, so asynchronous player changes land before an assertion. Other
 * playlists are put in place through screen.install under the manager's key prefix. Long presses
 * pick a context menu entry by index: 1, 2 and 3 for ringtone kinds, 4 for share and 6 for track
 * info.
 */
package com.velsafen.adkar.sabah_wa_massa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio509485Test {
	/**
	 * Key prefix passed to screen.install, which replaces the playlist the manager holds.
	 */
	private static final String MANAGER = "com.velsafen.adkar.sabah_wa_massa.Audio509485.PlaylistManager.";
	/**
	 * Prefix of the SetRingtoneService intent extras that the ringtone test reads back.
	 */
	private static final String RINGTONE = "com.velsafen.adkar.sabah_wa_massa.SetRingtoneService.";
	private AudioScreen<Audio509485> screen;
	private Audio509485 activity;
	private TestServer server;

	@Before
	public void setUp() throws IOException {
		Audio509485_PlaylistManager.setPlaylist(null);
		// Set before the screen is built, so the screen sees mounted storage from its first start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = new TestServer();
		screen = new AudioScreen<Audio509485>(Audio509485.class);
		activity = screen.activity;
	}

	@After
	public void tearDown() {
		screen.services.destroyAll();
		server.stop();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	/**
	 * Reads titles from the same resource array the screen uses, so no expected text is
	 * hard-coded.
	 */
	private String title(int track) {
		return activity.getResources().getStringArray(R.array.Audio509485_track_titles)[track];
	}

	/**
	 * The indicator must carry a PorterDuffColorFilter, or the cast fails. Comparing colours
	 * before and after a click shows whether the indicator was recoloured.
	 */
	private int filterColor(int id) {
		return ((PorterDuffColorFilter) ((ImageButton) activity.findViewById(id)).getColorFilter()).getColor();
	}

	/**
	 * Drains started-service intents in order and discards those for other classes until one
	 * matches. It returns null when the queue runs out, so a later call sees only intents started
	 * after the match.
	 */
	private Intent nextService(Class<?> service) {
		for (Intent intent; (intent = shadowOf(activity).getNextStartedService()) != null; ) {
			if (intent.getComponent().getClassName().equals(service.getName())) {
				return intent;
			}
		}
		return null;
	}

	@Test
	public void theListPlaysThroughTheServiceAndTheControlsFollowIt() {
		assertEquals(3, screen.list().getAdapter().getItemCount());
		assertEquals(title(2), ((TextView) screen.list().getChildAt(2).findViewById(R.id.title_text)).getText().toString());
		// A fresh launch starts the first track.
		assertEquals("Preparing", screen.awaitState());
		screen.settle(100);
		assertEquals("Playing", screen.awaitState());

		screen.list().getChildAt(1).performClick();
		assertEquals("Preparing", screen.awaitState());
		screen.settle(100);
		assertEquals("Playing", screen.awaitState());
		AudioService player = screen.player();
		assertEquals(title(1), player.getCurrentItem().title);
		assertEquals(title(1), text(R.id.track_title));
		// A 3000 ms track shows its total as 0:03 and sets the seek bar maximum to 3000.
		assertEquals("0:03", text(R.id.time_total));
		assertEquals(3000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());

		click(R.id.pause);
		assertEquals("Paused", screen.awaitState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		// While paused, the current time blinks: it is hidden after 500 ms and shown again after
		// another 500 ms.
		screen.settle(500);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		screen.settle(500);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		click(R.id.play);
		assertEquals("Playing", screen.awaitState());

		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser set, as a drag would. The screen must
		// broadcast POSITION_CHANGED with 2000, the player must seek there, and the time must read
		// 0:02.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		assertEquals(2000, screen.broadcasts.await(AudioScreen.BROADCAST + "POSITION_CHANGED")
				.getIntExtra("com.velsafen.adkar.sabah_wa_massa.extra.SEEK_POSITION", 0));
		assertEquals(2000, player.getPosition());
		assertEquals("0:02", text(R.id.time_current));

		click(R.id.next);
		assertEquals("Preparing", screen.awaitState());
		assertEquals(title(2), text(R.id.track_title));
		// Next moved to index 2, so Prev must return to index 1.
		click(R.id.prev);
		assertEquals("Preparing", screen.awaitState());
		assertEquals(1, player.getPlaylist().getCurrentIndex());
		screen.settle(100);
		// After Stop, the title is emptied and the time resets to 0:00.
		click(R.id.stop);
		screen.settle(0);
		assertTrue(player.isStopped());
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void aTappedTrackPlaysInPlaceOfThePausedOne() throws IOException {
		// Turns each asset descriptor into a source naming its start offset, so the recorded
		// sources show which asset file was played.
		DataSource.setFileDescriptorTransform((fd, offset) -> "at " + offset);
		List<DataSource> played = new ArrayList<DataSource>();
		// Records every source the player is given, in order, and reports each as 3000 ms long.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(3000, 100);
		});
		screen.settle(100);
		screen.list().getChildAt(2).performClick();
		screen.settle(100);
		// Drops broadcasts received so far, so the states awaited next come from the pause onward.
		screen.broadcasts.received.clear();
		click(R.id.pause);
		assertEquals("Paused", screen.awaitState());
		screen.list().getChildAt(0).performClick();
		assertEquals("Preparing", screen.awaitState());
		screen.settle(100);
		assertEquals("Playing", screen.awaitState());
		// The last source played must be track 0's asset, found by its start offset, rather than
		// the paused track 2 resuming.
		long offset = activity.getAssets().openFd("Audio509485/playlist_432957_437239_509485/morning1.wav").getStartOffset();
		assertEquals(DataSource.toDataSource("at " + offset), played.get(played.size() - 1));
	}

	@Test
	public void shuffleAndRepeatSwitchPersistAndRecolour() {
		screen.settle(100);
		// Colour of an indicator that is off; it is the baseline for both shuffle and repeat.
		int off = filterColor(R.id.indicator_shuffle);
		click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", activity.getSharedPreferences("com.velsafen.adkar.sabah_wa_massa.AudioActivity", 0)
				.getString("PLAYLIST_MODE", null));
		assertNotEquals(off, filterColor(R.id.indicator_shuffle));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.player().getShuffleMode());
		click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(off, filterColor(R.id.indicator_shuffle));

		// Repeat cycles from one track to all tracks to off, each step with its toast. Off
		// restores the baseline colour.
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.player().getRepeatMode());
		assertNotEquals(off, filterColor(R.id.indicator_repeat));
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(off, filterColor(R.id.indicator_repeat));

		// The options menu sets the modes directly and persists REPEAT_MODE under the same
		// preferences file.
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", activity.getSharedPreferences("com.velsafen.adkar.sabah_wa_massa.AudioActivity", 0)
				.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.player().getRepeatMode());
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.player().getShuffleMode());
	}

	@Test
	public void shareSendsWhatIsListenedTo() {
		screen.settle(100);
		// Nothing has been tapped, so the share text names track 0.
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent shared = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals(activity.getString(R.string.listening_to, title(0)), shared.getStringExtra(Intent.EXTRA_TEXT));

		screen.install(MANAGER, AudioScreen.playlist("remote",
				new AudioItem("T", "", "http://example.org/t.mp3", "A", "B", "Y", AudioItem.Type.REMOTE_FILE),
				new AudioItem("U", "", "u.wav", "", "", "Y", AudioItem.Type.ASSET)));
		// For a remote item, the share text is the title, then its non-empty fields in brackets,
		// then the URI. For an asset item it is the title and only the non-empty fields, as the
		// next check shows with "U (Y)".
		screen.longPress(0, 4);
		assertEquals(activity.getString(R.string.listening_to, "T (A, B, Y) http://example.org/t.mp3"),
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		screen.longPress(1, 4);
		assertEquals(activity.getString(R.string.listening_to, "U (Y)"),
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void ringtonesAskForWhatIsMissingThenSetTheSound() {
		screen.settle(100);
		AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
		// Denying write-settings makes the ringtone entry show a dialog. Its positive button must
		// open the settings screen with request code 50.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
		screen.longPress(0, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		screen.settle(0);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(50, settings.requestCode);

		// Back from the settings screen with the right given, storage is asked for next.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings.intent, 0, null);
		// Permission request code 1 is the storage request that follows the settings step.
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		// With both rights granted, SetRingtoneService must start with type 1, track 0 and that
		// track's asset folder.
		Intent set = nextService(SetRingtoneService.class);
		assertEquals(1, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
		assertEquals(title(0), ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
		assertEquals("Audio509485/playlist_432957_437239_509485", set.getStringExtra(RINGTONE + "AUDIO_FOLDER"));

		// Entry 3 on row 2 starts the service with type 4.
		screen.longPress(2, 3);
		assertEquals(4, nextService(SetRingtoneService.class).getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));

		screen.install(MANAGER, AudioScreen.playlist("radio",
				new AudioItem("Radio", "", "http://127.0.0.1:1/live", "", "", "", AudioItem.Type.LIVE_STREAM),
				new AudioItem("U", "", "morning1.wav", "", "", "", AudioItem.Type.ASSET)));
		// Entry 2 on a live stream is refused with a toast naming the notification sound.
		screen.longPress(0, 2);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		// Without telephony the ringtone entry is left out, and a ringtone request is refused.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// Builds the row's context menu by hand; no item may belong to group 1, the ringtone
		// entry.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		screen.list().getChildAt(1).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			assertNotEquals(1, menu.getItem(i).getGroupId());
		}
		// A group-1 ringtone item is fed in anyway. It must be refused with a toast and start no
		// service.
		activity.onContextItemSelected(menu.add(1, 1, 0, R.string.audio_context_menu_ringtone));
		assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		assertNull(nextService(SetRingtoneService.class));
	}

	@Test
	public void trackInfoShowsTagsOrStreamStatus() throws IOException {
		screen.settle(100);
		// Every asset maps to the same source, so the artist and year tags below apply to
		// whichever track is read.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		// Entry 6 first shows a progress dialog and then the info dialog. Only artist and year are
		// tagged, so the year heading shows and the album heading stays hidden.
		screen.longPress(0, 6);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		Dialog info = screen.awaitInfoDialog();
		assertEquals(title(0), ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Reciter", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		assertEquals(View.VISIBLE, info.findViewById(R.id.year_heading).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
		assertEquals(View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());
		closeInfo();

		// The second server answers the same status path with HTML that lacks the status line, so
		// lookups against it fail.
		server.serve("/7.html", "text/html", "<html><body>5,1,10,100,4,128,Morning Show</body></html>".getBytes(), false);
		TestServer failing = new TestServer().serve("/7.html", "text/html", "<html>Not here</html>".getBytes(), false);
		String broken = failing.url("/live");
		screen.install(MANAGER, AudioScreen.playlist("radio",
				new AudioItem("Radio", "Live", server.url("/stream"), "", "", "", AudioItem.Type.LIVE_STREAM),
				new AudioItem("Gone", "Nowhere", broken, "", "", "", AudioItem.Type.LIVE_STREAM)));
		screen.longPress(0, 6);
		info = screen.awaitInfoDialog();
		// A working lookup adds the stream title to the dialog title and starts the status text
		// with the online label.
		assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().endsWith("Morning Show"));
		assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString()
				.startsWith(activity.getString(R.string.metadata_status_online)));
		closeInfo();

		// A failed lookup shows the item's own title and description, and that server is not asked again.
		screen.longPress(1, 6);
		info = screen.awaitInfoDialog();
		assertEquals("Gone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Nowhere", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
		assertEquals(broken, activity.lastHtml);
		closeInfo();
		screen.longPress(1, 6);
		assertEquals("Gone", ((TextView) screen.awaitInfoDialog().findViewById(R.id.title_text)).getText().toString());
		// Two long presses on the failing stream still produce only one request to its server.
		assertEquals(1, failing.requests.get());
		failing.stop();
	}

	@Test
	public void cancellingTheProgressDialogStopsTheLookup() throws InterruptedException {
		screen.settle(100);
		// The final true holds the response until release, so the lookup is still open when the
		// dialog is cancelled.
		server.serve("/7.html", "text/html", "5,1,10,100,4,128,Held".getBytes(), true);
		screen.install(MANAGER, AudioScreen.playlist("radio",
				new AudioItem("Radio", "Live", server.url("/stream"), "", "", "", AudioItem.Type.LIVE_STREAM)));
		screen.longPress(0, 6);
		// Waits for the request to reach the server, so the cancel happens mid-lookup.
		server.requested.await();
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		screen.settle(0);
		assertNull(activity.infoTask);
		// Once the held response is released, no info dialog may appear. The latest dialog stays
		// the cancelled progress dialog, and showingTrackInfo stays false.
		server.release();
		Broadcasts.waitFor(200);
		screen.settle(0);
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertFalse(activity.showingTrackInfo);
	}

	/**
	 * OK closes the dialog. Robolectric prepares a managed dialog only when it creates it, so the
	 * dialog is removed for the next info to be prepared as on a device.
	 */
	private void closeInfo() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		screen.settle(0);
		assertFalse(activity.showingTrackInfo);
		activity.removeDialog(2);
	}

	@Test
	public void theCacheFollowsThePlayer() {
		String uri = server.url("/t.mp3");
		screen.install(MANAGER, AudioScreen.playlist("remote", new AudioItem("T", "", uri, "", "", "", AudioItem.Type.REMOTE_FILE)));
		AudioCacheService cache = screen.services.get(AudioCacheService.class);
		// The URI is marked READY before it is played. Playing must move the entry to STREAMING,
		// and pausing must move it to PAUSED.
		cache.setStatus(uri, CacheItem.CacheState.READY);
		screen.list().getChildAt(0).performClick();
		screen.settle(100);
		// The cache state changes asynchronously, so this polls up to 500 rounds before asserting.
		for (int i = 0; i < 500 && cache.getCacheItem(uri).state != CacheItem.CacheState.STREAMING; i++) {
			Broadcasts.waitFor(10);
			screen.settle(0);
		}
		assertEquals(CacheItem.CacheState.STREAMING, cache.getCacheItem(uri).state);
		click(R.id.pause);
		for (int i = 0; i < 500 && cache.getCacheItem(uri).state != CacheItem.CacheState.PAUSED; i++) {
			Broadcasts.waitFor(10);
			screen.settle(0);
		}
		assertEquals(CacheItem.CacheState.PAUSED, cache.getCacheItem(uri).state);
	}
}
