/*
 * Runs File.delete on each path off the main thread, then passes the combined result to an
 * optional callback from onPostExecute.
 */
package com.ixlerel.dev470543.app690908;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells its callback on the main thread whether every one
 * of them was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    /** Gets the result of the delete on the main thread. */
    public interface FileDeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The &= operator does not short-circuit, so every path is tried even after one fails;
            // with no paths the result stays true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onDeleteFinished(success);
        }
    }
}
