package com.velsafen.adkar.sabah_wa_massa;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its Shoutcast server's /7.html page off the main thread, and
 * tells each listener.
 */
final class StreamInfoTask extends AsyncTask<String, Void, StreamInfo> implements InfoTask, StreamInfoLoader {
	static final int ERROR_UNREACHABLE = -1;
	static final int ERROR_NOT_A_STATUS = -3;

	/**
	 * A listener that takes the status alone: a failed lookup gives it StreamInfo.empty().
	 */
	abstract static class Listener implements StreamInfoLoader.LoadListener {
		public abstract void onStreamInfo(StreamInfo info);

		@Override
		public void onLoaded(StreamInfo info) {
			onStreamInfo(info);
		}

		@Override
		public void onError(String url, int errMsgRes) {
			onStreamInfo(StreamInfo.empty());
		}
	}

	private final LoadListener[] listeners;
	private String url;
	private int error;

	StreamInfoTask(LoadListener... listeners) {
		this.listeners = listeners;
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		url = urls[0];
		Uri stream = Uri.parse(url);
		String page;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getScheme() + "://" + stream.getEncodedAuthority()
					+ "/7.html").openConnection();
			// Shoutcast sends its audio stream to clients that are not browsers; a browser's agent gets the page.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; Shoutcast status)");
			try {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				for (int n; (n = in.read(buffer)) != -1; ) {
					bytes.write(buffer, 0, n);
				}
				in.close();
				page = bytes.toString("UTF-8");
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			error = ERROR_UNREACHABLE;
			return null;
		}
		try {
			return StreamInfo.parse(page);
		} catch (RuntimeException e) {
			error = ERROR_NOT_A_STATUS;
			return null;
		}
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		for (LoadListener listener : listeners) {
			if (info != null) {
				listener.onLoaded(info);
			} else {
				listener.onError(url, error);
			}
		}
	}
}
