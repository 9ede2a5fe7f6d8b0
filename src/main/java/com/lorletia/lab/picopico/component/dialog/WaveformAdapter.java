/*
 * Turns each WaveformItem into a list row that shows its waveform, its name and a selection mark.
 * Rows are reused: a new row gets a ViewHolder stored in its tag, and a recycled convertView hands
 * that holder back. This way the child views are looked up only once per row.
 */
package com.lorletia.lab.picopico.component.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorletia.lab.picopico.R;

import java.util.List;

public class WaveformAdapter extends ArrayAdapter<WaveformItem> {
    private LayoutInflater inflater;

    static class ViewHolder {
        WaveformView waveformView;
        TextView nameView;
        ImageView selectorView;
    }

    WaveformAdapter(final Context context, final int textViewResourceId, final List<WaveformItem> objects) {
        // The layout id passed to super is not used for the rows, because getView inflates its own
        // layout.
        super(context, textViewResourceId, objects);
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final View view;
        final ViewHolder viewHolder;
        if (convertView == null) {
            view = inflater.inflate(R.layout.dialog_select_waveform_layout, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.waveformView = view.findViewById(R.id.waveform_view_item);
            viewHolder.nameView = view.findViewById(R.id.waveform_name_item);
            viewHolder.selectorView = view.findViewById(R.id.waveform_selector_item);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder)view.getTag();
        }
        final WaveformItem i = getItem(position);
        if (i != null) {
            viewHolder.waveformView.setWaveData(i.getWaveData());
            // setWaveData only stores the array, so invalidate is needed for a recycled row to
            // redraw with the new samples.
            viewHolder.waveformView.invalidate();
            viewHolder.nameView.setText(i.getName());
            // INVISIBLE keeps the mark's space, so the row layout does not shift between selected
            // and unselected rows.
            viewHolder.selectorView.setVisibility(i.isSelected() ? View.VISIBLE : View.INVISIBLE);
        }
        return view;
    }
}
