/*
 * Builds a plain alert dialog from the settings stored by ConfigurableDialog. The icon, title and
 * message appear only when they are set, and each of the three buttons is added only when its text
 * resolves to non-null. Every button reports through the same callback with the fragment tag, the
 * button's which value and the extras bundle, so the receiver tells the buttons apart by which.
 */
package com.lorletia.lab.picopico.component.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.lorletia.lab.picopico.R;

public class ButtonDialog extends ConfigurableDialog {

    public interface ButtonDialogCallback extends DialogCallback {
        void onButtonClicked(final String tag, final int which, final Bundle extras);
    }

    public static ButtonDialog newInstance() {
        final ButtonDialog i = new ButtonDialog();
        i.setArguments(new Bundle());
        return i;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.DialogStyle);
        // getIconRes returns 0 when no icon was set, so in that case no icon is added.
        if (getIconRes() != 0) {
            builder.setIcon(getIconRes());
        }
        if (getTitleText() != null) {
            builder.setTitle(getTitleText());
        }
        if (getMessageText() != null) {
            builder.setMessage(getMessageText());
        }
        if (getPositiveText() != null) {
            builder.setPositiveButton(getPositiveText(), (dialog, which) -> {
                // The listener is cast to ButtonDialogCallback, so whatever is attached as
                // listener has to implement that interface and not only DialogCallback.
                if (listener != null) {
                    ((ButtonDialogCallback)listener).onButtonClicked(getTag(), which, getExtraBundle());
                }
            });
        }
        if (getNegativeText() != null) {
            builder.setNegativeButton(getNegativeText(), (dialog, which) -> {
                if (listener != null) {
                    ((ButtonDialogCallback)listener).onButtonClicked(getTag(), which, getExtraBundle());
                }
            });
        }
        if (getNeutralText() != null) {
            builder.setNeutralButton(getNeutralText(), (dialog, which) -> {
                if (listener != null) {
                    ((ButtonDialogCallback)listener).onButtonClicked(getTag(), which, getExtraBundle());
                }
            });
        }
        return builder.create();
    }
}
