/*
 * Deletes each given path on a background thread and folds the results into one flag, delivered to
 * an optional listener once the task finishes.
 */
package com.galtevik.song.ringtone.kw;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background; the listener hears on the main thread whether every delete succeeded. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
	public interface DeleteResultListener {
		void onResult(boolean deleted);
	}

	private final DeleteResultListener listener;

	public FileDeleter(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			// The &= keeps false once any delete fails, but every remaining path is still tried;
			// with no paths at all the result is true.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if (listener != null) {
			listener.onResult(deleted);
		}
	}
}
