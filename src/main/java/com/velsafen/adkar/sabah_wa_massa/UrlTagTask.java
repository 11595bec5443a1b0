/*
 * Fetches a track's tags in the background with MediaMetadataRetriever and hands the TrackInfo, or
 * null on failure, to one listener on the main thread. tags and close are static, so a retriever
 * set up elsewhere can be read and released the same way.
 */
package com.velsafen.adkar.sabah_wa_massa;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title, artist, album and year tags of a remote track from its URL off the main thread.
 */
final class UrlTagTask extends AsyncTask<String, Void, TrackInfo> implements InfoTask {
	private final TrackInfoListener listener;

	UrlTagTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The overload with a headers map is the one that takes a network URL. A failed
			// retrieval surfaces as a RuntimeException and yields null.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return tags(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			close(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}

	static TrackInfo tags(MediaMetadataRetriever retriever) {
		return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
				tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
				tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
				tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// Missing tags become empty strings, so a track that could be read never has null fields.
		return value != null ? value : "";
	}

	static void close(MediaMetadataRetriever retriever) {
		try {
			// A failing release is swallowed so it cannot replace the tags already returned from
			// doInBackground.
			retriever.release();
		} catch (IOException | RuntimeException ignored) {
		}
	}
}
