/*
 * Lists the .wav files in the package-named folder under the storage path and lets the user play,
 * share, rename and delete them. A ScanFilesTask fills the FileListAdapter through onLoadStarted
 * and onFilesLoaded. Selection is stored on the FileItem rows: an action mode starts when the
 * first row is selected and ends when the last one is cleared, and its end deselects every row.
 * Deletion removes the rows at once and offers undo in a snackbar; a DeleteFilesTask removes the
 * files from disk only when the snackbar goes away without undo. Confirmations from the rename and
 * delete dialogs come back through onButtonClicked, keyed by dialog tag.
 */
package com.lorletia.lab.picopico.activity.file_manager;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import androidx.core.view.MenuCompat;

import app.util.FileUtils;
import app.util.StorageUtils;

import com.google.android.material.snackbar.Snackbar;
import com.lorletia.lab.picopico.R;
import com.lorletia.lab.picopico.activity.player.TinyPlayerActivity;
import com.lorletia.lab.picopico.component.dialog.ButtonDialog;
import com.lorletia.lab.picopico.component.dialog.FileRenameDialog;
import com.lorletia.lab.picopico.component.util.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileManagerActivity extends BaseActivity implements ScanFilesTask.ScanListener,
        FileRenameDialog.FileRenameCallback, ButtonDialog.ButtonDialogCallback {
    private FileListAdapter fileAdapter;
    /**
     * Names of the selected files restored after recreation. They are held until the first scan
     * result arrives, reapplied once to the rows still listed, then cleared.
     */
    private List<String> selectedFileNames;
    /**
     * The latest undo snackbar, kept so that the back key and a new selection can dismiss it;
     * dismissing it commits the pending deletion.
     */
    private Snackbar snackbar;
    /**
     * Set by enterSelectionMode; calling finish() on it runs onDestroyActionMode, which deselects
     * every row.
     */
    private ActionMode actionMode;
    /**
     * The current sort key. Its direction is stored on the enum constant itself, so switching to
     * another key brings back whatever direction that constant last had.
     */
    private SortOrder sortOrder = SortOrder.NAME;

    /**
     * Both create and prepare refresh the title with the selected count and hide rename when more
     * than one row is selected.
     */
    private void enterSelectionMode() {
        actionMode = startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.file_manager_operations_menu, menu);
                updateSelectionMenu(mode, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                updateSelectionMenu(mode, menu);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Read fresh from the adapter; the selectedFileNames field only carries saved
                // state.
                int[] selectedPos = fileAdapter.getSelectedPositions();
                int posLength = selectedPos.length;

                // With nothing selected there is nothing to act on, but the click is still
                // consumed.
                if (posLength < 1) {
                    return true;
                }

                switch (item.getItemId()) {
                    case R.id.file_manager_menu_send_file:
                        shareFiles(collectFileNames(fileAdapter, selectedPos));
                        break;
                    case R.id.file_manager_menu_delete_file:
                        showDeleteDialog(collectFileNames(fileAdapter, selectedPos));
                        break;
                    case R.id.file_manager_menu_rename_file:
                        // Rename works on a single file; the menu item is hidden for more, and
                        // this check also guards the click.
                        if (posLength == 1) {
                            showRenameDialog(fileAdapter.getItem(selectedPos[0]).getName());
                        }
                        break;
                    // Unknown items are left to the default handling.
                    default:
                        return false;
                }
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Ending the mode by any route (close button, finish(), last row cleared)
                // deselects every row, which is why reload and select-all finish the mode first.
                setAllSelected(false);
            }

            private void updateSelectionMenu(ActionMode mode, Menu menu) {
                int selectedCount = fileAdapter.countSelected();
                mode.setTitle(formatFileCount(selectedCount));
                boolean multipleSelected = selectedCount > 1;

                MenuItem renameFileMenu = menu.findItem(R.id.file_manager_menu_rename_file);
                renameFileMenu.setVisible(!multipleSelected);
            }
        });
    }

    /**
     * Maps positions to names in the order given; because getSelectedPositions is ascending, the
     * names follow list order. The result is an ArrayList, which the casts in showDeleteDialog and
     * onSaveInstanceState depend on.
     */
    private List<String> collectFileNames(FileListAdapter fileAdapter, int[] selectedPositions) {
        List<String> fileNames = new ArrayList<>();
        for (int pos : selectedPositions) {
            fileNames.add(fileAdapter.getItem(pos).getName());
        }
        return fileNames;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_manager_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        fileAdapter = new FileListAdapter();

        RecyclerView recyclerView = findViewById(R.id.file_manager_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setAdapter(fileAdapter);

        // A tap toggles selection while any row is selected and otherwise plays the file; a long
        // press always toggles.
        fileAdapter.setOnItemClickListener((view, position) -> {
            if (fileAdapter.countSelected() > 0) {
                toggleSelection(fileAdapter, position);
            } else {
                playFile(fileAdapter.getItem(position).getName());
            }
        });
        fileAdapter.setOnItemLongClickListener((view, position) -> {
            toggleSelection(fileAdapter, position);
            return true;
        });

        // Change animations are turned off so that the frequent notifyItemChanged calls for
        // selection redraw rows without a cross-fade.
        SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        if (animator != null) {
            animator.setSupportsChangeAnimations(false);
        }

        // Restored names wait in selectedFileNames until the scan started below delivers rows.
        if (savedInstanceState != null) {
            selectedFileNames = savedInstanceState.getStringArrayList("FILE_MANAGER_SELECTED_NAMES_KEY");
            sortOrder = (SortOrder) savedInstanceState.getSerializable("FILE_MANAGER_SORT_KEY");
        }

        reloadFiles();
    }

    /**
     * Only a file whose extension is exactly ".wav" is opened. It is found at storage path /
     * package name / file name, the folder ScanFilesTask lists, and is exposed through the
     * package's file provider so another app can read it.
     */
    private void playFile(String fileName) {
        String path = getStoragePath();
        if (path == null) {
            return;
        }

        String extension = FileUtils.getExtension(fileName);

        if (extension != null && extension.equals(".wav")) {
            String authority = getPackageName() + ".file_provider";
            String filePath = path + "/" + getPackageName() + "/" + fileName;
            File file = new File(filePath);
            Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), authority, file);

            // A system viewer for audio/wav is tried first; if none exists, the in-app
            // TinyPlayerActivity opens the same URI.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                startAudioIntent(intent, fileUri);
            } catch (ActivityNotFoundException ex) {
                Intent intent = new Intent(getApplicationContext(),
                        TinyPlayerActivity.class);
                startAudioIntent(intent, fileUri);
            }
        }
    }

    /**
     * Sets the content URI with the audio/wav type and grants read access to it, so the receiving
     * activity can open the file.
     */
    private void startAudioIntent(Intent intent, Uri fileUri) {
        startActivity(intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .setDataAndType(fileUri, "audio/wav"));
    }

    /**
     * Ends the selection first, which deselects every row, then rescans. The task calls
     * onLoadStarted to empty the list and onFilesLoaded with the new rows. Without a storage path
     * the list stays as it is.
     */
    private void reloadFiles() {
        finishSelectionMode();

        String path = getStoragePath();
        if (path != null) {
            new ScanFilesTask(this).execute(new String[]{path, getPackageName()});
        }
    }

    private void finishSelectionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Returns null, and tells the user by toast, when no storage is available; every file action
     * stops when it gets null.
     */
    private String getStoragePath() {
        String path = StorageUtils.getStoragePath();

        if (path == null) {
            showToastResource(R.string.not_found_storage);
        }

        return path;
    }

    /**
     * Runs on the main thread before the scan; the old count is read for the removal notice before
     * the list is cleared.
     */
    @Override
    public void onLoadStarted() {
        if (fileAdapter.getItemCount() > 0) {
            fileAdapter.notifyItemRangeRemoved(0, fileAdapter.getItemCount());
            fileAdapter.clearItems();
        }
    }

    /**
     * A null or empty result (nothing found or scan failed) leaves the list empty and shows a
     * toast. New rows are sorted before the insertion is notified, and the range starts at 0
     * because onLoadStarted already cleared the list.
     */
    @Override
    public void onFilesLoaded(List<FileItem> fileList) {
        if (fileList == null || fileList.isEmpty()) {
            showToastResource(R.string.msg_no_files);
        } else {
            if (fileAdapter.addItems(fileList)) {
                fileAdapter.sortItems(sortOrder);
                fileAdapter.notifyItemRangeInserted(0, fileList.size());

                // Saved names are applied only to the first load after recreation, then dropped.
                for (int position = 0; selectedFileNames != null && position < fileAdapter.getItemCount(); position++) {
                    // Each match goes through toggleSelection, so the first one starts selection
                    // mode and later ones refresh its title.
                    if (selectedFileNames.contains(fileAdapter.getItem(position).getName())) {
                        toggleSelection(fileAdapter, position);
                    }
                }
                selectedFileNames = null;
            }
        }
        updateTitle(fileAdapter.getItemCount());
    }

    /**
     * Keeps the mode in step with the selection count: it refreshes the title and menu while rows
     * stay selected and ends the mode once none are.
     */
    private void updateSelectionMode() {
        if (actionMode == null) {
            return;
        }

        if (fileAdapter.countSelected() > 0) {
            actionMode.invalidate();
        } else {
            actionMode.finish();
        }
    }

    /**
     * The message shows the file name when one file is chosen and a count otherwise. The names
     * travel in the dialog's extras and come back in onButtonClicked, so deletion acts on this
     * list rather than on whatever is selected when the user confirms.
     */
    private void showDeleteDialog(List<String> fileNames) {
        int fileCount = fileNames.size();
        String filesQuantity = getFilesQuantityText(fileCount);
        String dialogTitle = String.format(getString(R.string.fmt_delete_files), filesQuantity);

        String fileName;
        if (fileCount == 1) {
            fileName = fileNames.get(0);
        } else {
            fileName = String.format(getString(R.string.fmt_selected_files_number), fileCount);
        }

        String message = String.format(getString(R.string.fmt_confirmation_delete_files), fileName);

        Bundle extras = new Bundle();
        extras.putStringArrayList("FILE_NAME_LIST_KEY", (ArrayList<String>) fileNames);

        ButtonDialog dialog = ButtonDialog.newInstance();
        dialog.setTitle(dialogTitle);
        dialog.setMessage(message);
        dialog.setExtras(extras);
        dialog.setPositiveText(getString(android.R.string.ok));
        dialog.setNegativeText(getString(android.R.string.cancel));
        dialog.show(getSupportFragmentManager(), "DIALOG_FILE_DELETE");
    }

    /**
     * Fills fmt_file_number with the count and the plural form of "files" that the quantity
     * resource picks for that count.
     */
    private String formatFileCount(int selectionCount) {
        return String.format(getString(R.string.fmt_file_number), selectionCount,
                getFilesQuantityText(selectionCount));
    }

    private String getFilesQuantityText(int selectionCount) {
        return getResources().getQuantityString(R.plurals.quantity_files, selectionCount);
    }

    /**
     * Used both for a key choice and for a direction choice; for a direction choice, the current
     * constant arrives with its direction already flipped. Resorting is skipped for 0 or 1 rows,
     * and all rows are rebound afterwards so their click listeners get the new positions.
     */
    private void changeSortOrder(MenuItem menuItem, SortOrder sortOrder) {
        menuItem.setChecked(!menuItem.isChecked());
        this.sortOrder = sortOrder;

        if (fileAdapter.getItemCount() > 1) {
            fileAdapter.sortItems(this.sortOrder);
            fileAdapter.notifyItemRangeChanged(0, fileAdapter.getItemCount());
        }
    }

    private void updateTitle(int totalItems) {
        String title = getResources().getQuantityString(R.plurals.quantity_items, totalItems, totalItems);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(title);
    }

    /**
     * The current name goes into the extras as DEFAULT_FILE_NAME, and onButtonClicked reads it
     * back together with EDIT_FILE_NAME.
     */
    private void showRenameDialog(String fileName) {
        Bundle bundle = new Bundle();
        bundle.putString("DEFAULT_FILE_NAME", fileName);

        FileRenameDialog dialog = FileRenameDialog.newInstance();
        dialog.setTitle(getString(R.string.rename_file));
        dialog.setExtras(bundle);
        dialog.setPositiveText(getString(android.R.string.ok));
        dialog.setNegativeText(getString(android.R.string.cancel));
        dialog.show(getSupportFragmentManager(), "FILE_RENAME_DIALOG");
    }

    /**
     * Only rows whose flag actually changes are notified.
     */
    private void setAllSelected(boolean selected) {
        for (int position = 0; position < fileAdapter.getItemCount(); position++) {
            FileItem fileItem = fileAdapter.getItem(position);

            if (fileItem.isSelected() != selected) {
                fileItem.setSelected(selected);
                fileAdapter.notifyItemChanged(position);
            }
        }
    }

    /**
     * Routes by dialog tag. Only the positive button acts, and any other tag, such as the one for
     * the no-sharing alert, falls through with no effect.
     */
    @Override
    public void onButtonClicked(String tag, int which, Bundle extra) {
        if (tag == null) {
            return;
        }

        switch (tag) {
            case "DIALOG_FILE_DELETE":
                if (which == DialogInterface.BUTTON_POSITIVE && extra != null) {
                    deleteFiles(extra.getStringArrayList("FILE_NAME_LIST_KEY"));
                }
                break;

            case "FILE_RENAME_DIALOG":
                if (which == DialogInterface.BUTTON_POSITIVE && extra != null) {
                    String defaultFileName = extra.getString("DEFAULT_FILE_NAME");
                    String newFileName = extra.getString("EDIT_FILE_NAME");
                    renameFile(defaultFileName, newFileName);
                }
                break;
        }
    }

    /**
     * Needs exactly one selected row, whose position is used to update the list after the rename.
     * The new name is the trimmed, sanitized input plus the old extension, so the extension cannot
     * be changed. For example, "take1.wav" renamed to " demo " becomes "demo.wav", provided
     * sanitizing leaves "demo" as it is.
     */
    private void renameFile(String currentFileName, String newFileName) {
        if (currentFileName == null || newFileName == null || newFileName.isEmpty()) {
            return;
        }

        String storagePath = getStoragePath();
        if (storagePath == null) {
            return;
        }

        int[] selectedPos = fileAdapter.getSelectedPositions();
        if (selectedPos.length != 1) {
            return;
        }

        String extension = FileUtils.getExtension(currentFileName);
        String newName = FileUtils.sanitizeFileName(newFileName.trim()) + extension;

        // An unchanged name does nothing.
        if (currentFileName.equals(newName)) {
            return;
        }

        // An IOException from the rename is reported with the name-already-exists message.
        try {
            if (FileUtils.renameFile(storagePath, getPackageName(), currentFileName, newName)) {
                int position = selectedPos[0];
                FileItem item = fileAdapter.getItem(position);
                item.setName(newName);
                // Deselecting the row leaves no selection, so updateSelectionMode below ends the
                // mode.
                item.setSelected(false);
                fileAdapter.notifyItemChanged(position);

                // Only name order can change after a rename, and all rows are rebound to match the
                // new order.
                if (SortOrder.NAME == sortOrder) {
                    fileAdapter.sortItems(sortOrder);
                    fileAdapter.notifyItemRangeChanged(0, fileAdapter.getItemCount());
                }
                updateSelectionMode();
                showToastResource(R.string.successfully_rename);
            } else {
                showToastResource(R.string.failed_rename);
            }
        } catch (IOException ex) {
            showToastResource(R.string.exists_file_name);
        }
    }

    /**
     * Removes the rows at once and defers the disk deletion. The snackbar's undo puts them back,
     * while any other dismissal (timeout, back key, a new selection, a newer snackbar) starts
     * DeleteFilesTask on removedFiles.
     */
    private void deleteFiles(ArrayList<String> selectedFileList) {
        if (selectedFileList == null) {
            return;
        }

        List<FileItem> removedFiles = new ArrayList<>();

        for (String fileName : selectedFileList) {
            // Names no longer in the list are skipped.
            int position = fileAdapter.findPosition(fileName);
            if (position != -1) {
                FileItem fileItem = fileAdapter.getItem(position);
                // The row is deselected before removal so that countSelected and the action mode
                // stop counting it.
                fileItem.setSelected(false);
                fileAdapter.notifyItemChanged(position);

                if (fileAdapter.removeItem(fileItem)) {
                    fileAdapter.notifyItemRemoved(position);
                    // Rows after the gap are rebound so their click listeners get the shifted
                    // positions.
                    fileAdapter.notifyItemRangeChanged(position, fileAdapter.getItemCount());
                    removedFiles.add(fileItem);
                }
            }
        }

        // For example, if two of three names are found, fileCount is 2 and a snackbar appears; if
        // none is found, a failure toast shows a count of 0.
        int fileCount = removedFiles.size();
        if (fileCount > 0) {
            String filesQuantity = formatFileCount(fileCount);
            String message = String.format(getString(R.string.fmt_successfully_delete_files),
                    filesQuantity);
            // The duration is given in milliseconds.
            snackbar = Snackbar.make(findViewById(R.id.snack_bar), message, 5000);
            snackbar.setAction(R.string.undo, view -> {
                restoreFiles(fileAdapter, removedFiles);
            });
            snackbar.addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar1, int event) {
                    // Dismissed through the undo action, the files stay
                    if (event != DISMISS_EVENT_ACTION) {
                        startDeleteTask(removedFiles);
                    }
                    snackbar.removeCallback(this);
                }
            });
            snackbar.show();
        } else {
            String filesQuantity = formatFileCount(fileCount);
            showToast(String.format(getString(R.string.fmt_failed_delete_files), filesQuantity));
        }

        // The title and the mode follow the shortened list whether or not anything was removed.
        updateTitle(fileAdapter.getItemCount());
        updateSelectionMode();
    }

    /**
     * When fewer files are deleted than requested, the shortfall is reported and the folder is
     * rescanned so the list shows what is really left. For example, 3 requested and 2 deleted
     * reports 1 file.
     */
    private void startDeleteTask(List<FileItem> fileList) {
        String path = getStoragePath();
        if (path == null) {
            return;
        }

        new DeleteFilesTask(fileList,
                (filesCount, deletedCount) -> {
                    if (filesCount > deletedCount) {
                        showToast(String.format(getString(R.string.fmt_failed_delete_files),
                                formatFileCount((filesCount - deletedCount))));

                        reloadFiles();
                    }
                })
                .execute(new String[]{path, getPackageName()});
    }

    /**
     * Each name becomes a file-provider URI in the same folder playFile uses, and all go into one
     * ACTION_SEND_MULTIPLE with read permission granted. If no app accepts it, an alert dialog is
     * shown instead.
     */
    private void shareFiles(List<String> fileNames) {
        String path = getStoragePath();
        if (path == null) {
            return;
        }

        String authority = getPackageName() + ".file_provider";
        ArrayList<Uri> fileUris = new ArrayList<>(fileNames.size());

        for (String fileName : fileNames) {
            String fullPath = path + "/" + getPackageName() + "/" + fileName;
            File file = new File(fullPath);
            Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), authority, file);
            fileUris.add(fileUri);
        }

        String subject = String.format(getString(R.string.send_from_app), getString(R.string.app_name));
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris)
                .setType("audio/wav");

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            showNoSharingAppDialog();
        }
    }

    /**
     * The undo path re-adds the same FileItem objects, sorts them, and notifies each one at the
     * index indexOfItem finds by identity. Later rows are rebound so their click positions follow.
     * The list shared with the snackbar callback is emptied once the rows are back.
     */
    private void restoreFiles(FileListAdapter fileAdapter, List<FileItem> removedFiles) {
        if (fileAdapter.addItems(removedFiles)) {
            fileAdapter.sortItems(sortOrder);
            for (FileItem fileItem : removedFiles) {
                int position = fileAdapter.indexOfItem(fileItem);
                if (position != -1) {
                    fileAdapter.notifyItemInserted(position);
                    fileAdapter.notifyItemRangeChanged(position, fileAdapter.getItemCount());
                }
            }
        }
        removedFiles.clear();
        updateTitle(fileAdapter.getItemCount());
    }

    private void showNoSharingAppDialog() {
        ButtonDialog dialog = ButtonDialog.newInstance();
        dialog.setTitle(getString(R.string.alert));
        dialog.setMessage(getString(R.string.not_found_sharing_app));
        dialog.setPositiveText(getString(android.R.string.ok));
        dialog.show(getSupportFragmentManager(), "CONFIRMATION_DIALOG");
    }

    /**
     * Going from none to some selected enters the mode, going from some to none ends it, and
     * anything else refreshes the menu.
     */
    private void toggleSelection(FileListAdapter fileAdapter, int... selectedPositions) {
        int oldCount = fileAdapter.countSelected();

        for (int i : selectedPositions) {
            FileItem item = fileAdapter.getItem(i);
            item.setSelected(!item.isSelected());
            fileAdapter.notifyItemChanged(i);
        }

        int newCount = fileAdapter.countSelected();

        if (oldCount == 0 && newCount > 0) {
            // Starting a selection dismisses a pending undo snackbar, which commits its deletion.
            if (snackbar != null && snackbar.isShown()) {
                snackbar.dismiss();
            }
            enterSelectionMode();
        } else if (oldCount > 0 && newCount == 0) {
            finishSelectionMode();
        } else {
            updateSelectionMode();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.file_manager_contents_menu, menu);
        MenuCompat.setGroupDividerEnabled(menu, true);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Checks the items for the current key and direction; the key falls back to name when the
     * switch matches neither size nor date.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int sortResId = R.id.sort_by_name;

        switch (sortOrder) {
            case SIZE:
                sortResId = R.id.sort_by_size;
                break;
            case DATE_MODIFIED:
                sortResId = R.id.sort_by_modified;
                break;
        }
        MenuItem sortByItem = menu.findItem(sortResId);
        sortByItem.setChecked(true);

        sortResId = sortOrder.isAscending() ? R.id.ascending_order : R.id.descending_order;
        MenuItem menuItem = menu.findItem(sortResId);
        menuItem.setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // The up arrow behaves like back.
            case android.R.id.home:
                super.onBackPressed();
                break;
            case R.id.sort_by_name:
                changeSortOrder(item, SortOrder.NAME);
                break;
            case R.id.sort_by_size:
                changeSortOrder(item, SortOrder.SIZE);
                break;
            case R.id.sort_by_modified:
                changeSortOrder(item, SortOrder.DATE_MODIFIED);
                break;
            case R.id.ascending_order:
                // Direction items flip the current constant's direction and keep the same key.
                changeSortOrder(item, sortOrder.sortAscending());
                break;
            case R.id.descending_order:
                changeSortOrder(item, sortOrder.sortDescending());
                break;
            case R.id.file_manager_menu_refresh:
                reloadFiles();
                break;
            case R.id.file_manager_menu_select_all:
                if (fileAdapter.getItemCount() > 0) {
                    // A running mode is ended first, since its end clears every row's selection.
                    finishSelectionMode();
                    setAllSelected(true);
                    enterSelectionMode();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first clears a selection, then dismisses a pending snackbar (committing its
        // deletion), and only after that leaves the screen.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (fileAdapter.countSelected() > 0) {
                setAllSelected(false);
                finishSelectionMode();
                return true;
            } else if (snackbar != null && snackbar.isShown()) {
                snackbar.dismiss();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the selected names and sort order are saved; the rows come from a rescan.
        outState.putStringArrayList("FILE_MANAGER_SELECTED_NAMES_KEY",
                (ArrayList<String>) collectFileNames(fileAdapter, fileAdapter.getSelectedPositions()));
        outState.putSerializable("FILE_MANAGER_SORT_KEY", sortOrder);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onCancelled(String tag) {
        // Empty implementation
    }

    @Override
    public void onDismissed(String tag) {
        // Empty implementation
    }
}
