/*
 * One-shot AsyncTask: it is executed with one path, and the callback learns whether File.delete
 * succeeded.
 */
package com.Dravodex.Adam.Songs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result back on it.
 */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onComplete(boolean deleted);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread once the deletion is done.
        callback.onComplete(deleted);
    }
}
