package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the UI thread and reports on the UI thread whether it is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteListener {
        void onDeleted(boolean isDeleted);
    }

    private final DeleteListener listener;

    public FileDeleter(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return Boolean.valueOf(new File(paths[0]).delete());
    }

    @Override
    protected void onPostExecute(Boolean isDeleted) {
        listener.onDeleted(isDeleted.booleanValue());
    }
}
