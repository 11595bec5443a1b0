package com.velsafen.adkar.sabah_wa_massa;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all were deleted.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteResultListener {
		void onResult(boolean result);
	}

	private final DeleteResultListener listener;

	FileDeleteTask(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		listener.onResult(deleted);
	}
}
