package com.mivorio.dev663317.app656589;

import android.os.AsyncTask;

import java.io.File;

// Deletes the given files off the UI thread and tells the callback whether all of them went.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface FileDeleteCallback {
		void onDeleteFinished(boolean isDeleted);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(final FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			// The &= keeps the loop going after a failed delete, so every path is tried. The
			// result is false if any one delete failed, and true when no paths were given.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(final Boolean isDeleted) {
		callback.onDeleteFinished(isDeleted);
	}
}
