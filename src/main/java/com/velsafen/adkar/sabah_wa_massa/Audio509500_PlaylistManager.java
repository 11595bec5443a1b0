package com.velsafen.adkar.sabah_wa_massa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling playlist
 * tasks in a background thread, and sending notifications of their progress
 * using local broadcasts.
 * This allows slower actions to be performed in the background while keeping the user interface
 * responsive.
 * 
 * Intents sent to this service must have an action from this list:
 * <ul>
 * <li><code>{@link Audio509500_PlaylistManager#ACTION_SAVE}</code> to save the Playlist to file
 * when it has already been loaded or expanded, and is ready to be saved to file</li>
 * <li><code>{@link Audio509500_PlaylistManager#ACTION_LOAD}</code> to load a Playlist from file</li>
 * <li><code>{@link Audio509500_PlaylistManager#ACTION_EXPAND}</code> to expand a
 * Playlist by adding info from resource arrays</li>
 * <li><code>{@link Audio509500_PlaylistManager#ACTION_CANCEL}</code> to cancel initializing the
 * Playlist</li>
 * </ul>
 * <p>
 * The service will deliver notifications of its progress using a local broadcasts with one of the
 * following intent actions:
 * <ul>
 * <li><code>{@link Audio509500_PlaylistManager#BROADCAST_ERROR}</code> when an error
 * occurs</li>
 * <li><code>{@link Audio509500_PlaylistManager#BROADCAST_PLAYLIST_LOADED}</code> when
 * a Playlist has been successfully loaded</li>
 * <li><code>{@link Audio509500_PlaylistManager#BROADCAST_PLAYLIST_EXPANDED}</code> when
 * a Playlist has been successfully expanded</li>
 * <li><code>{@link Audio509500_PlaylistManager#BROADCAST_PLAYLIST_SAVED}</code> when
 * a Playlist has been successfully saved</li>
 * <li><code>{@link Audio509500_PlaylistManager#BROADCAST_PLAYLIST_NOT_LOADED}</code> when
 * a Playlist failed to load</li>
 * </ul>
 * </p>
 * <p>
 * These intents should be received by subscribing to the local broadcast manager.
 * </p>
 * 
 * <p>
 * The object instance of the loaded playlist (obtainable using the static method
 * <code>{@link #getPlaylist()}</code>) should be treated as a singleton and is only updated when
 * the playlist manager is loading or expanding a playlist.
 * </p>
 * 
 */
public class Audio509500_PlaylistManager extends IntentService {
    /**
     * PREFIX must stay declared above the ACTION_ and BROADCAST_ constants. Static fields are
     * initialised in textual order, so moving it below them would build names such as
     * "nullaction.LOAD".
     */
    private static final String PREFIX = getActionPrefix();
    /**
     * Prefix of the intent-extra names.
     */
    private static final String EXTRA_PREFIX = "com.velsafen.adkar.sabah_wa_massa.PlaylistManager.";
    /**
     * Action for an Intent requesting the PlaylistManager to load the Playlist
     * from <code>PlaylistManager.extra.FILENAME</code>.
     * 
     * @see #BROADCAST_PLAYLIST_LOADED
     * @see #BROADCAST_ERROR
     */
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    /**
     * Action for an Intent requesting the PlaylistManager to expand the Playlist
     * by adding info from resource arrays.
     * 
     * @see #BROADCAST_PLAYLIST_EXPANDED
     * @see #BROADCAST_ERROR
     */
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    /**
     * Action for an Intent requesting the PlaylistManager to save the Playlist.
     * 
     * @see #BROADCAST_PLAYLIST_SAVED
     * @see #BROADCAST_ERROR
     */
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    /**
     * Action for an Intent requesting the PlaylistManager to cancel loading or expanding.
     * 
     * @see #BROADCAST_ERROR
     */
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Local broadcast action for when the Playlist fails to load.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Local broadcast action for when the Playlist is successfully loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Local broadcast action for when the Playlist is successfully expanded with info from
     * resource arrays, and is ready to be used.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Local broadcast action for when the Playlist is successfully saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Local broadcast action when an error occurs in trying to load, expand or save the Playlist.
     * The attached data bundle's {@link #EXTRA_STATUS} provides more info.
     * 
     * @see #EXTRA_STATUS
     */
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Filename of the playlist file
     * 
     * @hide Used to identify which playlist was loaded or saved in the <code>BROADCAST_</code> intents
     */
    protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Maximum de-serialization age of the playlist in milliseconds
     * 
     * @hide Used to determine if the loaded playlist is still fresh
     */
    protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Resource ID for a String array of mp3 file resource for building a
     * {@link Playlist.PlaylistBuilder}.
     * <p>
     * Provided as an intent-extra.
     * </p>
     * 
     * @hide This is only used internally when one of the expansion actions is called.
     */
    protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    /**
     * Resource ID for a String array of titles for building a
     * {@link Playlist.PlaylistBuilder}.
     * <p>
     * Provided as an intent-extra.
     * </p>
     * 
     * @hide This is only used internally when one of the expansion actions is called.
     */
    protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    /**
     * Resource ID for a String array of descriptions for a {@link Playlist.PlaylistBuilder}
     * <p>
     * Provided as an intent-extra.
     * </p>
     * 
     * @hide This is only used internally when one of the expansion actions is called.
     */
    protected static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    /**
     * Resource ID for an String array of track types when expanding the playlist
     * <p>
     * Provided as an intent-extra.
     * </p>
     * 
     * @hide This is only used internally when one of the expansion actions is called.
     */
    protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Boolean extra telling whether the expanded playlist is to be saved to
     * <code>PlaylistManager.extra.FILENAME</code>.
     */
    protected static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Playlist ID for an associated Playlist in a broadcast. A string
     * extra.
     * <p>
     * Provided as an intent-extra.
     * </p>
     * 
     * @hide Used to identify a playlist in the <code>BROADCAST_</code> intents.
     */
    protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * A string extra with the name of the last known {@link PlaylistStatus}.
     * <p>
     * Provided as an intent-extra.
     * </p>
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * The status is also persisted here so that the static checks, which only have a Context, can
     * read it from any component.
     */
    public static final String SHAREDPREFS_PLAYLIST_MANAGER =
        "com.velsafen.adkar.sabah_wa_massa.Audio509500.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";

    /**
     * Reference to the shared playlist for static methods
     */
    private static Playlist sharedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Read by onDestroy and broadcastError. It mirrors the value persisted in shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled; // flag set in onStartCommand

    public Audio509500_PlaylistManager() {
        super("Audio509500_PlaylistManager");
    }

    /**
     * Helper method to construct a playlist manager intent with initial values for the intent
     * in only the <code>ACTION_LOAD</code> case. Other intents must be created with
     * the new Intent(Context, Class<?>) constructor.
     * 
     * @param ctxt
     *            The context creating the intent.
     * @param filename
     *            filename of the playlist to load
     * @return an Intent with the action and extra parameters set
     */
    static Intent createLoadIntent(Context ctxt, String filename) {
        final Intent intent;
        // An explicit intent, so only this service receives it.
        intent = new Intent(ACTION_LOAD, null, ctxt, Audio509500_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. Loads started through this
        // helper therefore never become STALE, unlike intents without this extra, which default to
        // one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "com.velsafen.adkar.sabah_wa_massa.Audio509500.PlaylistManager" + ".";
    }

    /**
     * Loads a playlist from storage
     * 
     * @param filename
     *            name of the local file where the playlist is saved
     * @return Playlist if successful loaded, or null otherwise
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;
        Playlist playlist = null;
        try {
            long startMilli = System.currentTimeMillis();
            loader.load(this, filename); // loader throws the exception
            // A cancelled open returns null without changing the status; a failed one is
            // reported as ERROR_LOADING by the NOT_LOADED broadcast.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            long ageMilli = startMilli - loader.savedTime;
            // The check only runs when maxAgeMilliSecs is positive. A negative age, meaning the
            // saved time is later than the start time, also counts as stale. With the one-day
            // default of 86400000, a file saved 90000000 ms earlier is STALE.
            if ((maxAgeMilliSecs > 0) && ((ageMilli < 0) || (ageMilli > maxAgeMilliSecs))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // Deserialize into the playlist
            playlist = loader.getPlaylist(this); // loader throws the exception
            // FRESH is persisted before AudioService is notified and before the LOADED broadcast
            // is sent.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns true if the status is <code>{@link PlaylistStatus#EXPANDING}</code>.
     * 
     * @return true if the status is <code>{@link PlaylistStatus#EXPANDING}</code>, or false
     *         otherwise.
     */
    static boolean isExpanding(ContextWrapper ctxt) {
        // The status comes from shared preferences, so a state persisted before the process ended,
        // such as LOADING, remains until the next setStatus.
        return getStatus(ctxt) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the status is <code>LOADING</code> or
     * <code>EXPANDING</code>.
     * 
     * @return true if the status is <code>LOADING</code> or
     *         <code>EXPANDING</code>, or false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
        final PlaylistStatus status = getStatus(ctxt);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the status is <code>{@link PlaylistStatus#SAVING}</code> or
     * <code>{@link PlaylistStatus#EXPANDING}</code>.
     * 
     * @return true if the status is <code>SAVING</code> or <code>EXPANDING</code>, or false
     *         otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctxt) {
        final PlaylistStatus status = getStatus(ctxt);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * @return the shared playlist
     */
    static Playlist getPlaylist() {
        return sharedPlaylist;
    }

    static PlaylistStatus getStatus(ContextWrapper ctxt) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = ctxt.getSharedPreferences(
            SHAREDPREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        // A missing key yields UNKNOWN. valueOf throws IllegalArgumentException for a stored name
        // that no longer matches a PlaylistStatus constant, so renaming constants breaks
        // previously stored values.
        if ((preferences != null) && preferences.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS,
                PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static void setPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        IOException ioe = null;
        // A null playlist, or a null or empty filename, fails without touching the loader.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // This reuses the loader field, so onDestroy sees SAVING and leaves this loader running.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try {
            loader.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            ioe = e;
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        // The error was already broadcast in the catch block. SAVED is only reached when save
        // returned normally.
        if (ioe == null) {
            setStatus(PlaylistStatus.SAVED);
            // Send saved broadcast
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Send filename with broadcast
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences(SHAREDPREFS_PLAYLIST_MANAGER,
            Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so getStatus sees the new value as soon as
                // setStatus returns. This runs on the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is sent, so callers must call setStatus before broadcastError. Null
        // filename or playlistId values are left out of the intent.
        intent.putExtra(Audio509500_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(Audio509500_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(Audio509500_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this local manager, so they stay within the app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the loader unless it is saving
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isBusy() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Expander can always be cancelled
        if ((expander != null) && (expander.isBusy() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * onHandleIntent does not return until the incoming intent processing is complete
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String filename;
            if (ACTION_LOAD.equals(action)) { // Load the Playlist from file
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
                // The status moves from LOADING to ERROR_LOADING here, before any file access.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Call the playlist loading method
                final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Cancellation wins over a successful read. The loaded playlist is then not stored
                // in sharedPlaylist, and an error broadcast is sent instead.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    Intent newIntent = new Intent();
                    newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is only replaced on a successful, uncancelled load.
                    sharedPlaylist = playlist;
                    // Pass filename and playlist id back with broadcast
                    newIntent.putExtra(EXTRA_FILENAME, filename);
                    newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(newIntent);
                }
                else {
                    Intent newIntent = new Intent();
                    newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Pass status and filename back with broadcast
                    newIntent.putExtra(EXTRA_STATUS, status.name());
                    newIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(newIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) { // Expand the Playlist using
                // local
                // XML resources
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                // Each resource ID defaults to 0 when its extra is absent. 0 is not a valid
                // resource ID, so all four extras must name real string-array resources.
                int fileResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                Playlist newPlaylist = null;
                // Get the incoming playlist
                Playlist playlist = sharedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured here for the error broadcasts that follow the build.
                final String playlistId = playlist.id;
                // Get the parameters in the intent
                fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving is only considered when the filename extra is not an empty string. A
                // missing (null) filename passes this test, but savePlaylist then rejects it with
                // ERROR_SAVING.
                if (!"".equals(saveFilename))
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Expanding using the resources supplied
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expanded playlist keeps the id and title of the loaded one.
                        // Description, language, category and version are copied below.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(fileResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.language = playlist.language;
                            expander.category = playlist.category;
                            expander.version = playlist.version;
                            expander.folder = playlist.folder;
                            newPlaylist = expander
                                .addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after the build because onStartCommand or onDestroy may cancel the
                // expander from another thread while addTracks runs.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                    Intent newIntent = new Intent();
                    newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Pass playlist id back with broadcast
                    sharedPlaylist = newPlaylist;
                    newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(newIntent);
                    // The save runs after the EXPANDED broadcast. The status then moves on to
                    // SAVING and ends as SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, saveFilename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) { // Save the Playlist to file
                // savePlaylist sets SAVING again. It reports ERROR_SAVING if no playlist has been
                // loaded or expanded yet.
                setStatus(PlaylistStatus.SAVING);
                // Get the filename of extra where to save the playlist
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sharedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) // Cancelling is handled in onStartCommand
            {
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) // Cancel any Playlist actions
            {
                // onStartCommand runs on the main thread while onHandleIntent runs on the worker
                // thread. That is why this flag and the loader and expander fields are volatile.
                // The flag stays true for the rest of this instance's life, so any LOAD or EXPAND
                // still handled by it reports a cancellation.
                cancelled = true;
                // Ask the loader to stop loading
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)// Ask the expander to stop expanding.
                    expander.cancel();
                // stopSelf() without a start ID stops the service even with intents still queued.
                // onDestroy then cancels a running loader or expander.
                stopSelf(); // Needed to stop the service
            }
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent deliberately
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);

    }
}
