/*
 * Points a MediaMetadataRetriever at a packaged track's byte range on the background thread and
 * collects its tags through UrlTagTask.tags. The listener then receives them on the UI thread;
 * null means the read failed.
 */
package com.velsafen.adkar.sabah_wa_massa;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the title, artist, album and year tags of a packaged track off the main thread.
 */
final class AssetTagTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements InfoTask {
	private final TrackInfoListener listener;

	AssetTagTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Packaged assets share one file descriptor, so the track is located by its start
			// offset and length.
			retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
			return UrlTagTask.tags(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			// The retriever and the asset descriptor are closed whether or not reading succeeded.
			UrlTagTask.close(retriever);
			try {
				assets[0].close();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
