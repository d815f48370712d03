/*
 * Deletes each given path on an AsyncTask worker thread and reports the combined result to its
 * listener on the main thread.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the given files off the main thread and tells its listener whether all went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteListener {
		void onResult(boolean result);
	}

	private final DeleteListener listener;

	public FileDeleteTask(DeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths)
			deleted &= new File(path).delete();
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		listener.onResult(result);
	}
}
