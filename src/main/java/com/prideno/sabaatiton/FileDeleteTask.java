package com.prideno.sabaatiton;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread. The result, true when none of them is left, comes back on the
 * main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface ResultListener {
		void onResult(boolean result);
	}

	private final ResultListener listener;

	public FileDeleteTask(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean result = true;
		for(String path : paths) {
			File file = new File(path);
			if(file.exists() && !file.delete()) result = false;
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		listener.onResult(result);
	}
}
