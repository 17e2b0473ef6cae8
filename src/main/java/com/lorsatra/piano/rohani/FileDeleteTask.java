/*
 * Runs File.delete on the AsyncTask background thread and hands the boolean to the listener in
 * onPostExecute, on the main thread.
 */
package com.lorsatra.piano.rohani;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells its listener on the main thread whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteListener {
		void onResult(boolean result);
	}

	private final DeleteListener listener;

	public FileDeleteTask(final DeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		// Only the first path is used; delete gives false for a missing file or for a folder that
		// still holds entries.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(final Boolean result) {
		listener.onResult(result);
	}
}
