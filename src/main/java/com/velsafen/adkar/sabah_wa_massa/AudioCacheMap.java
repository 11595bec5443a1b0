/*
 * Keeps one CacheItem per track URI in a ConcurrentHashMap. Lookups with a null or unknown key
 * return CacheItem.empty() and never add an entry, while setters create the entry on first use.
 * setState notifies the status listener, and setPath deletes a replaced file and reports that
 * through the delete callback. read and write convert the whole map to and from a JSON object
 * keyed by URI, with state, cached, path and progress fields. JSON failures are reported as
 * IOException.
 */
package com.velsafen.adkar.sabah_wa_massa;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries, keyed by the track's URI, and the files they name in the app's
 * storage. Saved as JSON under a file name in the app's private files.
 */
final class AudioCacheMap {
	/**
	 * Told when a file the map replaced was deleted, or could not be.
	 */
	interface DeleteCallback {
		void onDeleted(String key, String path, boolean isDeleted);
	}

	/**
	 * A shared map with no delete callback.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
	/**
	 * Volatile so a callback or listener set on one thread is seen by setters on another.
	 */
	volatile DeleteCallback deleteCallback;
	volatile StatusListener statusListener;

	AudioCacheMap(DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	boolean isTracked(String key) {
		return key != null && items.containsKey(key);
	}

	CacheItem getItem(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item : CacheItem.empty();
	}

	CacheItem.CacheState getState(String key) {
		return getItem(key).state;
	}

	boolean isCached(String key) {
		return getItem(key).cached;
	}

	String getPath(String key) {
		return getItem(key).path;
	}

	private CacheItem track(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	void setState(String key, CacheItem.CacheState state) {
		track(key).state = state;
		// Read into a local once so a concurrent change cannot null it between the check and the
		// call.
		StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	void setDownloaded(String key, boolean downloaded) {
		track(key).cached = downloaded;
	}

	void setProgress(String key, int progress) {
		track(key).progress = progress;
	}

	/**
	 * A file the new path replaces is deleted, and the delete callback told.
	 */
	void setPath(String key, String path) {
		CacheItem item = track(key);
		String oldPath = item.path;
		item.path = path;
		File oldFile = new File(oldPath);
		// The old file is deleted only when there was a previous path, it differs from the new
		// one, and the file exists. For old /x.mp3 and new /1_x.mp3, /x.mp3 is deleted and the
		// callback receives whether delete succeeded.
		if (oldPath.length() > 0 && !oldPath.equals(path) && oldFile.exists()) {
			boolean deleted = oldFile.delete();
			DeleteCallback callback = deleteCallback;
			if (callback != null) {
				callback.onDeleted(key, oldPath, deleted);
			}
		}
	}

	String getDirectory() {
		return new File(AndromoApplication.getAppContext().getFilesDir(), "audio_cache").getAbsolutePath();
	}

	/**
	 * A path in the cache directory, named after the URI's file, that no file has yet.
	 */
	String newPath(String key) {
		String name = URLUtil.guessFileName(key, null, null);
		File file = new File(getDirectory(), name);
		// If x.mp3 is taken, 1_x.mp3 is tried, then 2_x.mp3, and so on until a free name is found.
		for (int i = 1; file.exists(); i++) {
			file = new File(getDirectory(), i + "_" + name);
		}
		return file.getAbsolutePath();
	}

	/**
	 * The other map's entries are taken over, replacing this map's entries of the same keys.
	 */
	void mergeFrom(AudioCacheMap other) {
		// The same CacheItem objects are shared with the other map afterwards, not copied.
		items.putAll(other.items);
	}

	static AudioCacheMap read(Context context, String filename) throws IOException {
		InputStream in = context.openFileInput(filename);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			// The whole file is buffered before parsing; the stream is closed even if reading
			// fails.
			for (int n; (n = in.read(buffer)) != -1; ) {
				bytes.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		AudioCacheMap map = new AudioCacheMap(null);
		try {
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				JSONObject entry = json.getJSONObject(key);
				CacheItem item = new CacheItem();
				item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
				item.cached = entry.getBoolean("cached");
				item.path = entry.getString("path");
				item.progress = entry.getInt("progress");
				map.items.put(key, item);
			}
		} catch (JSONException e) {
			// Parse failures are reported as IOException, which callers treat as a read error.
			throw new IOException("Unable to read audio cache " + filename, e);
		}
		return map;
	}

	void write(Context context, String filename) throws IOException {
		JSONObject json = new JSONObject();
		try {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("cached", item.cached)
						.put("path", item.path).put("progress", item.progress));
			}
		} catch (JSONException e) {
			throw new IOException("Unable to write audio cache " + filename, e);
		}
		// The JSON is built completely before the file is opened, so a JSON error leaves the old
		// file intact; MODE_PRIVATE replaces the file's contents.
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			out.write(json.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
