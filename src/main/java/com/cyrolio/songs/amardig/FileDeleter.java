package com.cyrolio.songs.amardig;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and reports back on it whether they are gone. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteChecked(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean gone = true;
        for (String path : paths) {
            File file = new File(path);
            gone &= file.delete() || !file.exists();
        }
        return gone;
    }

    @Override
    protected void onPostExecute(Boolean gone) {
        if (callback != null) {
            callback.onDeleteChecked(gone);
        }
    }
}
