/*
 * Runs File.delete on an AsyncTask worker and hands the boolean outcome to an optional listener on
 * the main thread.
 */
package com.mivorio.dev759478.app844942;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result back on it. A file already gone
 * counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path passed to execute is used.
        File file = new File(paths[0]);
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Without a listener the result is dropped.
        if (listener != null) {
            listener.onResult(success);
        }
    }
}
