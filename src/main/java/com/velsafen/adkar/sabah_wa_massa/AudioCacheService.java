/*
 * Keeps one in-memory map of cached audio items for a named cache file, and drives separate
 * loader, saver, downloader and updater services, reacting to the local broadcasts they send back.
 * Requests come in two ways: start intents (save, load, download, delete) through onStartCommand,
 * and the CacheController methods reached through the binder from onBind. Each download holds a
 * slot counted in activeDownloads while a foreground notification shows progress. When the last
 * slot is released, the map is saved if it changed after the start of the last completed save.
 * Maps reach the loader and saver through a static table keyed by cache filename. Every status
 * change on the working map stamps lastChangeTime and is broadcast again as STATUS_CHANGE.
 */
package com.velsafen.adkar.sabah_wa_massa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.velsafen.adkar.sabah_wa_massa.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lifecycle: onCreate creates the notification channel, attaches the status listener and registers
 * four local receivers. onDestroy unregisters them, saves if dirty, then detaches the listeners
 * from the working map and drops it.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Shared by every instance and keyed by cache filename. putCacheMap creates it lazily as a
     * ConcurrentHashMap, so it stays null until the first non-empty put, and getCacheMap returns
     * null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * A cache file to load once the running save ends. The saver receiver starts it on SAVED,
     * CANCELLED or ERROR and then clears it, and startLoad clears it when it loads that same name.
     */
    private String nextFile = "";
    /**
     * File the loader is working on, empty when idle. startLoad drops a second request for the
     * same name. Loader CANCELLED, FILE_NOT_FOUND and ERROR replies are acted on only when they
     * name it.
     */
    private String loadingFile;
    /**
     * File the saver is working on, empty when idle. startSave drops a second request for it, and
     * saver replies count only when they name it.
     */
    private String savingFile;
    /**
     * Cache file whose contents cacheMap holds. download and cancelDownload send it as
     * AUDIO_CACHE_FILENAME, and FileDownloaderReceiver compares replies against it.
     */
    private String currentFile = "";
    /**
     * Keys this service handed to a downloader and has not yet seen finish. It is kept null rather
     * than empty, because removePending drops the set once it empties.
     */
    private Set<String> pendingDownloads = null;
    /**
     * Built once and reused, so each progress update only changes the text and the bar.
     */
    private NotificationCompat.Builder notificationBuilder = null;
    private NotificationManager notificationManager = null;
    /**
     * Number of download calls holding the foreground notification. onDownloadFinished lowers it
     * and clamps it at zero.
     */
    private int activeDownloads = 0;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    private AudioCacheSaverReceiver saverReceiver = null;
    private FileDownloaderReceiver downloaderReceiver = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;
    /**
     * Time of the last map change, set by mapStatusListener and by completed loads. hasChanged
     * compares it with lastSaveTime.
     */
    private long lastChangeTime = 0L;
    /**
     * Advanced only by a SAVED reply, to the save's start time. Example: a save starts at 1000, a
     * change lands at 1500 and SAVED arrives at 2000; lastSaveTime becomes 1000, which is less
     * than 1500, so the cache is still dirty.
     */
    private long lastSaveTime = 0L;
    /**
     * When the running save started; a SAVED reply stamps the cache as saved from then on.
     */
    private long saveStartTime = 0L;
    /**
     * When non-null, mapStatusListener passes every status change on to it after broadcasting.
     */
    private StatusListener statusListener;
    /**
     * Set in onCreate. All receivers and broadcast helpers use it, so traffic stays inside this
     * app process.
     */
    LocalBroadcastManager broadcastManager = null;
    /**
     * Handles AudioCacheLoader replies. Replies with MERGE_AND_DELETE answer mergeAndDelete and
     * fold another file's map into the working one. Other replies answer startLoad.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("com.velsafen.adkar.sabah_wa_massa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.velsafen.adkar.sabah_wa_massa.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.velsafen.adkar.sabah_wa_massa.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // mergeLoadedCache returns false when the file is the current one or has
                        // no map in the static table; nothing is stamped or broadcast then.
                        if (mergeLoadedCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only if the service still points at that file,
                        // so a reply for a file the service has since left is ignored. With
                        // transferCache true, entries in the map in use are merged into the loaded
                        // map before it is swapped in.
                        if (filename.equals(currentFile)) {
                            selectCache(filename, true);
                            if (filename.equals(nextFile)) {
                                nextFile = "";
                            }
                            // Stamping the change makes hasChanged true, so the merged result is
                            // written back by the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Clearing loadingFile lets a later startLoad for this same file go
                            // through.
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.velsafen.adkar.sabah_wa_massa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.velsafen.adkar.sabah_wa_massa.extra.FILENAME");
                // Cancel if loading file.
                if (filename != null && filename.equals(loadingFile)) {
                    // Only the load in flight produces a CANCELLED broadcast; a reply naming any
                    // other file is dropped.
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.velsafen.adkar.sabah_wa_massa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.velsafen.adkar.sabah_wa_massa.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.velsafen.adkar.sabah_wa_massa.extra.MERGE_AND_DELETE", false);
                // A merge source that doesn't exist is recorded in shared preferences, so
                // mergeAndDelete won't ask the loader for it again.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    // The generic error carries an empty FILE extra, not the filename that failed.
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.velsafen.adkar.sabah_wa_massa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.velsafen.adkar.sabah_wa_massa.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.velsafen.adkar.sabah_wa_massa.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are dropped with no broadcast and no not-found mark, so
                // mergeAndDelete can ask for that file again later.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheSaver replies to startSave. All three outcomes clear savingFile and then
     * start any waiting nextFile load, so a waiting load runs whether the save succeeded or not.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("com.velsafen.adkar.sabah_wa_massa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.velsafen.adkar.sabah_wa_massa.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Only a successful save advances lastSaveTime. A cancelled or failed save
                    // leaves the cache dirty, so a later saveIfChanged tries again.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        startLoad(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.velsafen.adkar.sabah_wa_massa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.velsafen.adkar.sabah_wa_massa.extra.FILENAME");
                // Cancel if saving file.
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        startLoad(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.velsafen.adkar.sabah_wa_massa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.velsafen.adkar.sabah_wa_massa.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        startLoad(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }
    /**
     * Mirrors FileDownloader events into the working map, the pending set, the notification and
     * outbound broadcasts. A reply is acted on when it names the current cache file or the key is
     * tracked in the working map. DOWNLOADED replies for other cache files are also forwarded to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            // This is the currentFile value at the time download or cancelDownload sent the
            // request. After a switch of cache file it names the old file.
            String filename = intent.getStringExtra("com.velsafen.adkar.sabah_wa_massa.extra.AUDIO_CACHE_FILENAME");
            // isCurrentFile means the broadcast names the same cache file as this service's
            // currentFile. In that case the event is applied even when the key is not yet tracked
            // in cacheMap.
            boolean isCurrentFile = filename != null && filename.equals(currentFile);
            if ("com.velsafen.adkar.sabah_wa_massa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.velsafen.adkar.sabah_wa_massa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.velsafen.adkar.sabah_wa_massa.extra.TO_PATH");
                        cacheMap.setState(fromUri, CacheState.DOWNLOADING);
                        // Registering the key here makes a later CANCELLED, ERROR or DOWNLOADED
                        // reply for it pass isQueued and release a slot.
                        addPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.velsafen.adkar.sabah_wa_massa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velsafen.adkar.sabah_wa_massa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.velsafen.adkar.sabah_wa_massa.extra.TO_PATH");
                        // The flag and the state are both set on the working map, even when only
                        // isCurrentFile let the reply in and the key was untracked.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setState(fromUri, CacheState.DOWNLOADED);
                        // The caller's PendingIntent fires after the map is updated. A cancelled
                        // PendingIntent is ignored and the rest of the reply still runs.
                        boolean doAutoplay = intent.getBooleanExtra("com.velsafen.adkar.sabah_wa_massa.extra.AUTOPLAY", false);
                        if (doAutoplay) {
                            PendingIntent p = intent.getParcelableExtra("com.velsafen.adkar.sabah_wa_massa.extra.AUTOPLAY_INTENT");
                            if (p != null) {
                                try {
                                    p.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // releasesSlot must be computed before removePending, because removing the
                        // key makes isQueued return false. Only downloads this service queued, or
                        // any download for the current file, release a slot through
                        // onDownloadFinished.
                        boolean releasesSlot = isCurrentFile || isQueued(fromUri);
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (releasesSlot) {
                            onDownloadFinished();
                        }
                    }
                    // This runs whether or not the working map tracks the key. A finished download
                    // for another cache file goes to AudioCacheUpdater, whose SAVED reply later
                    // reaches AudioCacheUpdaterReceiver. With no AUDIO_CACHE_FILENAME extra,
                    // sendSetDownloaded sends nothing.
                    if (!isCurrentFile) {
                        // Try to add to other cache.
                        String toPath = intent.getStringExtra("com.velsafen.adkar.sabah_wa_massa.extra.TO_PATH");
                        sendSetDownloaded(filename, fromUri, toPath, intent);
                    }
                }
            } else if ("com.velsafen.adkar.sabah_wa_massa.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.velsafen.adkar.sabah_wa_massa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.isTracked(fromUri)) {
                        // Both byte counts default to 0 when absent and are cast to int for the
                        // notification bar.
                        long progress = intent.getLongExtra("com.velsafen.adkar.sabah_wa_massa.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.velsafen.adkar.sabah_wa_massa.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.velsafen.adkar.sabah_wa_massa.extra.TO_PATH");
                        // Only the last path segment is shown. For example, /files/audio/a.mp3
                        // gives a.mp3.
                        String fileName = filePath != null ? fileNameOf(filePath) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // Uses the same id that download passed to startForeground, so the
                        // foreground notification itself is updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.velsafen.adkar.sabah_wa_massa.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velsafen.adkar.sabah_wa_massa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.isTracked(fromUri)) {
                        cacheMap.setState(fromUri, CacheState.CANCELLED);
                        // The same slot rule as DOWNLOADED applies; isQueued is read before
                        // removePending within this condition.
                        if (isCurrentFile || isQueued(fromUri)) {
                            removePending(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
            } else if ("com.velsafen.adkar.sabah_wa_massa.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.velsafen.adkar.sabah_wa_massa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.isTracked(fromUri)) {
                        cacheMap.setState(fromUri, CacheState.ERROR);
                        // A downloader message goes out in the FILE extra of the ERROR broadcast.
                        // broadcastErrorMessage, by contrast, puts text in ERROR_MESSAGE and the
                        // key in FILE.
                        String errorMessage = intent.getStringExtra("com.velsafen.adkar.sabah_wa_massa.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.velsafen.adkar.sabah_wa_massa.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentFile || isQueued(fromUri)) {
                            removePending(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheUpdater replies. sendSetDownloaded starts the updater for downloads that
     * belong to another cache file, and the KEY extra carries the source URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("com.velsafen.adkar.sabah_wa_massa.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.velsafen.adkar.sabah_wa_massa.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.velsafen.adkar.sabah_wa_massa.extra.PATH");
                    // Autoplay is honoured here too, because sendSetDownloaded copies the
                    // downloader's extras, PendingIntent included, into the updater request.
                    boolean doAutoplay = intent.getBooleanExtra("com.velsafen.adkar.sabah_wa_massa.extra.AUTOPLAY", false);
                    if (doAutoplay) {
                        PendingIntent p = intent.getParcelableExtra("com.velsafen.adkar.sabah_wa_massa.extra.AUTOPLAY_INTENT");
                        if (p != null) {
                            try {
                                p.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // Release the download slot if this service queued the download.
                    if (isQueued(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        onDownloadFinished();
                    } else {
                        // A download this service didn't queue is still reported as downloaded,
                        // but no slot is released.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.velsafen.adkar.sabah_wa_massa.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.velsafen.adkar.sabah_wa_massa.extra.KEY");
                // Cancellation and failure only release a slot held by this service; no broadcast
                // is sent.
                if (key != null && key.length() > 0 && isQueued(key)) {
                    removePending(key);
                    onDownloadFinished();
                }
            } else if ("com.velsafen.adkar.sabah_wa_massa.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.velsafen.adkar.sabah_wa_massa.extra.KEY");
                if (key != null && key.length() > 0 && isQueued(key)) {
                    removePending(key);
                    onDownloadFinished();
                }
            }
        }
    }
    /**
     * Writes to the static table. An empty or null filename is ignored, and a null map removes
     * that file's entry. The table is created on the first call.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }
    /**
     * Returns null for an empty name, a table not yet created or a file with no entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }
    /**
     * The working map calls this with the outcome of its own deletions. It turns a success into
     * DELETED and a failure into an ERROR broadcast whose localized message names the path.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(String key, String path, boolean isDeleted) {
            if (isDeleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Working map for currentFile. selectCache and mergeLoadedCache replace it, and onDestroy
     * nulls it. deleteListener is declared above, so it is already set when this initializer runs.
     * mapStatusListener is declared further down and is still null here, which is why onCreate
     * attaches it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Dirty when a change happened after the start of the last completed save. Equal timestamps
     * count as clean.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Saves under currentFile. startSave ignores the call when currentFile is empty or that file
     * is already being saved.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSave(currentFile, cacheMap);
        }
    }
    /**
     * Stores true under notfound_ plus the filename in the private AudioCacheService preferences.
     * mergeAndDelete reads the same key. apply writes it in the background, and nothing here ever
     * sets it back to false.
     */
    private static void markNotFound(Context ctx, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Only the filename travels in the intent; the map is put in the static table under that name
     * first. A request for the file already being saved is dropped, not queued.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null &&
                !filename.equals(savingFile)) {
            Intent saverServiceIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cacheMap);
            saverServiceIntent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.FILENAME", filename);
            savingFile = filename;
            // The start time is taken before the saver starts, so any change made during the save
            // stamps a later time and keeps the cache dirty.
            saveStartTime = System.currentTimeMillis();
            // Started as a foreground service through ContextCompat, which picks the right call
            // for the platform level.
            ContextCompat.startForegroundService(this, saverServiceIntent);
        }
    }
    /**
     * Makes filename the working cache. If the static table has no map for it, a fresh map is
     * installed under that name and a load is requested. Otherwise the stored map is adopted with
     * both listeners attached. currentFile is set at the end in both cases.
     */
    private void selectCache(String filename, boolean transferCache) {
        AudioCacheMap newMap = getCacheMap(filename);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = mapStatusListener;
            putCacheMap(filename, cacheMap);
            startLoad(filename);
        } else {
            newMap.deleteCallback = deleteListener;
            newMap.statusListener = mapStatusListener;
            // Selecting data that was just loaded in. Need to attach deleteCallback.
            if (transferCache && cacheMap != null && newMap != cacheMap) {
                // The adopted map takes entries from the map in use; mergeFrom decides which side
                // wins on a shared key.
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
        }
        currentFile = filename;
    }
    /**
     * Folds another cache file's loaded map into the working one and retires that file. The loaded
     * map takes the current entries, becomes the working map and is stored under currentFile. Its
     * source file is then deleted in the background, marked not found, and removed from the table.
     * Returns false for an empty name, the current file, or a file with no map in the table.
     */
    private boolean mergeLoadedCache(String loadedFile) {
        if (loadedFile != null && loadedFile.length() > 0) {
            if (!loadedFile.equals(currentFile)) {
                AudioCacheMap tmpMap = getCacheMap(loadedFile);
                if (tmpMap != null) {
                    // Set the deleteCallback.
                    if (tmpMap != null) {
                        tmpMap.deleteCallback = deleteListener;
                        tmpMap.statusListener = mapStatusListener;
                        if (tmpMap != cacheMap) {
                            if (cacheMap != null) {
                                tmpMap.mergeFrom(cacheMap);
                            }
                        }
                        cacheMap = tmpMap;
                        // Storing under currentFile means the next save of the current file writes
                        // the merged contents.
                        putCacheMap(currentFile, cacheMap);
                    }
                    // getFileStreamPath resolves the name in the app's private files directory,
                    // where the saved cache lives.
                    File file = getFileStreamPath(loadedFile);
                    final String path = file.getAbsolutePath();
                    if (file.exists()) {
                        // The delete result is ignored. markNotFound below runs either way, so the
                        // file will not be merged again even if it survives.
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public final void onResult(boolean result) {
                            }
                        });
                        deleteTask.execute(path);
                    }
                    markNotFound(this, loadedFile);
                    if (loadedFile != null && loadedFile.length() > 0 && cacheMaps != null) {
                        cacheMaps.remove(loadedFile);
                    }
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Uses the audio_cache channel that onCreate creates on Android O and later. It is ongoing and
     * alerts only once, so repeated progress updates stay quiet.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Removing an absent key does nothing. The set is nulled when it empties, so isQueued's null
     * check also covers the empty case.
     */
    private void removePending(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }
    /**
     * Releases one slot. Example: two downloads raise the counter to 2; the first finish leaves 1
     * and stays in the foreground; the second reaches 0, saves if dirty and removes the
     * notification. A release the counter never took, such as a current-file reply for a download
     * started elsewhere, goes to -1 and is clamped back to 0.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }
    /**
     * Takes the text after the last '/', or after the last backslash only when there is no '/'. A
     * path with neither separator comes back whole. For example, C:\a\b.mp3 gives b.mp3, and a
     * path ending in '/' gives an empty string.
     */
    private static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            return path.substring(index + 1);
        }
        return path;
    }
    /**
     * Saves the working map under the given name, whatever file it was loaded from.
     */
    private void saveCache(String filename) {
        startSave(filename, cacheMap);
    }
    /**
     * Each bind returns a new ServiceBinder wrapping this service as its CacheController.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<CacheController>(this);
    }
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from Android O. The channel has low importance, is
        // hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map that is the shared EMPTY instance is replaced too, so the service works on a map
        // of its own.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = mapStatusListener;

        if (downloaderReceiver == null) {
            // The filter lists CATEGORY_DEFAULT so replies carrying that category still match.
            // Every receiver below follows the same pattern and is registered only when its field
            // is still null.
            IntentFilter intentFilter = new IntentFilter("com.velsafen.adkar.sabah_wa_massa.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.velsafen.adkar.sabah_wa_massa.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.velsafen.adkar.sabah_wa_massa.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.velsafen.adkar.sabah_wa_massa.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.velsafen.adkar.sabah_wa_massa.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velsafen.adkar.sabah_wa_massa.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.velsafen.adkar.sabah_wa_massa.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.velsafen.adkar.sabah_wa_massa.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // loadingFile and savingFile start uninitialized, so they are set to empty once
                // their receivers listen; that makes the idle state an empty string.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velsafen.adkar.sabah_wa_massa.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.velsafen.adkar.sabah_wa_massa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.velsafen.adkar.sabah_wa_massa.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.velsafen.adkar.sabah_wa_massa.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velsafen.adkar.sabah_wa_massa.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.velsafen.adkar.sabah_wa_massa.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.velsafen.adkar.sabah_wa_massa.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }
    @Override
    public void onDestroy() {
        // Stop listening to downloads.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // Stop listening to saves.
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        // Stop listening for loads.
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        // Stop listening to Updates.
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFile was cleared above, so this final save isn't blocked by one already in flight.
        // The map stays in the static table for the saver after this instance drops its reference.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.velsafen.adkar.sabah_wa_massa.AudioCache.action.START")) {
            if (action.equals("com.velsafen.adkar.sabah_wa_massa.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.velsafen.adkar.sabah_wa_massa.extra.FILENAME");
                // An empty filename falls back to currentFile. If both are empty, startSave
                // ignores the request.
                if ((filename == null || filename.length() == 0) && currentFile != null &&
                        currentFile.length() > 0) {
                    filename = currentFile;
                }
                // With ONLY_IF_CHANGED the save runs only when hasChanged is true; without it, the
                // save is forced.
                boolean saveIfChanged = intent.getBooleanExtra("com.velsafen.adkar.sabah_wa_massa.extra.ONLY_IF_CHANGED", false);
                if (!saveIfChanged || hasChanged()) {
                    saveCache(filename);
                }
            } else if (action.equals("com.velsafen.adkar.sabah_wa_massa.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.velsafen.adkar.sabah_wa_massa.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFile != null &&
                        currentFile.length() > 0) {
                    filename = currentFile;
                }
                // This doesn't change currentFile, so the LOADED reply is applied only if the name
                // equals currentFile by then.
                startLoad(filename);
            } else if (action.equals("com.velsafen.adkar.sabah_wa_massa.AudioCache.action.SET_ITEM")) {
            } else if (action.equals("com.velsafen.adkar.sabah_wa_massa.AudioCache.action.DOWNLOAD")) {
                String audioPath = intent.getStringExtra("com.velsafen.adkar.sabah_wa_massa.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.velsafen.adkar.sabah_wa_massa.extra.OVERWRITE", false);
                boolean doAutoplay = intent.getBooleanExtra("com.velsafen.adkar.sabah_wa_massa.extra.AUTOPLAY", false);
                PendingIntent p = intent.getParcelableExtra("com.velsafen.adkar.sabah_wa_massa.extra.AUTOPLAY_INTENT");
                // The DOWNLOAD start intent takes the same path as a bound download call, and its
                // boolean result is dropped.
                download(audioPath, overwrite, doAutoplay, p);
            } else if (action.equals("com.velsafen.adkar.sabah_wa_massa.AudioCache.action.DELETE")) {
                String audioPath = intent.getStringExtra("com.velsafen.adkar.sabah_wa_massa.extra.FROM_URI");
                deleteCachedFile(audioPath);
            }
        }
        return START_NOT_STICKY;
    }
    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }
    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
    /**
     * Starts AudioCacheLoader for filename unless it is empty or already loading. loadingFile is
     * set before the start, so an immediate repeat call is dropped. Results come back to
     * AudioCacheLoaderReceiver.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0 &&
                !filename.equals(loadingFile)) {
            Intent loaderServiceIntent = new Intent(this, AudioCacheLoader.class);
            loaderServiceIntent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.FILENAME", filename);
            loadingFile = filename;
            startService(loaderServiceIntent);
            if (filename.equals(nextFile)) {
                nextFile = "";
            }
        }
    }
    /**
     * This setter and the two below forward to the working map and do nothing once onDestroy has
     * nulled it.
     */
    public final void setProgress2(final String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }
    public final void setStatus(final String key, CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }
    public final void setDownloaded(final String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }
    /**
     * Returns true when the key is already queued here, already cached on disk, or a download was
     * started. Returns false when the map is gone, the key is empty or the device is offline. A
     * started download keeps its slot until a downloader or updater reply releases it.
     */
    public final boolean download(String key, boolean overwrite, boolean doAutoplay, PendingIntent p) {
        if (isQueued(key)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The counter is incremented and foreground started before the cache and network checks,
        // so each early return below releases it again.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap != null && key != null && key.length() > 0) {
            // A cache entry counts only if its file still exists. Otherwise the key is downloaded
            // again to a fresh path.
            if (!overwrite && cacheMap.isCached(key)) {
                String path = cacheMap.getPath(key);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setState(key, CacheState.READY);
                    broadcastAlreadyInCache(key, path);
                    onDownloadFinished();
                    return true;
                }
            }
            if (NetworkState.isOnline()) {
                cacheMap.setState(key, CacheState.QUEUED);
                // The cache directory is created if missing, and the result of mkdirs is not
                // checked.
                new File(cacheMap.getDirectory()).mkdirs();
                // A new path is generated and stored first, so TO_PATH reads the stored value
                // back.
                String path = cacheMap.newPath(key);
                cacheMap.setPath(key, path);

                final Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.FROM_URI", key);
                i.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.TO_PATH", cacheMap.getPath(key));
                i.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.AUTOPLAY", doAutoplay);
                // Replies come back with this name, and FileDownloaderReceiver compares it with
                // currentFile to decide whether the reply belongs to the working cache.
                i.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.AUDIO_CACHE_FILENAME", currentFile);
                i.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.TIMESTAMP", System.currentTimeMillis());
                if (p != null) {
                    i.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.AUTOPLAY_INTENT", p);
                }
                // The downloader always gets false here. The overwrite argument only decides
                // whether the cache check above is skipped.
                i.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.OVERWRITE", false);
                ArrayList<String> unacceptableList = new ArrayList<String>();
                unacceptableList.add("text/html");
                i.putStringArrayListExtra("com.velsafen.adkar.sabah_wa_massa.extra.UNACCEPTABLE_MIME_TYPES", unacceptableList);
                startService(i);
                // Marking the key makes a repeat call return early and lets the replies release
                // this slot.
                addPending(key);
                return true;
            }
        }
        // This is reached when the map is gone, the key is empty or the device is offline; the
        // slot taken above is given back.
        onDownloadFinished();
        return false;
    }
    public final boolean queueDownload(String key) {
        return download(key, false, false, null);
    }
    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The slot is released later, when the
     * downloader's CANCELLED reply arrives.
     */
    public final void cancelDownload(final String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheState itemState = cacheMap.getState(key);
            if (itemState == CacheState.QUEUED ||
                    itemState == CacheState.DOWNLOADING) {
                Intent i = new Intent("com.velsafen.adkar.sabah_wa_massa.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                i.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.FROM_URI", key);
                i.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(i);
            }
        }
    }
    /**
     * Requires the device to be online and returns false otherwise. For a cached key it returns
     * true in every case: when the delete is started, when the file is already gone, and when the
     * stored path is empty. The background delete reports later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String key) {
        if (this.cacheMap != null && key != null && key.length() > 0 &&
                NetworkState.isOnline()) {
            if (this.cacheMap.isCached(key)) {
                final String path = this.cacheMap.getPath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public final void onResult(boolean result) {
                                // Runs when the delete task reports. cacheMap is read then, not
                                // captured, so it is the map current at that time, or none once
                                // the service is destroyed.
                                if (result) {
                                    if (cacheMap != null) {
                                        cacheMap.setDownloaded(key, false);
                                        cacheMap.setState(key, CacheState.READY);
                                    }
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(path);
                        return true;
                    } else {
                        // Already deleted.
                        cacheMap.setDownloaded(key, false);
                        cacheMap.setState(key, CacheState.READY);
                        return true;
                    }
                }
                return true;
            }
        }
        return false;
    }
    /**
     * Asks AudioCacheLoader to load another cache file so it can be merged into this one; the
     * reply carries MERGE_AND_DELETE and ends in mergeLoadedCache. filename must not be null. The
     * current file and files marked not found are skipped.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean skipLoad = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    skipLoad = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!skipLoad && !filename.equals(currentFile)) {
                final Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.FILENAME", filename);
                i.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.MERGE_AND_DELETE", true);
                startService(i);
            }
        }
    }
    /**
     * Switches the working cache, and the same name is a no-op. From no current file, the map in
     * use is carried into the new file's map. Otherwise the outgoing map is stored and saved under
     * its own name, then the new file is selected without carrying entries. With cacheMap null,
     * the new file is selected directly.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }
                putCacheMap(currentFile, cacheMap);
                saveCache(currentFile);
            }
            selectCache(filename, false);
        }
    }
    /**
     * Returns CacheItem.empty() once the map is gone, so callers always get an item.
     */
    public final CacheItem getCacheItem(String key) {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }
    public final boolean isTracked(String key) {
        return cacheMap != null ? cacheMap.isTracked(key) : false;
    }
    public final boolean isCached(String key) {
        return cacheMap != null ? cacheMap.isCached(key) : false;
    }
    public final String getCachePath(String key) {
        return cacheMap != null ? cacheMap.getPath(key) : "";
    }
    /**
     * Returns false for a null key and when nothing is pending.
     */
    final boolean isQueued(String audioPath) {
        return pendingDownloads != null && audioPath != null &&
                pendingDownloads.contains(audioPath);
    }
    /**
     * The ArraySet ignores duplicate keys, so queuing a key twice leaves one entry.
     */
    private void addPending(String audioPath) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(audioPath);
    }
    /**
     * Each broadcast helper sends a local broadcast with CATEGORY_DEFAULT; the action names the
     * event and the extras name the file or key.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.velsafen.adkar.sabah_wa_massa.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.velsafen.adkar.sabah_wa_massa.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.velsafen.adkar.sabah_wa_massa.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * This error has an empty FILE extra and no ERROR_MESSAGE, so receivers can't tell which item
     * failed.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.velsafen.adkar.sabah_wa_massa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    void broadcastErrorMessage(String audioPath, String error) {
        Intent intent = new Intent();
        intent.setAction("com.velsafen.adkar.sabah_wa_massa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.FILE", audioPath);
        broadcastManager.sendBroadcast(intent);
    }
    void broadcastAlreadyInCache(String audioPath, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.velsafen.adkar.sabah_wa_massa.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.FROM_URI", audioPath);
        intent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }
    void broadcastDownloading(String audioPath, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.velsafen.adkar.sabah_wa_massa.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.FROM_URI", audioPath);
        intent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }
    void broadcastDownloaded(String audioPath, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.velsafen.adkar.sabah_wa_massa.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.FROM_URI", audioPath);
        intent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }
    void broadcastDeleted(String audioPath, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.velsafen.adkar.sabah_wa_massa.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.FROM_URI", audioPath);
        intent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Attached to every map the service adopts. Each status change marks the cache dirty so the
     * next saveIfChanged writes it, then broadcasts the change and forwards it to statusListener.
     */
    private StatusListener mapStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String audioSrc, CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(audioSrc, state);
            if (statusListener != null) {
                statusListener.onStatusChanged(audioSrc, state);
            }
        }
    };
    void broadcastStatusChanged(String audioPath, CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.velsafen.adkar.sabah_wa_massa.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent as its enum constant name.
        intent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.STATUS", state.name());
        intent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.FILE", audioPath);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Hands a finished download to AudioCacheUpdater so the cache file named by thisFile records
     * it. All extras of the downloader's reply are copied, including any autoplay PendingIntent,
     * and then AUDIO_CACHE_FILENAME, KEY and PATH are overridden. Nothing is sent unless all three
     * strings are non-empty.
     */
    private void sendSetDownloaded(String thisFile, String fromUri, String toPath, Intent operation) {
        if (thisFile != null && !thisFile.isEmpty() && fromUri != null && !fromUri.isEmpty() &&
                toPath != null && !toPath.isEmpty()) {
            Intent i = new Intent("com.velsafen.adkar.sabah_wa_massa.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (operation != null) {
                i.putExtras(operation.getExtras());
            }
            i.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.AUDIO_CACHE_FILENAME", thisFile);
            i.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.KEY", fromUri);
            i.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.PATH", toPath);
            ContextCompat.startForegroundService(this, i);
        }
    }
}
