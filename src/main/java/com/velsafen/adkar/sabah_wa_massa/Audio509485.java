/*
 * Runs one audio playlist screen. It lists the tracks with play, pause, seek, previous, next,
 * shuffle and repeat controls, and it drives playback through a bound AudioService while a bound
 * AudioCacheService keeps track of downloaded copies. onCreate either builds the playlist at once
 * from resource arrays or asks the playlist manager service to load or expand it, and
 * PlaylistManagerReceiver takes the manager's result broadcasts. onStart binds both services and
 * registers three local receivers; when the playback service connects, its playlist and this
 * screen's are reconciled and any pending auto-play starts. Service broadcasts then update the
 * controls, a CacheSyncTask realigns cache states after each playback state change, and onStop
 * saves the playlist and undoes the binds and registrations. Shuffle and repeat modes live in a
 * shared preferences file and are pushed to both playlists whenever they change.
 */
package com.velsafen.adkar.sabah_wa_massa;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity acts as its own click listener for the transport buttons and as the adapter's
 * row-click and context-menu listener. Menu group ids carry the action and menu item ids carry the
 * track position.
 */
public class Audio509485 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener {
    private static boolean useDefault = true;
    /**
     * A single static checker is shared by every instance of the screen; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ReachabilityChecker navigationHelper =
        new AndromoActivity.ReachabilityChecker();

    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the live
     * ScrollView, onCreate restores it, onPrepareDialog scrolls back to it, and every new lookup
     * resets it to 0 so fresh info starts at the top.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup belongs to progress dialog 3. Non-null means a lookup is wanted or
     * running. It is saved under "GettingTrackInfo" so a recreated activity treats the dialog as
     * still in progress, and it is cleared as soon as results arrive or the lookup is cancelled.
     */
    AudioItem pendingInfoItem;
    /**
     * Background lookup started from onPrepareDialog for dialog 3. Cancelling the progress dialog
     * or destroying the activity cancels it with interruption, and the field is nulled so a late
     * cancel does not touch a finished task.
     */
    InfoTask infoTask;
    /**
     * Volatile because it is read from listener callbacks as well as the main thread.
     * differsFromLastHtml compares a live stream's uri against it, and a match makes dialog 3 show
     * empty stream info instead of starting a new stream lookup.
     */
    volatile String lastHtml;
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. Whichever of
     * onServiceConnected or setupPlaylist first has both a playlist and a service consumes it, so
     * playback starts at most once.
     */
    private boolean autoStartPending;
    /**
     * Set while the framework retains a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the options menu exists. onCreateOptionsMenu replays
     * it once refreshItem is found, and the value survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept; it is set whenever the playlist is
     * expandable, because only then can the manager rebuild the list.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be visible. It is cleared by the dialog's OK
     * and cancel handlers and saved so the dialog's contents are filled again after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheController cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app title resource has not been looked up yet; onCreate fills it once, and the
     * share actions use it as the fallback text.
     */
    int fallbackTitleId = -1;
    /**
     * Together with pendingTrackIndex this carries a ringtone request across the permission
     * dialogs and the system settings screen. -1 in either field means nothing is pending, and
     * every exit path resets both.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from the podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the main controls, replaced by applyControlColors; secondaryColor below tints the
     * shuffle and repeat indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop. Together with
     * serviceStarting it decides whether onStart binds and whether onStop may unbind.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, before the connection arrives, so onStart does not bind
     * twice and onStop still unbinds a bind that has not completed yet.
     */
    private boolean serviceStarting = false;
    /**
     * These flags gate the context menu entries and the share action; the ringtone entry also
     * needs telephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Blink phase: each run of the blinker shows the time label when this is true, hides it when
     * false, and then flips the flag.
     */
    private boolean titleBlinkOn = false;
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotationValue = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It takes
     * priority over autoStartPending and is cleared once it has been used.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service. On connect it refreshes the controls, resumes blinking
     * if this playlist is paused, reconciles playlists, and then runs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder exposes the service instance through serviceRef; the null checks below
            // cover the case where none comes back.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so the controls reflect whatever the
            // service is already doing.
            updatePlayerControls();

            // A track of this playlist that is paused gets the blinking time label immediately,
            // without waiting for a state broadcast.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Three cases. The service holds a non-empty list that isSameAs ours: the screen
            // adopts the service's instance so both share the current index and shuffle order. The
            // service holds nothing or an empty list: ours is handed over. The service holds a
            // different non-empty list: it is left alone.
            if (playlist != null && audioService != null) {
                Playlist other = audioService.getPlaylist();
                if (other != null && other.size() != 0) {
                    // Adopting the service's object rather than pushing ours keeps the position
                    // and order the service is already playing from.
                    if (playlist.isSameAs(other)) {
                        playlist = other;
                        audioService.startIndex = 0;
                        audioService.setRestart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) adapter.setPlaylist(other);
                    }
                } else {
                    // startIndex 0 and setRestart(false) are written after every playlist
                    // hand-over in this class.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setRestart(false);
                }
                // Both flags are cleared here so that setupPlaylist, which checks the same flags,
                // does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag drops; onStop then unbinds only if serviceStarting is still set.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. Cache syncing needs the bound service, so syncCache runs
     * only once the connection is up.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first, then this screen's own cache file is merged
            // into it, and only after that does the sync read cache states.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio509485_cache.dat");
            // Every new cache connection triggers a full sync against the playlist and the player.
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // The service field itself is cleared in onStop, which also unbinds.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    // Toggles the current time label on and off while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The view is looked up lazily by setCurrentTime, so before the first time update
            // there is nothing to toggle.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while playback runs. It reschedules itself only while
     * isPlaying is true, so the polling chain ends as soon as playback stops or pauses, and
     * updatePlayerControls starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none, and the label then reads 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    // The next poll is posted on the seek bar, so it runs on the main thread.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share sentence for one item. With a title, any artist, album and year go in
     * parentheses separated by commas, and the uri is appended when the item says it is shareable.
     * Without a title the bare uri is used. The result is always wrapped in the listening_to
     * string.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            // Worked examples: title "Dawn", artist "A", no album, year "2001" gives "Dawn (A,
            // 2001)"; album "B" with year "2001" and no artist gives "Dawn (B, 2001)"; only a year
            // gives "Dawn (2001)"; no details leaves "Dawn".
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one detail is present, so a bare
                // title never ends in "()".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A shareable uri is added after one space, for example "Dawn (A) U" for uri U;
                // otherwise the text is just the title.
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // An item with no title falls back to its uri, and an item with neither leaves the
                // text empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Even an empty text is formatted into listening_to, so the returned string comes from the
        // resource and not just from the item.
        return getString(R.string.listening_to, text);
    }

    /**
     * soundType is the context-menu group: 1 ringtone, 2 notification, 3 alarm. The pair is stored
     * first so the rationale dialog and onRequestPermissionsResult can use it later. The group
     * number is also the permission request code, and onRequestPermissionsResult maps code 3 to
     * alarm type 4.
     */
    private void setRingtoneAfterPermission(int soundType, int trackIndex) {
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = trackIndex;
        // Writing the sound file needs external storage write access; without it the request goes
        // through the rationale dialog or straight to the system prompt, and this call returns.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the user has denied the permission before, the explanation is shown first, and
            // only its OK button leads to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Cancel and dismissal without a choice also clear the pending pair.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio509485.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                return;
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // When no rationale is needed the system prompt is shown directly, and the pending
            // pair stays set for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            return;
        }
        // Maps the menu group to the type setRingtone and getSoundTypeName accept: 1 to 1, 2 to 2,
        // 3 to 4. Any other value does nothing.
        switch (soundType) {
            case 1:
                setRingtone(trackIndex, 1);
                break;
            case 2:
                setRingtone(trackIndex, 2);
                break;
            case 3:
                setRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        // The request is finished with the permission in hand, so the pending pair is cleared.
        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds. onCreate passes one day (86,400,000 ms) or 0, and onRestart passes one day.
     * The outcome arrives through the broadcasts PlaylistManagerReceiver listens for.
     */
    private void loadPlaylistService(long maxAge) {
        Intent intent = new Intent("com.velsafen.adkar.sabah_wa_massa.Audio509485.PlaylistManager.action.LOAD", null, this, Audio509485_PlaylistManager.class);
        intent.putExtra("com.velsafen.adkar.sabah_wa_massa.PlaylistManager.extra.FILENAME", "Audio509485_playlist.json");
        // The age is passed as a long extra; the manager reads it under this extra name.
        intent.putExtra("com.velsafen.adkar.sabah_wa_massa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Fills the track info fields for a stream. Non-empty info adds the stream name to the title
     * and builds a status block of online state, current and unique listeners, peak, maximum and
     * bitrate, one per line. Artist, album and year are blanked so onPrepareDialog hides those
     * rows.
     */
    void showTrackInfo(AudioItem item, StreamInfo info) {
        String statusInfoText;

        // A null result and the empty marker both take the plain path, which shows only the item's
        // own title and description.
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: item title "Radio" and stream name "Morning" give "Radio", two line
            // separators, then "Morning"; an empty stream name leaves just "Radio".
            this.trackInfoTitle = info.getStreamName().length() > 0 ? item.title + separator + separator + info.getStreamName() : item.title;
            StringBuilder builder = new StringBuilder();
            builder.append(this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            builder.append(separator).append(this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
            builder.append(separator).append(this.getString(R.string.metadata_peak_listeners, info.peakListeners));
            builder.append(separator).append(this.getString(R.string.metadata_max_listeners, info.maxListeners));
            builder.append(separator).append(this.getString(R.string.metadata_bitrate, info.bitrate));
            statusInfoText = builder.toString();
        } else {
            // The status block stays empty on this path, so its section of the dialog is hidden.
            this.trackInfoTitle = item.title;
            statusInfoText = "";
        }

        // Each field is assigned on both paths, so values left over from an earlier lookup never
        // show in the dialog.
        this.trackInfoShoutcast = statusInfoText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * The lookup shown by progress dialog 3 is over, so a cancel no longer refers to its task.
     */
    void hideProgressBar() {
        infoTask = null;
        pendingInfoItem = null;
    }

    /**
     * New track info is shown from its top.
     */
    void updateTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * showDialog has to run on the main thread, so callers on worker threads can use this instead
     * of calling it directly.
     */
    void showTrackInfoOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog(2);
            }
        });
    }

    /**
     * Only one sync runs at a time. The previous task is cancelled, and its loop stops at the next
     * isCancelled check. A new task is created because an AsyncTask instance can execute only
     * once.
     */
    private void syncCache() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The back-reference has to be set before execute, because doInBackground reads every
        // playlist and service field through it.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Final step of a stream lookup. The task fields are cleared at once, so a cancel of dialog 3
     * arriving now finds no task, and the dialog work is posted to the main thread because the
     * listener may call in from elsewhere.
     */
    private void presentTrackInfo(final AudioItem item, final StreamInfo info) {
        // With infoTask null, the progress dialog's cancel listener does nothing if it fires after
        // this point.
        infoTask = null;
        pendingInfoItem = null;
        if (mainHandler != null) {
            // The progress dialog is removed before the info dialog is shown, so the two never
            // appear together, and the scroll position is reset for the new content.
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    showTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in secondaryColor; SHUFFLE keeps the current icon
     * and tints it primaryColor. Any other mode takes the sequential look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                // The icon is not reset here; only the tint marks shuffle as on.
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist, to the service's playlist, to the icon and
     * to the shared preferences, in that order, then shows the optional toast. A null or empty
     * message skips the toast, as the options-menu callers do.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle on reorders this screen's playlist at once.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when its order differs from ours. When both are
            // the same object, adopted in onServiceConnected, it was shuffled just above and is
            // not shuffled a second time. With no local playlist the service list is always
            // shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // The mode is stored by enum name; getShuffleMode parses it back with valueOf.
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in primaryColor,
     * and ALL_TRACKS the repeat icon in primaryColor. Any other mode takes the OFF look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                // The theme-colour filter set in this case is replaced by the primaryColor filter
                // after the switch.
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and to this screen's playlist, updates the icon,
     * stores the mode under "REPEAT_MODE" in the shared file and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener handles both buttons and branches on the button id. The separate cancel
     * listener covers back presses and touches outside the dialog, which no button reports.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when the service is playing and its playlist is this screen's; playback
     * of another screen's list shows the play button here. Both buttons are looked up once and
     * then cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty path, and a file present at the path the
     * service resolves. The background sync calls it to check whether a cached copy still exists.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * False for a null uri or one equal to lastHtml; onPrepareDialog starts a stream lookup only
     * when this returns true.
     */
    private boolean differsFromLastHtml(String uri) {
        return uri != null && !uri.equals(lastHtml);
    }

    /**
     * On Android 6.0 and later, changing system sounds needs the write-settings grant, which can
     * only be given on a system settings screen. The pair is stored, the user is asked, and OK
     * opens that screen for request code 50, which onActivityResult checks.
     */
    private void requestWriteSettings(int soundType, int trackIndex) {
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = trackIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Any other button, or a cancel, drops the pending pair.
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.velsafen.adkar.sabah_wa_massa"));
                        // The result comes back to onActivityResult, which retries the pending
                        // request only if the grant now holds.
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track if possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new list nothing happens. When the service has no playlist, the
        // new list is handed over directly without any index recovery.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // If the service already holds the same contents, the index recovery is skipped
                // and only the player state is copied.
                if (!servicePlaylist.contentEquals(playlist)) {
                    // A service playing an unrelated list keeps it, and the new list is not handed
                    // over at all.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only if it still points at the item being
                    // played. Otherwise the item is searched for in the new list, first by
                    // equality and then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is at index 3 but is playing the item now found at
                    // index 5 of the new list, so index becomes 5. If the item is in neither form,
                    // index is -1 and the current index is left unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.get(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid result, such as -1, is never written as the current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so saveListState stores the
                // true state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // The hand-over happens on every path that reaches here, with the restart index reset
            // to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * A single Toast is reused, so quick successive messages replace the one on screen instead of
     * queuing up behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colours the controls. -1 means no colour was supplied, and the toolbar theme's text colour
     * is used; if the theme is missing too, the previous primaryColor stays. secondaryColor starts
     * equal to primaryColor and is then derived from the theme.
     */
    private void applyControlColors(int color) {
        // onCreate passes -1 before the toolbar swatch is known, and onToolbarSwatchReady passes
        // the swatch's text colour later.
        if (color == -1) {
            int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        // Without a toolbar theme the indicators get the same colour as the main controls.
        secondaryColor = this.primaryColor;
        int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            // The secondary shade is derived from the primary colour inside the themed context.
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.primaryColor);
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.primaryColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // These indicator tints are only a starting point; updateShuffleIcon and updateRepeatIcon
        // retint them to match the current mode.
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    /**
     * soundType here is 1, 2 or 4, the values getSoundTypeName accepts. Checks run in order:
     * storage mounted, playlist present, valid index, not a live stream, and telephony for
     * ringtones. Each failure shows its own toast, and on success SetRingtoneService receives the
     * item, the folder and the type.
     */
    private void setRingtone(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track;
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.get(trackIndex);
                } else {
                    track = null;
                }
                if (track != null) {
                    // A live stream has no fixed file to install, so it is refused with a message
                    // naming the sound type.
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone needs a voice radio; notification and alarm sounds are
                    // still allowed on devices without one.
                    if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service gets the whole item plus the playlist folder; the outcome
                    // broadcasts are registered in onStart.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.velsafen.adkar.sabah_wa_massa.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.velsafen.adkar.sabah_wa_massa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.velsafen.adkar.sabah_wa_massa.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The view is cached after the first lookup; onStop leaves this one in place.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The current index is set before the service check, so the list cursor moves even with no
     * service. The service gets the whole playlist and the index in the intent. When not bound
     * yet, it also binds. serviceStarting keeps onStart from binding a second time.
     */
    protected void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        // Playback starts only when the adapter has a row at this position and the service is
        // connected. Without either, only the playlist cursor moved above.
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setRestart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes updatePlayerControls treat the status text as
            // unset and show the new track's title.
            trackTitleView = null;
            // Only the first play before a connection binds; after that the service is already
            // bound and the controls refresh at once.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerControls();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only 1, 2 and 4 are accepted. Menu group 3 must be mapped to 4 first, because any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * The text is kept in statusText even when the view is missing, so onSaveInstanceState still
     * saves it and later checks still compare against it.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A template with
     * the path, modes and id is first placed in the manager's static slot, and the intent then
     * names the resource arrays and the JSON file. The spinner starts at once and stops when
     * PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velsafen.adkar.sabah_wa_massa.Audio509485.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio509485_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio509485/playlist_432957_437239_509485";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The id is the class name, the same id given to the list built from resources in
        // onCreate.
        builder.id = getClass().getName();
        Audio509485_PlaylistManager.setPlaylist(builder.build());
        // Resource ids travel in the intent instead of the arrays themselves; the manager reads
        // the arrays.
        intent.putExtra("com.velsafen.adkar.sabah_wa_massa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio509485_track_files);
        intent.putExtra("com.velsafen.adkar.sabah_wa_massa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio509485_track_titles);
        intent.putExtra("com.velsafen.adkar.sabah_wa_massa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio509485_track_descriptions);
        intent.putExtra("com.velsafen.adkar.sabah_wa_massa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio509485_track_types);
        intent.putExtra("com.velsafen.adkar.sabah_wa_massa.PlaylistManager.extra.FILENAME",
                "Audio509485_playlist.json");
        // Asks the manager to write the expanded list to the JSON file, so later loads can skip
        // expansion.
        intent.putExtra("com.velsafen.adkar.sabah_wa_massa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Connects the current playlist to the list view. The first call creates the adapter and later
     * calls swap the playlist into it. The saved scroll row is restored, and then any pending
     * auto-play is resolved against the service.
     */
    private void setupPlaylist() {
        if (trackList == null) {
            return;
        }
        // Creating the adapter only once keeps the row views and listeners across playlist
        // reloads.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio509485));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // "listIndex" is written by saveListState; 0 is used when nothing has been saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // An explicit track from the launch intent is tried first; autoPlayTrack is cleared
            // whether or not it plays.
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                // Reads as isStopped or (isPaused and a different list). A stopped service, or one
                // paused on another list, is taken over. A service playing anything, or paused on
                // this list, is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(autoPlayTrack);
                }
                // The extra is used only once, even if the service was busy and playback did not
                // start.
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-start there is nothing to decide, and the flag is left as
                // it is.
                if (!autoStartPending) {
                    return;
                }
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(0);
                }
            }
            autoStartPending = false;
        }
    }

    /**
     * A fixed file name, not the per-activity getPreferences used for list position. Any screen
     * opening this name shares the same shuffle and repeat modes.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.velsafen.adkar.sabah_wa_massa.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The shared preferences come first. A stored value must be a constant name, as setRepeatMode
     * writes, or valueOf throws. The playlist, the service and OFF are fallbacks used only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            // With nothing stored, the default name "OFF" parses to RepeatMode.OFF.
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        // Order of fallbacks: this screen's playlist, then the service, then OFF.
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same pattern as getRepeatMode, using the "PLAYLIST_MODE" key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the list position into this activity's own preferences, together with the playlist's
     * player state and current index. It runs from onPause and before a refresh, and setupPlaylist
     * restores only the position.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example during a fling, and it is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // The player state is stored by enum name, next to the current index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and a playlist exist and the service's playlist isSameAs
     * this one. Most control updates and every service broadcast depend on this check.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 the grant is given at install time, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * PHONE_TYPE_NONE means no voice radio. A missing TelephonyManager is treated as having
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows the spinner. If the menu has not been created
     * yet, the request is stored and onCreateOptionsMenu replays it.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Resets the seek bar and time label to 0:00 when playback stops.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The flag is cleared even with no menu item, so a later onCreateOptionsMenu does not restart
     * the spinner.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons into line with the service. When the service
     * plays this playlist everything is filled and enabled; otherwise everything is reset to 0:00
     * with the no_track placeholder.
     */
    private void updatePlayerControls() {
        // The seek bar is looked up again on every call, because onStop clears the cached
        // reference.
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.isInitialized()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The service title is written only when the title view is not cached yet, no
                    // status is set, or the placeholder is showing, so an error or custom text set
                    // by a broadcast is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getTitleOrUrl());
                    }
                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the one-second polling chain; progressRunnable keeps rescheduling
                    // itself while playback runs.
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is installed again on each call. It reacts only to the user's
                // drags, so progress set by code never triggers a seek.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // A drag seeks only while this playlist is the one playing, but the
                            // time label follows the thumb either way.
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Reset branch, used when nothing from this playlist is playing or the service is not
            // connected yet.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(R.string.no_track));
            stopBlinking();
            // The rows are redrawn so they no longer show a playing marker.
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager's static slot, then asks the manager to write it
     * to the JSON file. onStop calls this whenever the manager's status is not SAVED, and the load
     * and expand broadcasts call it as well.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.velsafen.adkar.sabah_wa_massa.Audio509485.PlaylistManager.action.SAVE", null,
                this, Audio509485_PlaylistManager.class);
        intent.putExtra("com.velsafen.adkar.sabah_wa_massa.PlaylistManager.extra.FILENAME",
                "Audio509485_playlist.json");
        // The playlist is placed in the slot before the service starts, so it is there when the
        // manager handles the save.
        Audio509485_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Needs both the blinker and the time label. Visibility is restored because the blinker may
     * have stopped on its hidden phase.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            // Without this line the time label could stay invisible after playback resumes.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads both modes from the shared preferences and redraws the indicators; it runs after each
     * playlist load and each service connection.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * A click starts playback at that row through playTrack, which also binds the service if
     * needed.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the list's "no position" value, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The group id names the action and the item id
     * carries the position. Groups used here: 6 track info, 1 ringtone, 2 notification sound, 3
     * alarm sound, 4 share; onContextItemSelected decodes the same numbers.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.get(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a real item; for a null item the header falls
                // back to a generic title and the info entry is left out.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a voice radio, the same condition setRingtone
            // enforces.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio509485_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names read from a string array resource, used by the base activity for parent
     * navigation.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the settings screen opened by requestWriteSettings. If the grant now
     * holds, the pending request retries through setRingtoneAfterPermission, which next checks
     * storage write permission; otherwise the pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must still be set; if either was cleared the retry is skipped.
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    setRingtoneAfterPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play hands the whole playlist and its current index
     * to the service. Pause and stop send bare actions. Previous and next go to the service only
     * when it plays this list and otherwise just move the local cursor. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // With no connected service, play, pause and stop do nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Playback resumes from the list's current index, or from 0 when there is no
                    // list; player type 0 is sent along.
                    intent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    // When another list is playing, previous only moves this list's cursor and
                    // redraws the rows, without sending anything to the service.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    // The adapter is notified so the highlighted row follows the cursor.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.Trigger.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                // The current mode is read from the shared preferences, so the toggle agrees with
                // what other screens wrote.
                if (id == R.id.indicator_shuffle) {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                // Each press moves to the next mode and toasts it. Example: OFF goes to ONE_TRACK
                // with the repeating_current_song message.
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Decodes a context-menu choice: the group id selects the action and the item id is the track
     * position. Groups 1 to 4 come from onCreateItemContextMenu; groups 11 to 19 are cache and
     * transport actions; group 6 opens the info lookup. Unknown groups and item id -1 go to the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Item id -1 carries no position and is left to the base class.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                // "break groups" leaves the outer switch and reaches the final return true. A
                // plain break inside the inner switch reaches the analytics calls and return true
                // instead.
                groups: switch (groupId) {
                    case 1:
                        // Groups 1 to 3 check the write-settings grant first; storage permission
                        // is handled next, inside setRingtoneAfterPermission.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneAfterPermission(1, itemId);
                                return true;
                            }
                            requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneAfterPermission(2, itemId);
                                return true;
                            }
                            requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneAfterPermission(3, itemId);
                                return true;
                            }
                            requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    // Share builds the sentence for the chosen row and opens the system chooser
                    // through ACTION_SEND as plain text.
                    case 4:
                        if (shareEnabled) {
                            if (this.playlist != null) {
                                AudioItem selectedItem = this.playlist.get(itemId);
                                if (selectedItem != null) {
                                    String text = buildShareText(selectedItem);
                                    // An empty text falls back to listening_to with the app's
                                    // title.
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, AppTitle.getTitle(this, fallbackTitleId)) : text;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    // Groups not matched above: cache and transport actions, with the base class
                    // as the last resort.
                    default:
                        {
                            Intent cacheIntent;
                            switch (groupId) {
                                // Download and then play. A PendingIntent that plays this track in
                                // AudioService is built, with the playlist id, the manager prefix,
                                // the title and a PendingIntent that reloads the playlist, and it
                                // goes to the cache service together with the download request.
                                case 11:
                                    if (this.playlist != null) {
                                        AudioItem selectedItem = this.playlist.get(itemId);
                                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                                            // Each PendingIntent gets its own request code from
                                            // RequestCodes, so two of them with equal intents do
                                            // not collapse into one.
                                            int requestCode = RequestCodes.next();
                                            Playlist currentPlaylist = this.playlist;
                                            String title = selectedItem.title;
                                            Intent playIntent = new Intent("com.velsafen.adkar.sabah_wa_massa.audio.action.PLAY",
                                                    null, this, AudioService.class);
                                            playIntent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.TRACK_INDEX", itemId);
                                            playIntent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.PLAYER_TYPE", 0);
                                            if (currentPlaylist != null) {
                                                playIntent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.PLAYLIST_ID",
                                                        currentPlaylist.id);
                                            }
                                            playIntent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Audio509485_PlaylistManager.getActionPrefix());
                                            if (title != null && !title.isEmpty()) {
                                                playIntent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.TITLE", title);
                                            }
                                            // The nested load intent lets the player reload this
                                            // playlist from its JSON file when it starts later.
                                            Intent loadIntent = Audio509485_PlaylistManager.createLoadIntent(this,
                                                    "Audio509485_playlist.json");
                                            playIntent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                            // Flags 0 means the system may hand back an existing
                                            // matching PendingIntent; the distinct request codes
                                            // keep this one separate.
                                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                            if (service != null) {
                                                // With a bound cache service the download is
                                                // requested directly; otherwise a DOWNLOAD intent
                                                // starts the service with autoplay on and the
                                                // PendingIntent attached.
                                                if (audioCacheService != null) {
                                                    audioCacheService.download(selectedItem.uri, false, true, service);
                                                    break;
                                                }
                                                // The application context is used, so the started
                                                // service holds no reference to this activity.
                                                Intent downloadIntent = new Intent("com.velsafen.adkar.sabah_wa_massa.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.FROM_URI",
                                                        selectedItem.uri);
                                                downloadIntent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.AUTOPLAY_INTENT",
                                                        service);
                                                startService(downloadIntent);
                                                break;
                                            }
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                    Toast.LENGTH_LONG).show();
                                            return true;
                                        }
                                    }
                                    break groups;
                                // Group 12 queues a download with no playback afterwards; live
                                // streams and non-cacheable items are skipped.
                                case 12:
                                    if (this.playlist != null) {
                                        AudioItem selectedItem = this.playlist.get(itemId);
                                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                                            if (audioCacheService != null) {
                                                audioCacheService.queueDownload(selectedItem.uri);
                                                return true;
                                            }
                                            cacheIntent = new Intent("com.velsafen.adkar.sabah_wa_massa.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.FROM_URI",
                                                    selectedItem.uri);
                                            cacheIntent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.AUTOPLAY", false);
                                            startService(cacheIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                // Group 13 cancels a download; it needs the bound cache service
                                // because no intent fallback exists here.
                                case 13:
                                    if (this.playlist != null && audioCacheService != null) {
                                        AudioItem selectedItem = this.playlist.get(itemId);
                                        if (selectedItem != null) {
                                            audioCacheService.cancelDownload(selectedItem.uri);
                                            return true;
                                        }
                                    }
                                    break groups;
                                // Groups 14 and 15 both start playback at the chosen row.
                                case 14:
                                case 15:
                                    playTrack(itemId);
                                    break;
                                // Pause and stop, groups 16 and 17, act only when the chosen row
                                // is the current track of the list the service is playing.
                                case 16:
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.startIndex = 0;
                                        audioService.setRestart(false);
                                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                        return true;
                                    }
                                    break groups;
                                case 17:
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.startIndex = 0;
                                        audioService.setRestart(false);
                                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                        return true;
                                    }
                                    break groups;
                                // Group 18 restarts a track from the beginning. For the playing
                                // track the player seeks to 0; for any track the cache service's
                                // stored progress is set to 0. The rows are redrawn when something
                                // changed.
                                case 18:
                                    if (audioService != null && this.playlist != null) {
                                        if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                            audioService.startIndex = 0;
                                            audioService.setRestart(false);
                                            audioService.seekTo(0);
                                            if (audioCacheService != null) {
                                                // Resetting the stored progress as well keeps a
                                                // later resume from jumping back to the old
                                                // position.
                                                audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                            }
                                            changed = true;
                                        } else if (audioCacheService != null) {
                                            audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                            changed = true;
                                        }
                                        if (changed) {
                                            RecyclerView.Adapter adapter = this.trackList.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break groups;
                                // Group 19 deletes the cached copy, directly through the bound
                                // service or through a DELETE intent.
                                case 19:
                                    if (this.playlist != null) {
                                        AudioItem selectedItem = this.playlist.get(itemId);
                                        if (selectedItem != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.deleteCachedFile(selectedItem.uri);
                                                return true;
                                            }
                                            cacheIntent = new Intent("com.velsafen.adkar.sabah_wa_massa.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.FROM_URI",
                                                    selectedItem.uri);
                                            startService(cacheIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                default:
                                    return super.onContextItemSelected(item);
                            }
                            // Reached after a plain break in the inner switch: download-and-play
                            // with a service, and play.
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                }
            } else if (this.playlist != null) {
                // Group 6 records the item and opens progress dialog 3; onPrepareDialog starts the
                // matching lookup.
                AudioItem selectedItem = this.playlist.get(itemId);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    pendingInfoItem = selectedItem;
                    // showDialog triggers onPrepareDialog, which reads pendingInfoItem to choose
                    // the lookup.
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The music_controls stub must be inflated before the control buttons are looked up, because
     * they live in that layout. With View.NO_ID as the inflated id, the inflated view keeps the id
     * from its own layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager is needed by onStart, which registers every receiver through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio509485_activity_title);
        // The control bar is a stub; inflating it makes the play, pause, previous, next and mode
        // buttons findable below.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the stub's own id is not given to the inflated view, which keeps the
            // id from its layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list, its layout manager and the title fallback must exist before setupPlaylist can
        // run further down.
        trackList = findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        // The title id is resolved once; the share fallback uses it.
        if (fallbackTitleId == -1) {
            fallbackTitleId = AppTitle.getTitleId(this);
        }
        boolean restoringTrackInfo;
        // Restores the dialog state, status text, spinner request, refresh flag and expandability
        // from a recreation.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was in progress counts as showing track info, so the playlist load
            // below is not restricted by age.
            if (pendingInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored status text is shown at once, before any service broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            // These flags decide whether the refresh item exists and whether it spins, once the
            // menu is built.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // -1 when the launching intent carries no track to play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-start happens only on a fresh launch that did not come from the notification.
        autoStartPending = savedInstanceState == null && !fromNotification;
        // Three paths. With no saved playlist and an expandable list, the manager loads it and the
        // result arrives as a broadcast. A non-expandable list is built here from the resource
        // arrays and shown at once. While the manager is still loading or expanding, the expandable
        // flag is recomputed only on a fresh start, and the spinner shows.
        if (!Audio509485_PlaylistManager.isLoadingOrExpanding(this)) {
            // Computed from the track type and file arrays; only an expandable list goes through
            // the manager service.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio509485_track_types,
                    R.array.Audio509485_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: a normal fresh launch passes 86,400,000 ms, one day, as the maximum
                // age; with track info being shown or restored it passes 0.
                loadPlaylistService(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // The non-expandable list is built here synchronously, with the same path and id
                // that expandPlaylist uses.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio509485/playlist_432957_437239_509485";
                Playlist.Builder loaded = builder.fromResources(this, R.array.Audio509485_track_files,
                        R.array.Audio509485_track_titles,
                        R.array.Audio509485_track_descriptions,
                        R.array.Audio509485_track_types);
                // Modes are read from the shared preferences, so this list starts in the modes the
                // user chose last.
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();
                playlist = loaded.build();
                setupPlaylist();
            }
        } else {
            // On recreation the saved expandability is kept; on a fresh start it is recomputed so
            // the refresh item appears.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio509485_track_types,
                        R.array.Audio509485_track_files);
            }
            // Checked again, because the manager may have finished between the two calls.
            if (Audio509485_PlaylistManager.isLoadingOrExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The hardware volume keys control media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The ad view is loaded here and reloaded in onDelayedAdLoad.
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
        // getDefaultDisplay can return null, hence the check.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotationValue = defaultDisplay.getRotation();
        }
        // The first colouring uses the theme; onToolbarSwatchReady colours the controls again once
        // a swatch exists.
        applyControlColors(-1);
    }

    /**
     * Dialog 2 shows track info, and its inflated view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. Dialog 3 is an indeterminate progress dialog;
     * cancelling it stops the lookup and removes the dialog so it is built fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // A new view is inflated each time the dialog is created; onPrepareDialog fills it
                // before every showing.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            // Both OK and cancel of dialog 2 clear showingTrackInfo, which stops onPrepareDialog
            // from filling it and onSaveInstanceState from reading its scroll.
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // With no running task there is nothing to cancel, and the dialog is
                        // simply dismissed by the framework.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The refresh item exists only when refreshNeeded is set; otherwise it is removed and no
     * spinner can be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is on, the share item is forced into the toolbar with its own icon;
        // otherwise it is removed.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is assigned only here, and stays null when the refresh item is removed.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            // Replays a spinner requested before the menu existed.
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class finishes the menu with its own three-argument variant.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * The info task is cancelled with interruption, and the service reference is dropped before
     * the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar menu. The shuffle items report unhandled even after acting, so the base
     * class also sees them. The repeat items need a playlist. Share prefers what the service is
     * playing, then the list's current item, then the app title.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Always shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved first, because the rebuilt list resets the adapter's
            // content.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Without a playlist the repeat items fall through to the base class unhandled.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text from the service. Example: title "Dawn" and a shareable current uri U
            // give listening_to("Dawn") followed by a space and U.
            case R.id.share: {
                String text = "";
                // The service is used only once initialized; the no_track placeholder is not
                // shared as a title.
                if (audioService != null && audioService.isInitialized()) {
                    String nowPlaying = audioService.getTitleOrUrl();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    // The uri comes from the service's current item, so only playing content
                    // supplies one here.
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without an initialized service, the playlist's current item is described by
                    // buildShareText.
                    text = buildShareText(playlist.getCurrent());
                }
                // Any empty result falls back to listening_to with the app's title.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppTitle.getTitle(this, fallbackTitleId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Both shuffle choices write the mode without a toast.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * onPause saves the list position, because onStop may not come before the process ends.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, including rotation, so the restored list opens at the same row.
        saveListState();
        retainingInstance = false;
    }

    /**
     * For dialog 2, fills the title and shows or hides each section by whether its text is empty.
     * For dialog 3, starts the lookup that suits the pending item: stream status for live streams,
     * tag reading from an asset file or from a uri otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set and its view exists.
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Each section has a heading, a divider line and a text view, and all three are
                // shown or hidden together.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                // This section holds the stream status block from showTrackInfo; tag lookups set
                // it empty, so it is hidden for files.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scrolling is posted because the ScrollView has no height until layout,
                        // and scrollTo would have no effect before that.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // Restores the offset saved before rotation, or 0 for a new
                                    // lookup.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Read into a final local so the listeners below keep the item even after the field is
            // cleared.
            final AudioItem requested = pendingInfoItem;
            if (requested != null) {
                // Live streams have no tags to read, so stream status is fetched instead.
                if (requested.type.isLiveStream()) {
                    // Status is fetched only when the uri differs from lastHtml; otherwise the
                    // info dialog opens with empty stream info.
                    if (differsFromLastHtml(requested.uri)) {
                        pendingInfoItem = requested;
                        StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                presentTrackInfo(requested, info);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener, new AudioLoadCallback(this, requested));
                        infoTask = streamTask;
                        streamTask.execute(requested.uri);
                        return;
                    }
                    // presentTrackInfo posts the dialog change, so it is not made from inside this
                    // preparation.
                    presentTrackInfo(requested, StreamInfo.empty());
                    return;
                }
                pendingInfoItem = requested;
                // Shared by the asset and uri tag readers. It clears the lookup fields, removes
                // the progress dialog, falls back to the item's title when the tag title is empty,
                // and opens dialog 2 from the top.
                TagReadListener tagListener = new TagReadListener() {
                    @Override
                    public void onTagsRead(String title, String artist, String album, String year) {
                        infoTask = null;
                        pendingInfoItem = null;
                        removeDialog(3);
                        trackInfoTitle = title != null && title.length() > 0 ? title : requested.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = requested.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Asset tracks are read through a file descriptor from the app's assets, since
                // they have no uri a reader could open.
                if (requested.isAsset()) {
                    AssetTagTask assetTask = new AssetTagTask(tagListener);
                    infoTask = assetTask;
                    try {
                        String fileName = requested.uri;
                        String folder = playlist.folder;
                        // Example: folder "f" and uri "a.mp3" give "f/a.mp3"; a null or empty
                        // folder leaves "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(getAssets().openFd(assetPath));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    showTrackInfo(requested, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other track is read from its uri by the uri tag reader.
                UrlTagTask urlTask = new UrlTagTask(tagListener);
                infoTask = urlTask;
                urlTask.execute(requested.uri);
                return;
            }
            // Without a pending item there is nothing to look up, so the progress dialog is
            // removed through a post instead of during its preparation.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Ticks the shuffle and repeat sub-menu entries that match the modes stored in the shared
     * preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL ticks "off"; any other shuffle mode ticks "on".
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // Repeat OFF keeps the default tick on repeat_mode_off.
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the menu groups 1 to 3 set in setRingtoneAfterPermission, so group 3
     * becomes alarm type 4. grantResults can be empty when the request is interrupted, so its
     * length is checked first. A denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Whatever the outcome, the pending pair is cleared so a stale request can never be
        // replayed.
        pendingSoundType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable lists are refreshed on return. An EXPANDED status expands the list again; a
     * SAVED status reloads it with a one-day maximum age; any other status leaves the list as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Non-expandable lists were built from resources and have nothing to reload.
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio509485_PlaylistManager.getStatus(this);
            // EXPANDED means the list was built but not yet saved, so expansion runs again.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            // Example: status SAVED loads the JSON file, accepting a copy up to 86,400,000 ms, one
            // day, old.
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is under way; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup state, the dialog contents, the spinner flags and the status text; onCreate
     * reads every key back.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // The item is stored only while a lookup is pending, so onCreate reads null otherwise.
        if (pendingInfoItem != null) {
            state.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        state.putString("LastBad7Html", lastHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is open; otherwise no offset is
        // stored and onCreate uses 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers, then refreshes the controls.
     * Each registration is guarded by a null check, and onStop clears the fields, so a start-stop
     * pair never registers twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on each start, because it may have changed while the
        // screen was hidden.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with a START action and player type 0, unless a bind is already done or pending.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.velsafen.adkar.sabah_wa_massa.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop, without a flag.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Playback broadcasts: state, now-playing text, position, track change and error.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velsafen.adkar.sabah_wa_massa.broadcast.STATE_CHANGED");
            filter.addAction("com.velsafen.adkar.sabah_wa_massa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velsafen.adkar.sabah_wa_massa.broadcast.POSITION_CHANGED");
            filter.addAction("com.velsafen.adkar.sabah_wa_massa.broadcast.TRACK_CHANGED");
            filter.addAction("com.velsafen.adkar.sabah_wa_massa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velsafen.adkar.sabah_wa_massa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velsafen.adkar.sabah_wa_massa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Playlist manager broadcasts: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velsafen.adkar.sabah_wa_massa.Audio509485.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velsafen.adkar.sabah_wa_massa.Audio509485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velsafen.adkar.sabah_wa_massa.Audio509485.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velsafen.adkar.sabah_wa_massa.Audio509485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velsafen.adkar.sabah_wa_massa.Audio509485.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before any connection exists, so the controls show their reset state until the
        // service connects.
        updatePlayerControls();
    }

    /**
     * Saves the playlist if the manager has not, stops the cache sync, unbinds both services,
     * unregisters every receiver and forgets cached views. Every bind and registration made in
     * onStart is undone here.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Non-expandable lists are never saved; they are built from resources each time.
        if (playlistExpandable && Audio509485_PlaylistManager.getStatus(this) != PlaylistStatus.SAVED) {
            savePlaylist();
        }
        // The sync loop checks isCancelled between tracks, so cancelling stops further cache
        // updates before the service field is cleared.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The cache service was bound unconditionally in onStart, so it is unbound unconditionally
        // here.
        unbindService(cacheConnection);
        cacheBound = false;
        audioCacheService = null;
        // unbindService runs whenever a bind was asked for, completed or not; without one it
        // would throw IllegalArgumentException.
        if (serviceBound || serviceStarting) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are dropped so later lookups find the current layout, and the spinner is stopped
        // along with its pending request.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A background of -1 means no swatch colour, and the control bar keeps its background; the
     * text colour, even -1, always goes to applyControlColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // Only a real background colour is stored and painted on the control bar.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // -1 here makes applyControlColors fall back to the toolbar theme.
        applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.velsafen.adkar.sabah_wa_massa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.velsafen.adkar.sabah_wa_massa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's list with the stored
     * modes, sync it to the service and refresh the screen. NOT_LOADED starts expansion from
     * resources. An ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.velsafen.adkar.sabah_wa_massa.Audio509485.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            if (loaded) {
                // The check runs against the list shown before this broadcast. With no service, or
                // a service holding a different list, the later hand-over is skipped so another
                // screen's playback is not replaced.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // Modes are read before playlist is replaced, because their fallbacks read the
                // current playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list is taken from the manager's static slot, and a null slot changes
                // nothing.
                Playlist newPlaylist = Audio509485_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylist();
                    updateModeIcons();
                    // The freshly loaded list is written back right away.
                    savePlaylist();
                    // updateService can only be true with a non-null service, so the service
                    // reference is present here.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerControls();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No saved file could be used, so the list is built from resources; PLAYLIST_EXPANDED
            // follows.
            if ("com.velsafen.adkar.sabah_wa_massa.Audio509485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            // Same adoption as LOADED, without the save or the control refresh; the spinner stops
            // on every EXPANDED broadcast, even one with no list.
            if ("com.velsafen.adkar.sabah_wa_massa.Audio509485.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio509485_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylist();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Ends the spinner that expandPlaylist started.
                stopRefreshProgress();
                return;
            }
            // PLAYLIST_SAVED needs no action; only ERROR is inspected further.
            if (!"com.velsafen.adkar.sabah_wa_massa.Audio509485.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.velsafen.adkar.sabah_wa_massa.Audio509485.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.velsafen.adkar.sabah_wa_massa.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    // The status name must be a PlaylistStatus constant; only ERROR_EXPANDING
                    // stops the spinner.
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reflects the playback service's broadcasts on the controls. Every broadcast is ignored
     * unless the service plays this screen's list, so another screen's playback never changes this
     * one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked first, so a broadcast for another list never touches these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // Each state sets the play and pause buttons and the blinking. A cache sync and a row
            // redraw follow every state change.
            if ("com.velsafen.adkar.sabah_wa_massa.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.velsafen.adkar.sabah_wa_massa.extra.STATE");
                intent.getIntExtra("com.velsafen.adkar.sabah_wa_massa.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button early and clears the time while the track
                    // loads.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getTitleOrUrl());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped clears any real title, but a showing no_track placeholder is left as
                    // it is.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Blanking instead of writing no_track lets the next now-playing text
                        // replace it.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    // Playing refreshes everything, which also restarts the one-second polling.
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused starts the blinking time label; other states stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Playing, paused and stopped states change the cache entries for the current
                // track, so they are synced again.
                syncCache();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates move the seek bar and the time label.
            if ("com.velsafen.adkar.sabah_wa_massa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.velsafen.adkar.sabah_wa_massa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            // Empty text shows no_track. While stopped with a real title showing, the text is
            // blanked so the old title does not come back.
            if ("com.velsafen.adkar.sabah_wa_massa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.velsafen.adkar.sabah_wa_massa.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // Example: state Stopped and status "Dawn" turn any incoming text into "".
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setStatusText(nowPlaying);
                return;
            }
            // TRACK_CHANGED needs no handling here; an error message replaces the status text when
            // one is given.
            if (!"com.velsafen.adkar.sabah_wa_massa.broadcast.TRACK_CHANGED".equals(action)
                    && "com.velsafen.adkar.sabah_wa_massa.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.velsafen.adkar.sabah_wa_massa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache service's item states in line with the playlist and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by syncCache before execute; every field below is read through it from the worker
         * thread.
         */
        Audio509485 activity;

        /**
         * Walks the playlist against the cache service's records and returns whether anything
         * changed. Cached entries whose files are gone are demoted, DOWNLOADED entries are
         * confirmed or reset, queued items are queued again, and the PLAYING, STREAMING or PAUSED
         * mark is moved to the track the service is actually on.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // With no playlist or no cache service it returns false and changes nothing.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean canRead = CacheConditions.canReadCache();
                boolean canDownload = CacheConditions.canDownload();
                if (activity.audioService != null) {
                    // The service-aware path runs only with a connected service; otherwise just
                    // the file checks below run.
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, a placeholder item is compared, and the
                    // live-mark block below is skipped.
                    AudioItem playingItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // Cancellation is checked before each track, so a newer sync can stop this one
                    // midway.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.get(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isPlayingTrack = track.matches(playingItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached flag without a readable file, or with reading not
                                // allowed, clears the downloaded flag.
                                if (cacheItem.cached) {
                                    if (!(canRead && activity.isCachedFilePresent(cacheItem.path))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // DOWNLOADED without the flag set becomes cached if the file
                                    // is there; otherwise the entry resets to NONE.
                                    if (canRead && activity.isCachedFilePresent(cacheItem.path)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are queued again only when downloading is allowed
                                // and the track is cacheable and not a live stream.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isPlayingTrack)) {
                                    // A PLAYING or STREAMING mark on a track that is not the one
                                    // playing is turned into STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while running, or PAUSED
                            // when paused; in any other service state it is left as it is.
                            if (playingThis && isPlayingTrack) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused, such as stopped or preparing:
                                    // this track is skipped and no change is counted.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only file presence is checked; the playing marks are left
                    // untouched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.get(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A present, readable file keeps the cached entry as it is,
                                    // and no change is counted.
                                    if (canRead && activity.isCachedFilePresent(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canRead && activity.isCachedFilePresent(cacheItem.path)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Returned as a Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * The rows are redrawn only if something changed, the task was not cancelled, and the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task skips the redraw, leaving it to the newer sync.
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
