package com.velsafen.adkar.sabah_wa_massa;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file with an HTTP GET, reporting its size and progress to a listener that
 * can stop it.
 */
final class FileTransfer {
	interface TransferListener {
		int getBufferSize();

		void setTotalBytes(long totalBytes);

		/**
		 * Returns true to stop the transfer.
		 */
		boolean onProgress(long totalTransferredBytes);
	}

	private FileTransfer() {
	}

	/**
	 * Throws IOException when the server answers with an error or with one of the unacceptable
	 * MIME types, or when the transfer fails. A stopped transfer leaves what it has written.
	 */
	static void start(String fromUri, File destination, String acceptHeader, Collection<String> unacceptableMimeTypes,
			TransferListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
			}
			String type = connection.getContentType();
			String mimeType = type != null ? type.split(";")[0].trim() : "";
			if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
				throw new IOException("Unacceptable type " + mimeType + ": " + fromUri);
			}
			listener.setTotalBytes(connection.getContentLength());
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(destination);
			try {
				byte[] buffer = new byte[listener.getBufferSize()];
				long transferred = 0;
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
					transferred += n;
					if (listener.onProgress(transferred)) {
						break;
					}
				}
			} finally {
				out.close();
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
