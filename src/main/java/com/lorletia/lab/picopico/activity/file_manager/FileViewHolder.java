/*
 * Caches a file row's name, size and date text views so onBindViewHolder can fill them without
 * looking them up on every bind.
 */
package com.lorletia.lab.picopico.activity.file_manager;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorletia.lab.picopico.R;

class FileViewHolder extends RecyclerView.ViewHolder {
    TextView nameView;
    TextView sizeView;
    TextView dateView;

    FileViewHolder(View itemView) {
        super(itemView);

        nameView = itemView.findViewById(R.id.text_file_name);
        sizeView = itemView.findViewById(R.id.text_file_size);
        dateView = itemView.findViewById(R.id.text_file_last_modified);
    }
}
