/*
 * Downloads one remote URI per queued intent to a local file on the IntentService worker thread,
 * and reports each stage through local broadcasts. The onHandleIntent method reads the request
 * extras, and downloadFile resolves the target file, holds a WiFi lock and runs FileTransfer with
 * a ProgressNotifier. The DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and CANCELLED broadcasts each
 * copy the request's extras and add their own. Cancelling runs through onStartCommand on the main
 * thread: it compares the cancel request with the volatile fromUri and timestamp of the current
 * request, then sets the shared cancelled flags. The onDestroy method sets the same flags.
 */
package com.velsafen.adkar.sabah_wa_massa;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	private volatile String fromUri;
	private volatile long timestamp;

	private volatile boolean cancelled;

	LocalBroadcastManager broadcastManager;

	ProgressNotifier progressNotifier;

	private File downloadFile(String fromUri, String toPath,
	                  String acceptHeader,Collection<String> unacceptableMimeTypes,
	                  boolean overwriteRequest, Intent intent) {
		// A null result means no file, so onHandleIntent sends no DOWNLOADED broadcast.
		if (fromUri == null || toPath == null) {
			return null;
		}

		File destinationFile = new File(toPath);
		// When the target is a directory, the file name comes from the URI, so a URI ending in
		// /files/a.mp3 gives a.mp3 inside that directory.
		if (destinationFile.isDirectory()) {
			//Construct a filename...
			String fileName = URLUtil.guessFileName(fromUri, null, null);

			if (fileName == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}

			destinationFile = new File(destinationFile, fileName);
		}

		// An existing file is returned untouched, and onHandleIntent still announces it as
		// downloaded. The OVERWRITE extra defaults to true.
		if (!overwriteRequest && destinationFile.exists()) {
			return destinationFile;
		}

		// Prevent WiFi from going to sleep while downloading...
		WifiManager.WifiLock wifiLock;
		//noinspection ConstantConditions
		wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			if (wifiLock != null) {
				// Without reference counting, a single release frees the lock however many times
				// it was acquired.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			try {
				broadcastDownloading(fromUri, destinationFile.getAbsolutePath(), intent);
				// The notifier is kept in a field so that onStartCommand and onDestroy can flag it
				// while the transfer runs. It gets its own copy of the request intent.
				FileTransfer.start(fromUri, destinationFile, acceptHeader, unacceptableMimeTypes,
					progressNotifier =
					new ProgressNotifier(fromUri, new Intent(intent)));
			} catch (IOException e) {
				e.printStackTrace();
				broadcastError(fromUri, e.getMessage(), intent);
				// Returning null here stops onHandleIntent from also sending a DOWNLOADED
				// broadcast after this ERROR broadcast.
				return null;
			}
		} finally {
			// The finally block frees the lock on every exit, including the early return and any
			// unchecked exception.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}

		// The file is returned even after a cancel; onHandleIntent checks the cancelled flag
		// before it looks at this result.
		return destinationFile;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		fromUri = intent.getStringExtra("com.velsafen.adkar.sabah_wa_massa.extra.FROM_URI");
		// A missing timestamp reads as 0, which turns off the age check in onStartCommand.
		timestamp = intent.getLongExtra("com.velsafen.adkar.sabah_wa_massa.extra.TIMESTAMP", 0L);
		String toPath = intent.getStringExtra("com.velsafen.adkar.sabah_wa_massa.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.velsafen.adkar.sabah_wa_massa.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypesExtra = intent.getStringArrayListExtra("com.velsafen.adkar.sabah_wa_massa.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overwriteRequest = intent.getBooleanExtra("com.velsafen.adkar.sabah_wa_massa.extra.OVERWRITE", true);

		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File destinationFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypesExtra, overwriteRequest, intent);
		// Cancel takes precedence, so a cancelled run reports CANCELLED and never DOWNLOADED.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
			return;
		}
		else if (destinationFile != null) {
			broadcastDownloaded(fromUri, destinationFile.getAbsolutePath(), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.velsafen.adkar.sabah_wa_massa.FileDownloader.action.CANCEL")) {
				String fromUriCancel = intent.getStringExtra("com.velsafen.adkar.sabah_wa_massa.extra.FROM_URI");
				long timestampCancel = intent.getLongExtra("com.velsafen.adkar.sabah_wa_massa.extra.TIMESTAMP", 0L);
				boolean timestampMatches = true;
				// A cancel is ignored only when both timestamps are set and the cancel is older.
				// With a current request at 1000, a cancel at 900 is ignored, while a cancel at
				// 1000, 1200 or 0 matches.
				if (timestampCancel != 0L && timestamp != 0L && timestampCancel < timestamp) {
					timestampMatches = false;
				}
				// A cancel without FROM_URI stops whatever is running; otherwise the URI must
				// equal the current one and the timestamp must match.
				if (fromUriCancel == null || (fromUriCancel.length() > 0 && fromUriCancel.equals(fromUri) && timestampMatches)) {
					cancelled = true;
					if (progressNotifier != null) {
						progressNotifier.cancelled = true;
					}
					broadcastCancelled(fromUri, intent);
					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		if (progressNotifier != null) {
			progressNotifier.cancelled = true;
		}
		super.onDestroy();
	}

	private void broadcastDownloading(String fromUri, String path, Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.velsafen.adkar.sabah_wa_massa.FileDownloader.broadcast.DOWNLOADING");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcastIntent.putExtras(intent.getExtras());
		}
		broadcastIntent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastDownloaded(String fromUri, String path, Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.velsafen.adkar.sabah_wa_massa.FileDownloader.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcastIntent.putExtras(intent.getExtras());
		}
		broadcastIntent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String fromUri, String message, Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.velsafen.adkar.sabah_wa_massa.FileDownloader.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null && intent.getExtras() != null) {
			broadcastIntent.putExtras(intent.getExtras());
		}
		broadcastIntent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastCancelled(String fromUri, Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.velsafen.adkar.sabah_wa_massa.FileDownloader.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null && intent.getExtras() != null) {
			broadcastIntent.putExtras(intent.getExtras());
		}
		broadcastIntent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private final class ProgressNotifier implements FileTransfer.TransferListener {

		private String fromUri;

		private Intent intent;

		boolean cancelled;
		private long totalBytes;

		ProgressNotifier(String fromUri, Intent intent) {
			this.fromUri = fromUri;
			this.intent = intent;
		}

		@Override
		public final int getBufferSize() {
			// The buffer is 5% of the total size, but never below 2 MiB. A 104,857,600-byte file
			// gives 5,242,880 bytes, a 10 MB file gives 2 MiB, and so does an unset total of 0.
			return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long totalTransferredBytes) {
			// Progress broadcasts stop once cancelled is set, and the flag is returned to
			// FileTransfer on every progress step.
			if (!cancelled) {
				broadcastProgress(fromUri, totalTransferredBytes, totalBytes, intent);
			}
			return cancelled;
		}

	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.velsafen.adkar.sabah_wa_massa.FileDownloader.broadcast.PROGRESS");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcastIntent.putExtras(intent.getExtras());
		}
		broadcastIntent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.PROGRESS_BYTES", progressBytes);
		broadcastIntent.putExtra("com.velsafen.adkar.sabah_wa_massa.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public FileDownloader() {
		// The name passed to IntentService names its worker thread.
		super("FileDownloader");
	}

}
