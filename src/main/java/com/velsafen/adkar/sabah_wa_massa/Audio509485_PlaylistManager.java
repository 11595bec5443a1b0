/*
 * Loads, expands and saves the playlist on the IntentService worker thread, which handles queued
 * intents one at a time. LOAD reads a saved file, rejects it if too old, stores it in the static
 * currentPlaylist and broadcasts the outcome. EXPAND builds tracks from four string-array
 * resources onto currentPlaylist, informs AudioService and can save the result. SAVE writes
 * currentPlaylist. Each step writes its status to a field and to private preferences, so other
 * components can query it through the static getters. CANCEL is handled on the main thread in
 * onStartCommand, where it sets flags that the worker checks.
 */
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
 * IntentService that loads, expands and saves the current playlist in the 
 * background and reports the outcome through local broadcasts. The last 
 * status is also kept in the shared preferences.
 */
public class Audio509485_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast action below begins with this prefix, while the extra keys do
	 * not.
	 */
	private static final String ACTION_PREFIX = 
			"com.velsafen.adkar.sabah_wa_massa.Audio509485.PlaylistManager.";
	/**
	 * Private preferences file that holds only the STATUS key.
	 */
	private static final String PREFS_NAME = 
			"com.velsafen.adkar.sabah_wa_massa.Audio509485.PlaylistManager";
	private static final String STATUS = "STATUS";

	private static final String ACTION_LOAD = 
			"com.velsafen.adkar.sabah_wa_massa.Audio509485.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = 
			"com.velsafen.adkar.sabah_wa_massa.Audio509485.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = 
			"com.velsafen.adkar.sabah_wa_massa.Audio509485.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = 
			"com.velsafen.adkar.sabah_wa_massa.Audio509485.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = 
			"com.velsafen.adkar.sabah_wa_massa.Audio509485.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = 
			"com.velsafen.adkar.sabah_wa_massa.Audio509485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = 
			"com.velsafen.adkar.sabah_wa_massa.Audio509485.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = 
			"com.velsafen.adkar.sabah_wa_massa.Audio509485.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = 
			"com.velsafen.adkar.sabah_wa_massa.Audio509485.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = 
			"com.velsafen.adkar.sabah_wa_massa.PlaylistManager.extra.FILENAME";
	/**
	 * Maximum age of the saved file. A value of 0 or less accepts any age; when the extra is
	 * absent, LOAD uses 24 hours.
	 */
	private static final String EXTRA_MILLISECS = 
			"com.velsafen.adkar.sabah_wa_massa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = 
			"com.velsafen.adkar.sabah_wa_massa.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = 
			"com.velsafen.adkar.sabah_wa_massa.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = 
			"com.velsafen.adkar.sabah_wa_massa.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
			"com.velsafen.adkar.sabah_wa_massa.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.velsafen.adkar.sabah_wa_massa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.velsafen.adkar.sabah_wa_massa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.velsafen.adkar.sabah_wa_massa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
    /**
     * Volatile because onStartCommand writes it on the main thread and onHandleIntent reads it on
     * the worker. It stays set for the life of this service instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Last status set. Its name is sent in NOT_LOADED and ERROR broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static, so it outlives each service instance and is shared with setPlaylist and getPlaylist.
     */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcaster;
    
    public Audio509485_PlaylistManager() {
        super("Audio509485_PlaylistManager");
    }

    /**
     * Creates an explicit Intent that loads the given playlist file, 
     * whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The 0 max age turns off the staleness check for this load.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio509485_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
        // Broadcasts need this instance, so they can only be sent after onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
		/*
		 * Cancel a load or an expansion that is still running, unless 
		 * the playlist is being saved.
		 */
    	if (status != PlaylistStatus.SAVING &&
    			loader != null && 
    			(loader.isBusy() || loader.isPending())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isBusy() || expander.isPending())) {
    		expander.cancel();
    	}
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
        		// LOADING is stored before validation so that getStatus reports the work as in
        		// progress.
        		setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // The 24-hour default is 86,400,000 ms.
		        long maxAge = intent.getLongExtra(EXTRA_MILLISECS, 24L * 60L * 60L * 1000L);
		        if (filename == null || "".equals(filename)) {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        	broadcastError(filename, null);
		        	return;
		        }
	        	Playlist newPlaylist = loadPlaylist(filename, maxAge);
	            // Any of the three signals counts. The expander field may still hold the builder
	            // from an earlier EXPAND, so its cancellation is checked here as well.
	            if (cancelled || 
	            		(loader != null && loader.isCancelled()) || 
	            		(expander != null && expander.isCancelled())) {
	        		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            	broadcastError(filename, null);
	            	return;
	            }
	            
	    		if (newPlaylist != null) {
	    			if (newPlaylist != null) {
	    				final Intent broadcastIntent = new Intent();
	    				broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
	    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				// currentPlaylist changes only on a successful load, and the status stays
	    				// FRESH as set by loadPlaylist.
	    				currentPlaylist = newPlaylist;
	    				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	    				broadcaster.sendBroadcast(broadcastIntent);
	    			}
					return;
	    		} else {
	    			// The status extra tells receivers why the load returned nothing, such as
	    			// STALE, NOT_FOUND or ERROR_LOADING.
	    			final Intent broadcastIntent = new Intent();
	    			broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
	    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    			broadcaster.sendBroadcast(broadcastIntent);
	    			return;
	    		}
            } else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
	    			// Expands whatever currentPlaylist holds, whether it came from a previous LOAD
	    			// or from setPlaylist().
	    			Playlist p = currentPlaylist;
	    			String pid = null;
	    			if (p == null) {
        	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, null);
	    			} else {
	        			pid = p.id;
	        			Playlist expandedPlaylist = null;
	                    // Missing extras default to resource id 0. getStringArray throws
	                    // Resources.NotFoundException for an invalid id, and that exception is not
	                    // caught here.
	                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                    // A null filename passes this test, and savePlaylist then rejects it with
	                    // ERROR_SAVING.
	                    boolean saveAfterward = !"".equals(filename) && 
	                    		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                    
	        			if (cancelled) {
	        	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        				broadcastError(null, p.id);
	        				return;
	        			} else if (p != null) {
	        				Resources r = getResources();
	        	            if (r != null) {
	                			// A new builder is made for each expansion, keeping the playlist's
	                			// id and name and copying its remaining metadata below.
	                			expander = new Playlist.PlaylistBuilder(p.id, p.name);
	                			if (expander != null) {
		                			final String[] files = r.getStringArray(filesResId);
		                			final String[] titles = r.getStringArray(titlesResId);
		                			final String[] descriptions = r.getStringArray(descriptionsResId);
		                			final String[] types = r.getStringArray(typesResId);
		                			
		                    		expander.creator = p.creator;
		                    		expander.info = p.info;
									expander.annotation = p.annotation;
		                    		expander.image = p.image;
		                    		expander.folder = p.folder;
		                			
		                			expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
	                			}
	        	            }
	        			}
	        			
	        			// A cancel that arrives while tracks are being added is reported as
	        			// CANCELLED_EXPANDING even if build returned a playlist.
	        			if (expander != null && expander.isCancelled()) {
	        	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        				broadcastError(null, pid);
	        				return;
	        			}
	                	
	                	if (expandedPlaylist != null) {
	                		setStatus(PlaylistStatus.EXPANDED);

	                		// AudioService is told before the broadcast goes out.
	                		AudioService.onPlaylistExpanded(expandedPlaylist);
	                		
	                        if (expandedPlaylist != null) {
	                			final Intent broadcastIntent = new Intent();
	                			broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	                			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                			// The expanded playlist replaces the current one, so a later SAVE
	                			// writes the expanded version.
	                			currentPlaylist = expandedPlaylist;
	                			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                			broadcaster.sendBroadcast(broadcastIntent);
	                        }
	                        
	    	        		// The save runs on the same worker step, so the status moves from
	    	        		// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
	    	        		if (saveAfterward) {
	    	        			savePlaylist(expandedPlaylist, filename);
	    		            }
	                	} else {
	                		setStatus(PlaylistStatus.ERROR_EXPANDING);
	                		broadcastError(null, pid);
	                	}
	    			}
            } else if (ACTION_SAVE.equals(action)) {
        		setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This saves whatever currentPlaylist holds at the moment the intent is handled.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// This operation is handled in onStartCommand(). 
            }
		}
	}

	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			//Fall through to the error condition at the bottom...
		} else {
        	setStatus(PlaylistStatus.SAVING);
    		// The loader field now holds this save loader. onDestroy skips cancelling it while the
    		// status is SAVING.
    		loader = new Playlist.PlaylistLoader(p);
    		if (loader == null) {
    			return;
    		} else {
            	try {
            		// Success returns early, so the error lines at the bottom run only for bad
            		// input or an IOException.
            		loader.save(this, filename);
            		setStatus(PlaylistStatus.SAVED);
        			final Intent broadcastIntent = new Intent();
        			broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        			broadcaster.sendBroadcast(broadcastIntent);
        			return;
            	} catch (IOException ioe) {
            		ioe.printStackTrace();
            	}
            	//Else fall to the error condition at the bottom, below.
    		}
		}
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
    
    /**
     * Load playlist from the internal storage.
     * 
     * @param filename - the file name 
     *        (not null or empty)
     * @param maxAgeInMillis - the maximum age of the saved data, 
     *        or 0 or less for any age
     * @return the loaded playlist, or null if it is cancelled, 
     *         stale, missing or could not be read
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        // The loader is kept in the field so that a CANCEL handled on the main thread can reach
        // it.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
        	return null;
        } else {
        	try {
                // The age is measured from when loading began.
                final long startTime = System.currentTimeMillis();
	    		loader.load(this, filename);
	    		if (loader.isCancelled() || loader.hasFailed()) {
	    			if (loader.hasFailed()) {
	    				setStatus(PlaylistStatus.ERROR_LOADING);
	    			}
                	return null;
	    		} else {
	    			long playlistAge = startTime - loader.savedTime;
	    			// For example, a file saved 25 hours ago with a 24-hour limit has an age of
	    			// 90,000,000 ms, which is over 86,400,000, so it is STALE. A negative age,
	    			// meaning a saved time in the future, is also treated as stale.
	    			if (maxAgeInMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeInMillis)) {
	    				setStatus(PlaylistStatus.STALE);
	    				return null;
	    			}
	    		}
	    		Playlist playlist = loader.getPlaylist(this);
	    		setStatus(PlaylistStatus.FRESH);
	    		AudioService.onPlaylistLoaded(playlist);
	    		return playlist;
        	} catch (FileNotFoundException fnfe) {
        		setStatus(PlaylistStatus.NOT_FOUND);
	    		return null;
        	} catch (IOException ioe) {
        		ioe.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    		return null;
        	}
        }
    }

    /**
     * commit writes synchronously on the worker thread, so getStatus sees the new value as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	
		/*
		 * Persist the status name in the shared preferences.
		 */
		final SharedPreferences sp = 
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor pe = sp.edit();
			if (pe != null) {
				pe.putString(STATUS, newStatus.name());
				pe.commit();
			}
		}
    }

	/**
	 * The filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL takes effect even
		// while the worker is busy. The intent is still passed to super, which queues it, and
		// onHandleIntent then ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				//Handled here because onHandleIntent() runs the queued 
				//intents one at a time and may still be busy.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

    /**
     * Lets other code supply the playlist that EXPAND or SAVE will use, without a LOAD.
     */
    static void setPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so they work from any ContextWrapper without the
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
	    PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper cw) {
	    PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
	    PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus getStatus(ContextWrapper cw) {
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		final PlaylistStatus retVal;
	    final SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if ((sp == null) || !sp.contains(STATUS)) {
	    	retVal = defaultStatus;
	    } else {
	    	// Enum.valueOf throws IllegalArgumentException if the stored name matches no
	    	// PlaylistStatus constant.
	    	retVal = PlaylistStatus.valueOf(sp.getString(STATUS, defaultStatus.name()));
	    }
		return retVal;
	}
}
