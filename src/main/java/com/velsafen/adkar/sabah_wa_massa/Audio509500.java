/*
 * Shows one playlist with play, pause, previous and next controls, plus a track-info dialog.
 * onCreate asks Audio509500_PlaylistManager to load the saved playlist file. playlistReceiver then
 * takes the manager's playlist, or on PLAYLIST_NOT_LOADED builds a Playlist and asks the manager
 * to expand it from the track arrays and save it. AudioService is bound from onStart to onStop.
 * Commands go out only while both the service and the playlist are present, and every player state
 * broadcast refreshes the controls. The track-info context item shows progress dialog 3 while a
 * background task fetches stream status or tags, then fills dialog 2.
 */
package com.velsafen.adkar.sabah_wa_massa;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import java.io.IOException;

/**
 * The second audio playlist: loaded, or else expanded, by Audio509500_PlaylistManager, played by
 * AudioService, with the track info of each track.
 */
public class Audio509500 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Extra names sent to the playlist manager are this prefix plus a suffix such as FILENAME.
     */
    private static final String EXTRA = "com.velsafen.adkar.sabah_wa_massa.PlaylistManager.extra.";
    private static final String FILENAME = "Audio509500_playlist.json";
    private static final String TRACK_INDEX = "com.velsafen.adkar.sabah_wa_massa.extra.TRACK_INDEX";
    /**
     * Each row holds a section's heading, divider and text view ids. Rows are in the same order as
     * the texts array in updateTrackInfo, and index 2 is the TextView that gets the text.
     */
    private static final int[][] SECTIONS = {
            {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
            {R.id.album_heading, R.id.album_line, R.id.album_text},
            {R.id.year_heading, R.id.year_line, R.id.year_text},
            {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
            {R.id.description_heading, R.id.description_line, R.id.description_text}};

    private static AndromoActivity.ReachabilityChecker navigationHelper = new AndromoActivity.ReachabilityChecker();

    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * URI of a live stream whose status page failed, compared before its server is asked again;
     * volatile so a value set on another thread is seen here.
     */
    volatile String lastBadHtml;
    /**
     * The running info lookup, cancelled by onDestroy or by cancelling progress dialog 3.
     */
    InfoTask infoTask;
    private View trackInfoView;
    private Playlist playlist;
    private AudioService audioService;
    private RecyclerView trackList;
    private LocalBroadcastManager broadcastManager;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose reference holds the AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // Refreshed once connected so the controls show what the service is already playing.
            updateControls();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    /**
     * A loaded or expanded playlist is shown; one that could not be loaded is expanded from the
     * track arrays.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the NOT_LOADED suffix is tested. Both LOADED and EXPANDED take the manager's
            // current playlist, and nothing happens while that is null.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else if (Audio509500_PlaylistManager.getPlaylist() != null) {
                playlist = Audio509500_PlaylistManager.getPlaylist();
                ((PlaylistAdapter) trackList.getAdapter()).setPlaylist(playlist);
            }
        }
    };

    private final BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateControls();
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio509500_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        // The stub must be inflated before the control ids below can be found.
        stub.inflate();
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            findViewById(id).setOnClickListener(this);
        }
        // This screen offers no modes and no seeking.
        for (int id : new int[] {R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar, R.id.time_current, R.id.time_total}) {
            findViewById(id).setVisibility(View.GONE);
        }
        trackList = findViewById(R.id.recycler);
        trackList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with no playlist; playlistReceiver supplies one later.
        trackList.setAdapter(new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio509485));
        broadcastManager = LocalBroadcastManager.getInstance(this);
        String prefix = Audio509500_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter playlistFilter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        playlistFilter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        playlistFilter.addAction(prefix + "PLAYLIST_EXPANDED");
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        IntentFilter playerFilter = new IntentFilter("com.velsafen.adkar.sabah_wa_massa.broadcast.STATE_CHANGED");
        playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playerReceiver, playerFilter);
        // Started after both receivers are registered so the load result broadcast cannot be
        // missed.
        startService(Audio509500_PlaylistManager.createLoadIntent(this, FILENAME));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not running; the binding lasts until
        // onStop.
        bindService(new Intent("com.velsafen.adkar.sabah_wa_massa.audio.action.START", null, this, AudioService.class),
                serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        unbindService(serviceConnection);
        // onServiceDisconnected is not called on an explicit unbind, so the reference is cleared
        // here.
        audioService = null;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
        }
        // Receivers registered in onCreate are removed here, matching their lifetime to the
        // screen's.
        broadcastManager.unregisterReceiver(playlistReceiver);
        broadcastManager.unregisterReceiver(playerReceiver);
        super.onDestroy();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    private void expandPlaylist() {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio509500/playlist_432957_437239_509500";
        builder.id = getClass().getName();
        // The new playlist is stored with the manager before the expand request. That request
        // carries the four track array resource ids and the file name, with saving after expansion
        // turned on.
        Audio509500_PlaylistManager.setPlaylist(builder.build());
        Intent intent = new Intent(Audio509500_PlaylistManager.ACTION_EXPAND, null, this, Audio509500_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio509500_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio509500_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio509500_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio509500_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void updateControls() {
        // True only when the service holds this screen's playlist. If it plays another screen's
        // playlist, Play is shown and the title reads no_track.
        boolean current = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        boolean playing = current && audioService.isPlaying();
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.track_title)).setText(playing || current && audioService.isPaused()
                ? audioService.getTitleOrUrl() : getString(R.string.no_track));
        // Every row is redrawn so it reflects the new service state.
        trackList.getAdapter().notifyDataSetChanged();
    }

    /**
     * Only Play hands this screen's playlist to the service; the other actions act on what it plays.
     */
    private void send(String action, int track) {
        // Commands are dropped while the service is unbound or no playlist has arrived.
        if (audioService != null && playlist != null) {
            if (action.equals(audioService.getPlayAction())) {
                audioService.setPlaylist(playlist);
            }
            startService(new Intent(action, null, this, AudioService.class).putExtra(TRACK_INDEX, track));
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, meaning no row, are ignored.
        if (position >= 0 && audioService != null) {
            send(audioService.getPlayAction(), position);
        }
    }

    @Override
    public void onClick(View view) {
        if (audioService == null || playlist == null) {
            return;
        }
        int id = view.getId();
        // With no current track (index -1) the command targets track 0.
        int current = Math.max(playlist.getCurrentIndex(), 0);
        if (id == R.id.play) {
            send(audioService.getPlayAction(), current);
        } else if (id == R.id.pause) {
            send(audioService.getPauseAction(), current);
        } else if (id == R.id.stop) {
            send(audioService.getStopAction(), current);
        } else if (id == R.id.prev) {
            send(audioService.getPreviousAction(), current);
        } else if (id == R.id.next) {
            send(audioService.getNextAction(), current);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Menu group 6 marks the track-info item, and its item id is the track's position.
        if (playlist != null && playlist.isValidIndex(position)) {
            menu.setHeaderTitle(playlist.get(position).title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items outside group 6, or whose position no longer exists in the playlist, go to the
        // default handling.
        if (item.getGroupId() != 6 || playlist == null || !playlist.isValidIndex(item.getItemId())) {
            return super.onContextItemSelected(item);
        }
        final AudioItem track = playlist.get(item.getItemId());
        // The progress dialog is shown first; the lookup's result or a cancel removes it.
        showDialog(3);
        if (track.type.isLiveStream()) {
            // A server whose status page failed is not asked again: the track's own info is shown.
            if (track.uri.equals(lastBadHtml)) {
                new AudioItemInfoRunnableAlt(this, track).run();
                return true;
            }
            StreamInfoTask task = new StreamInfoTask(new AudioLoadCallbackAlt(this, track), new StreamInfoTask.Listener() {
                @Override
                public void onStreamInfo(StreamInfo info) {
                    // When the task reports StreamInfo.empty(), the track's own title and
                    // description are shown instead.
                    if (info == StreamInfo.empty()) {
                        new AudioItemInfoRunnableAlt(Audio509500.this, track).run();
                    }
                }
            });
            // Kept so onDestroy or cancelling the progress dialog can stop the lookup.
            infoTask = task;
            task.execute(track.uri);
            return true;
        }
        // Null means the tags could not be read (an error is shown); an empty result shows the
        // track's own info; otherwise the tags fill the dialog.
        TrackInfoListener listener = new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                if (info == null) {
                    new AudioErrorRunnableAlt(Audio509500.this).run();
                } else if (info.isEmpty()) {
                    new AudioItemInfoRunnableAlt(Audio509500.this, track).run();
                } else {
                    new AudioInfoCallbackAlt(Audio509500.this, track).onTrackInfo(info);
                }
            }
        };
        if (track.isAsset()) {
            AssetTagTask task = new AssetTagTask(listener);
            infoTask = task;
            try {
                // Asset tracks live under the playlist folder. A missing asset throws IOException
                // and shows the error instead.
                task.execute(getAssets().openFd(playlist.folder + "/" + track.uri));
            } catch (IOException e) {
                e.printStackTrace();
                new AudioErrorRunnableAlt(this).run();
            }
        } else {
            UrlTagTask task = new UrlTagTask(listener);
            infoTask = task;
            task.execute(track.uri);
        }
        return true;
    }

    /**
     * Shows a live stream's status with the track's title and description.
     */
    void showTrackInfo(AudioItem item, StreamInfo info) {
        removeDialog(3);
        hideProgressBar();
        String separator = System.getProperty("line.separator");
        // For a title "Morning" and a stream name "Radio", the title becomes Morning, two line
        // separators, then Radio; an empty stream name leaves just Morning.
        trackInfoTitle = info.getStreamName().length() > 0 ? item.title + separator + separator + info.getStreamName() : item.title;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // Any non-zero online value counts as online; the status, listener, peak, max and bitrate
        // lines are joined by the line separator.
        trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                + separator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                + separator + getString(R.string.metadata_max_listeners, info.maxListeners)
                + separator + getString(R.string.metadata_bitrate, info.bitrate);
        trackInfoDescription = item.description;
        updateTrackInfo();
        // Stays true until the dialog's OK button clears it.
        showingTrackInfo = true;
        showDialog(2);
    }

    /**
     * The lookup shown by progress dialog 3 is over.
     */
    void hideProgressBar() {
        infoTask = null;
    }

    void showTrackInfoOnUiThread() {
        // Lets callers on other threads open the info dialog, since dialogs must be shown on the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog(2);
            }
        });
    }

    /**
     * Puts the track info into the info dialog's views, each section hidden while it is empty.
     */
    void updateTrackInfo() {
        // The view exists only after dialog 2 has been created once; onPrepareDialog calls this
        // again each time it is shown.
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                ? trackInfoTitle : getString(R.string.track_has_no_title));
        String[] texts = {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
        for (int i = 0; i < SECTIONS.length; i++) {
            // A null or empty text hides its heading, divider and text; an empty album, for
            // example, hides all three album views.
            int visibility = texts[i] != null && texts[i].length() > 0 ? View.VISIBLE : View.GONE;
            for (int id : SECTIONS[i]) {
                trackInfoView.findViewById(id).setVisibility(visibility);
            }
            ((TextView) trackInfoView.findViewById(SECTIONS[i][2])).setText(texts[i]);
        }
        // The dialog is reused, so it is scrolled back to the top for each track.
        trackInfoView.scrollTo(0, 0);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Built once and reused by showDialog(2), so the views are kept for updateTrackInfo.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Cancelling the progress dialog also stops the running lookup so its result
                    // cannot open dialog 2 later.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                    }
                    // Removed rather than just dismissed, so the next showDialog(3) builds a new
                    // dialog.
                    removeDialog(3);
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            updateTrackInfo();
        }
    }
}
