package com.velsafen.adkar.sabah_wa_massa;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of audio items with a current index, shuffle and repeat modes, and the asset
 * folder its asset tracks are read from. Builder makes one from the resource arrays,
 * PlaylistBuilder does the same while expanding remote .pls and .m3u playlists into the streams
 * they list, and PlaylistLoader saves and loads one as JSON in the app's private files.
 */
public class Playlist {
	enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	enum LoadMode { AUTOMATIC }

	/**
	 * MANUAL is a user's next or previous; COMPLETION is the end of a track.
	 */
	enum Trigger { MANUAL, COMPLETION }

	final String id;
	final String name;
	String folder;
	String creator;
	String info;
	String annotation;
	String image;
	String description;
	String language;
	String category;
	String version;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	LoadMode loadMode = LoadMode.AUTOMATIC;
	AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	private final List<AudioItem> items;
	private int currentIndex = -1;

	Playlist(String id, String name, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.items = items;
	}

	/**
	 * Playlists are shared between the screens and the player, which change them on the main
	 * thread only.
	 */
	static void checkState() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("Playlist used off the main thread");
		}
	}

	/**
	 * True when one of the tracks is a remote .pls or .m3u playlist.
	 */
	static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);
		for (int i = 0; i < files.length; i++) {
			if (AudioItem.Type.valueOf(types[i]) != AudioItem.Type.ASSET && isPlaylistUri(files[i])) {
				return true;
			}
		}
		return false;
	}

	private static boolean isPlaylistUri(String uri) {
		String path = uri.toLowerCase(Locale.US).split("[?#]")[0];
		return path.endsWith(".pls") || path.endsWith(".m3u");
	}

	private static List<AudioItem> tracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		List<AudioItem> tracks = new ArrayList<AudioItem>();
		for (int i = 0; i < files.length; i++) {
			tracks.add(new AudioItem(titles[i], descriptions[i], files[i], "", "", "", AudioItem.Type.valueOf(types[i])));
		}
		return tracks;
	}

	int size() {
		return items.size();
	}

	AudioItem get(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	String getUri(int index) {
		return items.get(index).uri;
	}

	AudioItem getCurrent() {
		return get(currentIndex);
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		currentIndex = index;
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.areSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track and returns its index. At the end of a track ONE_TRACK stays on it.
	 * Past the last track ALL_TRACKS wraps to the first; otherwise -1 is returned and the current
	 * index is kept.
	 */
	int next(Trigger trigger) {
		if (trigger == Trigger.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return currentIndex;
		}
		int index = currentIndex + 1;
		if (index >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
				return -1;
			}
			index = 0;
		}
		currentIndex = index;
		return index;
	}

	/**
	 * Moves to the previous track and returns its index. Before the first track ALL_TRACKS wraps
	 * to the last; otherwise the first track stays current.
	 */
	int previous() {
		if (items.isEmpty()) {
			return -1;
		}
		int index = currentIndex - 1;
		if (index < 0) {
			index = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
		}
		currentIndex = index;
		return index;
	}

	/**
	 * Puts the tracks in a random order; the current track stays current.
	 */
	void shuffle() {
		AudioItem current = getCurrent();
		Collections.shuffle(items);
		if (current != null) {
			currentIndex = items.indexOf(current);
		}
	}

	boolean hasSameOrder(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The same playlist, told by its id.
	 */
	boolean isSameAs(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	boolean contentEquals(Object other) {
		return other instanceof Playlist && isSameAs((Playlist) other) && hasSameOrder((Playlist) other);
	}

	JSONObject toJson() throws JSONException {
		JSONArray tracks = new JSONArray();
		for (AudioItem item : items) {
			tracks.put(item.toJson());
		}
		return new JSONObject().put("id", id).put("name", name).put("folder", folder)
				.put("creator", creator).put("info", info).put("annotation", annotation).put("image", image)
				.put("description", description).put("language", language).put("category", category)
				.put("version", version).put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
				.put("loadMode", loadMode.name()).put("currentIndex", currentIndex).put("items", tracks);
	}

	static Playlist fromJson(JSONObject json) throws JSONException {
		JSONArray tracks = json.getJSONArray("items");
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < tracks.length(); i++) {
			items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
		}
		Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null), items);
		playlist.folder = json.optString("folder", null);
		playlist.creator = json.optString("creator", null);
		playlist.info = json.optString("info", null);
		playlist.annotation = json.optString("annotation", null);
		playlist.image = json.optString("image", null);
		playlist.description = json.optString("description", null);
		playlist.language = json.optString("language", null);
		playlist.category = json.optString("category", null);
		playlist.version = json.optString("version", null);
		playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		playlist.loadMode = LoadMode.valueOf(json.getString("loadMode"));
		playlist.currentIndex = json.getInt("currentIndex");
		return playlist;
	}

	/**
	 * Makes a playlist from the four resource arrays of a screen, with path as its asset folder.
	 */
	static final class Builder {
		String path;
		String id;
		LoadMode loadMode = LoadMode.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		private List<AudioItem> items = new ArrayList<AudioItem>();

		Builder(Context context) {
		}

		Builder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			items = tracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
			return this;
		}

		Playlist build() {
			Playlist playlist = new Playlist(id, null, new ArrayList<AudioItem>(items));
			playlist.folder = path;
			playlist.loadMode = loadMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}
	}

	/**
	 * Builds a playlist from the resource arrays on a worker thread, fetching each remote .pls or
	 * .m3u track over HTTP and putting the streams it lists in its place. It can be cancelled from
	 * another thread; build() then gives null.
	 */
	static final class PlaylistBuilder {
		private enum State { PENDING, BUSY, DONE, CANCELLED }

		private final String id;
		private final String name;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile State state = State.PENDING;
		String folder;
		String creator;
		String info;
		String annotation;
		String image;
		String description;
		String language;
		String category;
		String version;

		PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = State.BUSY;
			for (AudioItem track : tracks(files, titles, descriptions, types)) {
				if (state == State.CANCELLED) {
					break;
				}
				if (track.isAsset() || !isPlaylistUri(track.uri)) {
					items.add(track);
					continue;
				}
				try {
					items.addAll(expand(track));
				} catch (IOException e) {
					// An unreachable playlist stays in the list as it is.
					e.printStackTrace();
					items.add(track);
				}
			}
			return this;
		}

		/**
		 * Reads FileN= and TitleN= lines of a .pls, or the URL lines and #EXTINF titles of an .m3u.
		 */
		private static List<AudioItem> expand(AudioItem track) throws IOException {
			List<AudioItem> streams = new ArrayList<AudioItem>();
			HttpURLConnection connection = (HttpURLConnection) new URL(track.uri).openConnection();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + track.uri);
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				List<String> urls = new ArrayList<String>();
				List<String> titles = new ArrayList<String>();
				String title = null;
				for (String line; (line = reader.readLine()) != null; ) {
					line = line.trim();
					String lower = line.toLowerCase(Locale.US);
					if (lower.startsWith("file")) {
						urls.add(line.substring(line.indexOf('=') + 1).trim());
					} else if (lower.startsWith("title")) {
						titles.add(line.substring(line.indexOf('=') + 1).trim());
					} else if (lower.startsWith("#extinf")) {
						title = line.substring(line.indexOf(',') + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && !line.contains("=")) {
						urls.add(line);
						titles.add(title);
						title = null;
					}
				}
				for (int i = 0; i < urls.size(); i++) {
					String streamTitle = i < titles.size() && titles.get(i) != null && titles.get(i).length() > 0
							? titles.get(i) : track.title;
					streams.add(new AudioItem(streamTitle, track.description, urls.get(i), "", "", "", track.type));
				}
			} finally {
				connection.disconnect();
			}
			return streams;
		}

		Playlist build() {
			if (state == State.CANCELLED) {
				return null;
			}
			state = State.DONE;
			Playlist playlist = new Playlist(id, name, new ArrayList<AudioItem>(items));
			playlist.folder = folder;
			playlist.creator = creator;
			playlist.info = info;
			playlist.annotation = annotation;
			playlist.image = image;
			playlist.description = description;
			playlist.language = language;
			playlist.category = category;
			playlist.version = version;
			return playlist;
		}

		void cancel() {
			state = State.CANCELLED;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		boolean isBusy() {
			return state == State.BUSY;
		}

		boolean isPending() {
			return state == State.PENDING;
		}
	}

	/**
	 * Saves a playlist as JSON, with the time it was saved, in the app's private files, and loads
	 * it back. A load can be cancelled from another thread by setting state to CANCELLED.
	 */
	static final class PlaylistLoader {
		enum LoaderState { PENDING, BUSY, DONE, FAILED, CANCELLED }

		volatile LoaderState state = LoaderState.PENDING;
		long savedTime;
		private final Playlist playlist;
		private JSONObject saved;

		PlaylistLoader() {
			this(null);
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file and its saved time; getPlaylist then gives its playlist. A missing file
		 * throws FileNotFoundException.
		 */
		void load(Context context, String filename) throws IOException {
			state = LoaderState.BUSY;
			try {
				InputStream in = context.openFileInput(filename);
				StringBuilder text = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				try {
					for (String line; (line = reader.readLine()) != null && state != LoaderState.CANCELLED; ) {
						text.append(line).append('\n');
					}
				} finally {
					reader.close();
				}
				if (state == LoaderState.CANCELLED) {
					return;
				}
				saved = new JSONObject(text.toString());
				savedTime = saved.getLong("savedTime");
				state = LoaderState.DONE;
			} catch (FileNotFoundException e) {
				state = LoaderState.FAILED;
				throw e;
			} catch (IOException | JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Unable to read playlist " + filename, e);
			}
		}

		Playlist getPlaylist(Context context) throws IOException {
			try {
				return fromJson(saved.getJSONObject("playlist"));
			} catch (JSONException e) {
				throw new IOException("Unable to read the saved playlist", e);
			}
		}

		void save(Context context, String filename) throws IOException {
			state = LoaderState.BUSY;
			try {
				String text = new JSONObject().put("savedTime", System.currentTimeMillis())
						.put("playlist", playlist.toJson()).toString();
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(text.getBytes("UTF-8"));
				} finally {
					out.close();
				}
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Unable to write playlist " + filename, e);
			}
		}

		boolean isBusy() {
			return state == LoaderState.BUSY;
		}

		boolean isPending() {
			return state == LoaderState.PENDING;
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		boolean hasFailed() {
			return state == LoaderState.FAILED;
		}
	}
}
