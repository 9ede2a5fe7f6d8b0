/*
 * Deletes each given file from directory params[1] under params[0] off the main thread, counting
 * how many FileUtils.deleteFileAt calls succeed. On the main thread it then reports the requested
 * and deleted counts, drops its listener, and clears the list it was given, so the caller's list
 * is empty afterwards.
 */
package com.lorletia.lab.picopico.activity.file_manager;

import android.os.AsyncTask;

import app.util.FileUtils;

import java.util.List;

public class DeleteFilesTask extends AsyncTask<String, Void, Integer> {

    interface DeleteResultListener {
        void onDeleteResult(int filesCount, int deletedFilesCount);
    }

    private List<FileItem> files;
    private DeleteResultListener listener;


    DeleteFilesTask(List<FileItem> files, DeleteResultListener listener) {
        this.files = files;
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Integer deletedFilesCount) {
        if (listener != null) {
            listener.onDeleteResult(files.size(), deletedFilesCount);
            listener = null;
        }
        files.clear();
        files = null;
    }

    @Override
    protected Integer doInBackground(String... params) {
        // Missing params count as zero deleted, so the listener sees every requested file as
        // failed.
        if (params == null || params.length < 2) {
            return 0;
        }

        int deletedTotal = 0;
        for (FileItem file : files) {
            if (FileUtils.deleteFileAt(params[0], params[1], file.getName())) {
                deletedTotal++;
            }
        }
        return deletedTotal;
    }
}
