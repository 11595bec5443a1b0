/*
 * Plays the tracks of one Playlist at a time with a single MediaPlayer, driven by start intents
 * whose actions come from getPlayAction() and its siblings. A PLAY may name a playlist the service
 * does not hold; it then fires the caller's load intent and waits for onPlaylistLoaded to hand the
 * playlist over on the main thread. play() releases any old player, picks the source and prepares
 * asynchronously; onPrepared starts playback and onCompletion asks the playlist for the next
 * index. Each state change goes through setState, which copies it into the playlist, broadcasts
 * it, and raises or drops the foreground notification.
 */
package com.velsafen.adkar.sabah_wa_massa;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist an audio screen hands it, bound and started. Each track is played with a
 * MediaPlayer from the assets (folder/uri), from the audio cache's file, or streamed from its URL;
 * at a track's end the playlist's repeat mode picks the next. Changes are sent as local broadcasts,
 * and while playing an ongoing notification opens the playing screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION = "com.velsafen.adkar.sabah_wa_massa.audio.action.";
	private static final String BROADCAST = "com.velsafen.adkar.sabah_wa_massa.broadcast.";
	private static final String EXTRA = "com.velsafen.adkar.sabah_wa_massa.extra.";
	private static final String CHANNEL = "audio_player";
	/**
	 * The instance between onCreate and onDestroy, so the static playlist callbacks can reach it;
	 * null when no service exists.
	 */
	private static AudioService running;

	/**
	 * The track played when a PLAY intent names none.
	 */
	int startIndex;
	private boolean restart;
	private Playlist playlist;
	private MediaPlayer player;
	/**
	 * The item given to the current player; onPlay compares it by reference with the requested
	 * track to choose between resuming and restarting.
	 */
	private AudioItem playerItem;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * Set by play() only when neither the asset nor a cached file is used.
	 */
	private boolean streaming;
	/**
	 * Id of the playlist a PLAY is waiting for, with pendingTrack as its track; cleared once it
	 * arrives or when its load intent is cancelled.
	 */
	private String pendingPlaylistId;
	private int pendingTrack;
	/**
	 * Null until the cache binding connects and after it disconnects; play() then streams remote
	 * tracks.
	 */
	private AudioCacheService cache;
	private LocalBroadcastManager broadcastManager;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Any other binder is ignored, leaving cache null.
			if (binder instanceof ServiceBinder) {
				cache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cache = null;
		}
	};

	/**
	 * Called by a playlist manager's worker thread when it has loaded a playlist: a PLAY that
	 * waited for it plays now.
	 */
	static void onPlaylistLoaded(final Playlist playlist) {
		// Moves the work to the main thread, where playlists may be changed and where the
		// service's fields are read.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = running;
				// A loaded playlist whose id is not the awaited one is dropped, so a late load
				// cannot replace what is playing.
				if (service != null && playlist != null && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
					service.pendingPlaylistId = null;
					service.setPlaylist(playlist);
					service.play(service.pendingTrack);
				}
			}
		});
	}

	/**
	 * Called by a playlist manager's worker thread when it has expanded a playlist.
	 */
	static void onPlaylistExpanded(Playlist playlist) {
		onPlaylistLoaded(playlist);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		// Bound once here and unbound in onDestroy, so the two calls must stay paired.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		release();
		unbindService(cacheConnection);
		// Another instance may already hold the static slot; it is cleared only while it still
		// points at this one.
		if (running == this) {
			running = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent gives a null action, which matches none of the actions below.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			onPlay(intent);
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPreviousAction().equals(action)) {
			// previous() and next() move the playlist's index themselves; -1 means there is
			// nowhere to go and nothing is played.
			if (playlist != null && playlist.previous() != -1) {
				play(playlist.getCurrentIndex());
			}
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.next(Playlist.Trigger.MANUAL) != -1) {
				play(playlist.getCurrentIndex());
			}
		}
		// The system is not asked to recreate the service with a null intent after killing it.
		return START_NOT_STICKY;
	}

	/**
	 * A PLAY for a playlist this service does not hold sends the intent that loads it, and plays
	 * once the manager has loaded it. A PLAY for the track the player holds paused resumes it unless
	 * restart is set.
	 */
	private void onPlay(Intent intent) {
		// Without a TRACK_INDEX extra, startIndex is played.
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", startIndex);
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
		// Loading is deferred only when both the id and a load intent are given and the held
		// playlist differs; otherwise the held playlist is used.
		if (playlistId != null && load != null && (playlist == null || !playlistId.equals(playlist.id))) {
			pendingPlaylistId = playlistId;
			pendingTrack = index;
			try {
				load.send();
			} catch (PendingIntent.CanceledException e) {
				// A cancelled load intent will never deliver the playlist, so nothing stays
				// pending.
				pendingPlaylistId = null;
			}
			return;
		}
		// Example: paused on track 2, a PLAY for index 2 with restart false resumes at the paused
		// position; with restart true, or for index 3, the track is prepared anew.
		if (state == PlaybackState.Paused && playlist != null && playlist.get(index) == playerItem && !restart) {
			resume();
		} else {
			play(index);
		}
	}

	void play(int index) {
		// An index outside 0..size-1, or no playlist, leaves the current player untouched.
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		// Only one MediaPlayer exists at a time; the old one is freed before the index moves.
		release();
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.get(index);
		playerItem = item;
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			streaming = false;
			// Sources are tried in order: packaged asset, downloaded cache file (needing both a
			// cache record and the file on disk), then the URL itself.
			if (item.isAsset()) {
				String folder = playlist.folder;
				// Asset paths are relative to the playlist folder, e.g. folder "audio" and uri
				// "a.mp3" give "audio/a.mp3"; a null or empty folder uses the uri alone.
				AssetFileDescriptor asset = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
				player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				asset.close();
			} else if (cache != null && cache.isCached(item.uri) && new File(cache.getCachePath(item.uri)).exists()) {
				player.setDataSource(cache.getCachePath(item.uri));
			} else {
				streaming = true;
				player.setDataSource(item.uri);
			}
			// State and text are broadcast before prepareAsync, so listeners see Preparing until
			// onPrepared fires.
			setState(PlaybackState.Preparing);
			broadcastNowPlaying();
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException e) {
			// A source that cannot be opened ends in Stopped with an ERROR broadcast instead of an
			// exception.
			fail(getString(R.string.error_playing_track, getTitleOrUrl()) + ": " + e.getMessage());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// With repeat ONE_TRACK the same index comes back and the track is prepared again; past
		// the end without ALL_TRACKS playback stops.
		if (playlist != null && playlist.next(Playlist.Trigger.COMPLETION) != -1) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail(getString(R.string.error_playing_track, getTitleOrUrl()) + " (" + what + ", " + extra + ")");
		// Returning true tells MediaPlayer the error is handled, so onCompletion is not called for
		// it.
		return true;
	}

	private void fail(String message) {
		release();
		setState(PlaybackState.Stopped);
		Intent error = new Intent(BROADCAST + "ERROR");
		error.putExtra(EXTRA + "ERROR_MESSAGE", message);
		broadcast(error);
	}

	private void pause() {
		// A pause while Preparing or Stopped does nothing.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void resume() {
		player.start();
		setState(PlaybackState.Playing);
	}

	private void stop() {
		release();
		setState(PlaybackState.Stopped);
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	void seekTo(int position) {
		if (isInitialized()) {
			// Only a player that is playing or paused takes a seek; the broadcast carries the
			// requested position in milliseconds.
			player.seekTo(position);
			Intent moved = new Intent(BROADCAST + "POSITION_CHANGED");
			moved.putExtra(EXTRA + "SEEK_POSITION", position);
			broadcast(moved);
		}
	}

	/**
	 * Broadcasts the new state, and keeps the notification up only while playing.
	 */
	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// The playlist carries the state too, so screens holding the playlist can read it
			// without the service.
			playlist.playerState = newState;
		}
		Intent changed = new Intent(BROADCAST + "STATE_CHANGED");
		changed.putExtra(EXTRA + "STATE", newState.name());
		changed.putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
		broadcast(changed);
		if (newState == PlaybackState.Playing) {
			// The notification reopens the screen whose class name is the playlist id, marked as
			// coming from the notification.
			Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
			startForeground(R.id.audio_player_notification, new NotificationCompat.Builder(this, CHANNEL)
					.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getTitleOrUrl()).setOngoing(true)
					.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT))
					.build());
		} else {
			// Any other state removes the notification along with foreground status.
			stopForeground(true);
		}
	}

	private void broadcastNowPlaying() {
		Intent text = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
		text.putExtra(EXTRA + "NOW_PLAYING_TEXT", getTitleOrUrl());
		broadcast(text);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * When set, a PLAY for the paused track starts it again instead of resuming it.
	 */
	void setRestart(boolean restart) {
		this.restart = restart;
	}

	String getPlayAction() {
		return ACTION + "PLAY";
	}

	String getPauseAction() {
		return ACTION + "PAUSE";
	}

	String getStopAction() {
		return ACTION + "STOP";
	}

	String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	String getNextAction() {
		return ACTION + "NEXT";
	}

	PlaybackState getPlaybackState() {
		return state;
	}

	boolean isInitialized() {
		// During Preparing the player exists but is not ready, so position and duration report -1.
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
	}

	boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * True while the current track is played from its URL rather than from a file.
	 */
	boolean isStreaming() {
		// False after release even if the last track was streamed.
		return streaming && player != null;
	}

	int getPosition() {
		return isInitialized() ? player.getCurrentPosition() : -1;
	}

	int getDuration() {
		return isInitialized() ? player.getDuration() : -1;
	}

	AudioItem getCurrentItem() {
		return playlist != null ? playlist.getCurrent() : null;
	}

	String getTitleOrUrl() {
		AudioItem item = getCurrentItem();
		if (item == null) {
			return getString(R.string.no_track);
		}
		// A null or empty title falls back to the uri, so the notification and now-playing text
		// always show something.
		return item.title != null && item.title.length() > 0 ? item.title : item.uri;
	}

	void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
