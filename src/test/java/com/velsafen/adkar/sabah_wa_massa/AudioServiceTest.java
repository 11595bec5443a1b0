/*
 * Drives the audio player service directly through its start intents and checks the state,
 * position, now-playing and error broadcasts it sends back. setUp makes every data source report a
 * 3000 ms track that takes 100 ms to prepare, binds the cache service, creates the player and
 * hands it the playlist built from the app's resources. Tests send actions with start or play,
 * move the main looper's clock forward so preparation and playback can finish, and read the
 * outcome with awaitState. tearDown calls destroyAll on the same Services holder that received the
 * player.
 */
package com.velsafen.adkar.sabah_wa_massa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String ACTION = "com.velsafen.adkar.sabah_wa_massa.audio.action.";
	private static final String BROADCAST = "com.velsafen.adkar.sabah_wa_massa.broadcast.";
	private static final String EXTRA = "com.velsafen.adkar.sabah_wa_massa.extra.";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * As a field this is built before setUp for each test instance, so every test gets a fresh
	 * local broadcast manager registered for these four actions.
	 */
	private final Broadcasts broadcasts = new Broadcasts(BROADCAST + "STATE_CHANGED", BROADCAST + "POSITION_CHANGED",
			BROADCAST + "NOW_PLAYING_TEXT_CHANGED", BROADCAST + "ERROR");
	private final Services services = new Services();
	private AudioService service;
	private Playlist playlist;

	/**
	 * The device holds each track as three seconds of audio that takes 100 ms to prepare.
	 */
	@Before
	public void setUp() {
		// The provider ignores its source, so the same 3000 ms length and 100 ms preparation delay
		// apply to every track, which play and finishTrack depend on.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
		playlist = shippedPlaylist();
		services.bind(new Intent(context, AudioCacheService.class));
		service = Robolectric.buildService(AudioService.class).create().get();
		// The player goes into the same Services holder that deliver sends intents through and
		// that tearDown clears.
		services.put(service);
		service.setPlaylist(playlist);
	}

	@After
	public void tearDown() {
		services.destroyAll();
	}

	/**
	 * The id is the class name of the Audio509485 screen, which playsTheAskedTrack finds again as
	 * the notification's target.
	 */
	static Playlist shippedPlaylist() {
		Context context = RuntimeEnvironment.getApplication();
		Playlist.Builder builder = new Playlist.Builder(context).fromResources(context, R.array.Audio509485_track_files,
				R.array.Audio509485_track_titles, R.array.Audio509485_track_descriptions, R.array.Audio509485_track_types);
		builder.path = "Audio509485/playlist_432957_437239_509485";
		builder.id = "com.velsafen.adkar.sabah_wa_massa.Audio509485";
		return builder.build();
	}

	/**
	 * Actions such as PAUSE and STOP get 0 here because the tests do not check the index for them.
	 */
	private void start(String action, int track) {
		services.deliver(new Intent(ACTION + action, null, context, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", track));
	}

	/**
	 * Each call consumes the oldest unread STATE_CHANGED, so consecutive calls see the states in
	 * the order the player sent them.
	 */
	private String awaitState() {
		return broadcasts.await(BROADCAST + "STATE_CHANGED").getStringExtra(EXTRA + "STATE");
	}

	private void play(int track) {
		start("PLAY", track);
		assertEquals("Preparing", awaitState());
		// 100 ms is exactly the prepare delay set in setUp, after which the player reports
		// Playing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("Playing", awaitState());
	}

	private void finishTrack() {
		// 3000 ms is the whole track, so playback reaches its end and the repeat mode decides what
		// comes next.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
	}

	@Test
	public void playsTheAskedTrack() {
		play(1);
		assertEquals(playlist.get(1).title, service.getCurrentItem().title);
		assertEquals(playlist.get(1).title, service.getTitleOrUrl());
		assertEquals(playlist.get(1).title, broadcasts.await(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
		assertEquals(3000, service.getDuration());
		assertTrue(service.isPlaying() && !service.isStreaming());
		// The foreground notification's content intent is unwrapped through Robolectric to the
		// screen intent it would open.
		Intent screen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals("com.velsafen.adkar.sabah_wa_massa.Audio509485", screen.getComponent().getClassName());
		assertTrue(screen.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void controlsAndRepeatModesMoveThroughTheList() {
		play(0);
		start("PAUSE", 0);
		assertEquals("Paused", awaitState());
		start("PLAY", 0);
		assertEquals("Playing", awaitState());
		start("STOP", 0);
		assertEquals("Stopped", awaitState());
		// A stopped player reports -1 as its position rather than 0.
		assertEquals(-1, service.getPosition());

		play(1);
		start("NEXT", 0);
		// The state broadcasts after NEXT and PREVIOUS are consumed unchecked so later awaitState
		// calls see only newer states.
		awaitState();
		assertEquals(2, playlist.getCurrentIndex());
		start("PREVIOUS", 0);
		awaitState();
		assertEquals(1, playlist.getCurrentIndex());
		// Lets track 1 finish its 100 ms preparation so it is playing before the repeat modes are
		// tried.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		awaitState();

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// With ONE_TRACK the finished track 1 is prepared again instead of moving on.
		finishTrack();
		assertEquals("Preparing", awaitState());
		assertEquals(1, playlist.getCurrentIndex());
		play(2);
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// Index 2 is the last track, so ALL_TRACKS wraps round to index 0.
		finishTrack();
		assertEquals("Preparing", awaitState());
		assertEquals(0, playlist.getCurrentIndex());
		play(2);
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// With OFF the end of the last track stops the player and the index stays at 2.
		finishTrack();
		assertEquals("Stopped", awaitState());
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void seekMovesThePosition() {
		play(0);
		service.seekTo(1500);
		assertEquals(1500, broadcasts.await(BROADCAST + "POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", 0));
		assertEquals(1500, service.getPosition());
	}

	@Test
	public void aFailingDataSourceIsReported() {
		// Setting this URL as a data source now throws an IOException, whose message must reach
		// the ERROR broadcast.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:1/gone.mp3"), new IOException("unreachable"));
		java.util.List<AudioItem> items = new java.util.ArrayList<AudioItem>();
		items.add(new AudioItem("Gone", "", "http://127.0.0.1:1/gone.mp3", "", "", "", AudioItem.Type.REMOTE_FILE));
		service.setPlaylist(new Playlist("remote", null, items));
		start("PLAY", 0);
		assertTrue(broadcasts.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("unreachable"));
		assertTrue(service.isStopped());
	}

	@Test
	public void playForAnotherPlaylistLoadsItThroughItsManager() throws IOException {
		Playlist saved = shippedPlaylist();
		new Playlist.PlaylistLoader(saved).save(context, "Audio509485_playlist.json");
		// With no playlist held, the PLAY below can only be served by loading the saved file
		// through the playlist manager.
		service.setPlaylist(null);
		// Makes await also run the services started while waiting, here the playlist manager that
		// the pending load intent starts.
		broadcasts.services = services;

		Intent play = new Intent(ACTION + "PLAY", null, context, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", 2)
				.putExtra(EXTRA + "PLAYLIST_ID", saved.id)
				.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio509485_PlaylistManager.getActionPrefix())
				.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 7,
						Audio509485_PlaylistManager.createLoadIntent(context, "Audio509485_playlist.json"), 0));
		services.deliver(play);
		// Reaching Preparing shows the playlist was loaded and track 2 chosen from it.
		assertEquals("Preparing", awaitState());
		assertEquals(saved.id, service.getPlaylist().id);
		assertEquals(saved.get(2).title, service.getCurrentItem().title);
	}
}
