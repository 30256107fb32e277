package com.galronor.gratatata_offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the UI thread and reports on the UI thread whether every one is gone.
 */
class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

	interface Callback {
		void onComplete(boolean success);
	}

	private final Callback callback;

	DeleteFileTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			// A path that is already gone counts as deleted.
			if (file.exists() && !file.delete()) {
				success = false;
			}
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null) {
			callback.onComplete(success);
		}
	}
}
