/*
 * setNames, setWaveforms and setPosition fill the arguments. onCreateDialog then builds one
 * WaveformItem per name, pairing index i with the array stored under that index's key and marking
 * the stored position. A tap reports the row index and the extras bundle to a
 * WaveformSelectCallback listener.
 */
package com.lorletia.lab.picopico.component.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.lorletia.lab.picopico.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-choice list of named waveforms. The names, the per-index waveform arrays and the selected
 * position all live in the bundle from getArguments().
 */
public class WaveformSelectDialog extends ConfigurableDialog {
    public interface WaveformSelectCallback extends ConfigurableDialog.DialogCallback {
        void onWaveformSelected(final String tag, final int which, final Bundle extras);
    }

    /**
     * Returns null when no array was stored under the key; WaveformView then draws nothing for
     * that row.
     */
    private int[] getWaveformData(final String key) {
        return getArguments() != null ? getArguments().getIntArray(key) : null;
    }

    private WaveformAdapter createAdapter() {
        final List<String> elements = getNames();
        // Without names there are no rows, so no adapter is built and null goes to the builder.
        if (elements == null) {
            return null;
        }
        // The position is -1 when unset. That matches no index, so no row is marked.
        final int selected = getPosition();
        final List<WaveformItem> waveItems = new ArrayList<>();
        final int length = elements.size();
        for (int i = 0; i < length; i++) {
            // Must match the key format used in setWaveforms; index 2 gives "WAVEFORM_DATA_2_KEY".
            // Names beyond the stored arrays get null data.
            final String waveformDataKey = String.format("WAVEFORM_DATA_%s_KEY", i);
            waveItems.add(new WaveformItem(elements.get(i), getWaveformData(waveformDataKey), i == selected));
        }
        return new WaveformAdapter(requireContext(), R.layout.dialog_select_waveform_layout, waveItems);
    }

    private List<String> getNames() { return getArguments() != null ? getArguments().getStringArrayList("names") : null; }
    private int getPosition() { return getArguments() != null ? getArguments().getInt("position", -1) : -1; }

    public static WaveformSelectDialog newInstance() {
        final WaveformSelectDialog i = new WaveformSelectDialog();
        i.setArguments(new Bundle());
        return i;
    }

    public WaveformSelectDialog setNames(final ArrayList<String> names) {
        if (getArguments() != null) {
            getArguments().putStringArrayList("names", names);
        }
        return this;
    }

    /**
     * Array i is stored under the key for index i, so this list must be in the same order as the
     * names list.
     */
    public WaveformSelectDialog setWaveforms(final List<int[]> data) {
        if (getArguments() != null) {
            for (int i = 0; i < data.size(); i++) {
                final int[] ia = data.get(i);
                final String key = String.format("WAVEFORM_DATA_%s_KEY", i);
                getArguments().putIntArray(key, ia);
            }
        }
        return this;
    }

    public WaveformSelectDialog setPosition(final int position) {
        if (getArguments() != null) {
            getArguments().putInt("position", position);
        }
        return this;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.DialogStyle);
        builder.setTitle(getTitleText());
        builder.setAdapter(createAdapter(), (dialog, which) -> {
            // which is the tapped row's index in the names list. The extras are the setExtras
            // bundle, not the waveform, so the caller maps the index back itself.
            if (listener != null) {
                ((WaveformSelectCallback)listener).onWaveformSelected(getTag(), which, getExtraBundle());
            }
        });
        return builder.create();
    }
}
