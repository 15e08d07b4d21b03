package com.velnovex.DiomedesDiazSongOffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute off the main thread, and hands whether it was
 * deleted to the callback on the main thread.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface ResultCallback {
        void onResult(boolean result);
    }

    private final ResultCallback callback;

    FileDeleteTask(ResultCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used. The result is also false when nothing was at the path.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        // The callback must not be null.
        callback.onResult(result);
    }
}
