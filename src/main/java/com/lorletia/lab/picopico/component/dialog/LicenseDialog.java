/*
 * Shows the bundled licenses.html asset in a WebView, under the stored title and with a single
 * positive button.
 */
package com.lorletia.lab.picopico.component.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.lorletia.lab.picopico.R;

public class LicenseDialog extends ConfigurableDialog {

    private View createLicenseView() {
        // Inflated with no parent, because the AlertDialog places the view itself.
        final View view = View.inflate(requireContext(), R.layout.dialog_license_layout, null);
        final WebView licenseWebView = view.findViewById(R.id.web_view);
        licenseWebView.loadUrl("file:///android_asset/licenses.html");
        return view;
    }

    public static LicenseDialog newInstance() {
        final LicenseDialog i = new LicenseDialog();
        i.setArguments(new Bundle());
        return i;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.DialogStyle);
        builder.setTitle(getTitleText());
        builder.setView(createLicenseView());
        // A null click listener is enough here: the AlertDialog closes itself when the button is
        // pressed, and no callback is sent.
        builder.setPositiveButton(getPositiveText(), null);
        return builder.create();
    }
}
