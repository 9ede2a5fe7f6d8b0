/*
 * Shows a rename dialog for the path passed in the extras under DEFAULT_FILE_NAME. The edit box
 * holds the base name and a label shows the extension, both taken from FileUtils. The positive
 * button sends a new bundle with the old path and the trimmed edited name; the negative button
 * sends only the old path. These reach the listener through a cast to FileRenameCallback, and the
 * caller's other extras are not passed on.
 */
package com.lorletia.lab.picopico.component.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.lorletia.lab.picopico.R;

import app.util.FileUtils;

public class FileRenameDialog extends ConfigurableDialog {
    public interface FileRenameCallback extends DialogCallback {
        void onButtonClicked(final String tag, final int which, final Bundle extras);
    }

    private View buildView(final FragmentActivity activity) {
        final View v = activity.getLayoutInflater().inflate(R.layout.dialog_file_rename_layout,
                (ViewGroup) activity.findViewById(R.id.dialog_file_rename_layout_root));
        // Without a DEFAULT_FILE_NAME entry, both fields keep their layout defaults.
        final String path = getDefaultFileName();
        if (path != null) {
            final String fileName = FileUtils.getBaseName(path);
            final EditText editTextFilename = v.findViewById(R.id.edit_text_file_name);
            editTextFilename.setText(fileName != null ? fileName : "");
            // Puts the cursor after the last character so that typing adds to the end of the name.
            editTextFilename.setSelection(editTextFilename.length());
            final String extension = FileUtils.getExtension(path);
            final TextView textViewExtension = v.findViewById(R.id.text_view_extension);
            textViewExtension.setText(extension);
        }
        return v;
    }

    private String getDefaultFileName() { return getExtraBundle() != null ? getExtraBundle().getString("DEFAULT_FILE_NAME") : null; }

    public static FileRenameDialog newInstance() {
        final FileRenameDialog i = new FileRenameDialog();
        i.setArguments(new Bundle());
        return i;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final FragmentActivity activity = requireActivity();
        final View v = buildView(activity);
        final EditText editTextFilename = v.findViewById(R.id.edit_text_file_name);
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogStyle);
        builder.setTitle(getTitleText());
        builder.setView(v);
        builder.setPositiveButton(getPositiveText(), (dialog, which) -> {
            if (listener != null) {
                // Read at click time, so it holds whatever the user typed.
                final String newFileName = editTextFilename.getText().toString();
                final Bundle extra = new Bundle();
                extra.putString("DEFAULT_FILE_NAME", getDefaultFileName());
                // Only the edited name is trimmed, so "  song  " becomes "song"; the old path is
                // sent unchanged.
                extra.putString("EDIT_FILE_NAME", newFileName.trim());
                ((FileRenameCallback)listener).onButtonClicked(getTag(), which, extra);
            }
        });
        builder.setNegativeButton(getNegativeText(), (dialog, which) -> {
            if (listener != null) {
                final Bundle extra = new Bundle();
                extra.putString("DEFAULT_FILE_NAME", getDefaultFileName());
                ((FileRenameCallback)listener).onButtonClicked(getTag(), which, extra);
            }
        });
        return builder.create();
    }
}
