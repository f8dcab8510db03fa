/*
 * Runs the deletes on a background thread and delivers the combined result through the callback on
 * the main thread.
 */
package com.Fenvovex.ampunbangjago;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on it whether all of them were deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is still tried after a failure. An empty
            // argument list yields true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // onPostExecute runs on the main thread, so the callback may touch views.
        callback.onResult(success);
    }
}
