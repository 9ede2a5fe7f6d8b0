package com.lorletia.lab.picopico.component.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.lorletia.lab.picopico.R;

/**
 * Shows only the icon, title, message and buttons that were set. An icon id of 0 means no icon.
 */
public class ButtonDialog extends ConfigurableDialog {

    public interface ButtonDialogCallback extends DialogCallback {
        void onButtonClicked(final String tag, final int which, final Bundle extras);
    }

    public static ButtonDialog newInstance() {
        final ButtonDialog i = new ButtonDialog();
        i.m(new Bundle());
        return i;
    }

    @Override
    public Dialog n(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(f0(), R.style.DialogStyle);
        if (getIconRes() != 0) {
            builder.a(getIconRes());
        }
        if (getTitleText() != null) {
            builder.b(getTitleText());
        }
        if (getMessageText() != null) {
            builder.a(getMessageText());
        }
        if (getPositiveText() != null) {
            // All three buttons report through one callback, with which telling them apart. The
            // listener must implement ButtonDialogCallback, or the cast throws ClassCastException.
            builder.c(getPositiveText(), (dialog, which) -> {
                if (listener != null) {
                    ((ButtonDialogCallback)listener).onButtonClicked(E(), which, getExtraBundle());
                }
            });
        }
        if (getNegativeText() != null) {
            builder.a(getNegativeText(), (dialog, which) -> {
                if (listener != null) {
                    ((ButtonDialogCallback)listener).onButtonClicked(E(), which, getExtraBundle());
                }
            });
        }
        if (getNeutralText() != null) {
            builder.b(getNeutralText(), (dialog, which) -> {
                if (listener != null) {
                    ((ButtonDialogCallback)listener).onButtonClicked(E(), which, getExtraBundle());
                }
            });
        }
        return builder.a();
    }
}
