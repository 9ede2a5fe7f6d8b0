/*
 * Lists the .wav files in directory params[1] under params[0] on a background thread and hands
 * them to a listener on the main thread. onLoadStarted fires before the scan so the listener can
 * clear its old rows. onFilesLoaded then fires once with the result, after which the listener is
 * dropped. A null result stands for missing params, no matching entries, or a failed listing.
 */
package com.lorletia.lab.picopico.activity.file_manager;

import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ScanFilesTask extends AsyncTask<String, Void, List<FileItem>> {

    public interface ScanListener {
        void onFilesLoaded(List<FileItem> fileList);
        void onLoadStarted();
    }

    private ScanListener listener;


    ScanFilesTask(ScanListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onProgressUpdate(Void[] values) {
        // Empty implementation
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onLoadStarted();
        }
    }

    @Override
    protected void onPostExecute(List<FileItem> items) {
        if (listener != null) {
            listener.onFilesLoaded(items);
            listener = null;
        }
    }

    @Override
    protected List<FileItem> doInBackground(String... params) {
        if (params == null || params.length < 2) {
            return null;
        }

        try {
            // The suffix test lowercases the name first, so "A.WAV" is listed too.
            File[] files = new File(params[0], params[1]).listFiles((dir, name)
                    -> name.toLowerCase().endsWith(".wav"));

            if (files == null || files.length == 0) {
                return null;
            }

            List<FileItem> result = new ArrayList<>(files.length);

            for (File file : files) {
                // Directories with a .wav name and unreadable files are skipped, so the result can
                // be empty rather than null.
                if (file.isFile() && file.canRead()) {
                    result.add(new FileItem(file.getName(), file.length(), file.lastModified()));
                }
            }
            return result;
        } catch (NullPointerException | SecurityException ex) {
            // Unreadable directory: reported as no files
        }
        return null;
    }
}
