/*
 * Holds the FileItem rows for a RecyclerView and binds each one to a view showing its name,
 * formatted size and modification date, with selection shown through the views' selected state.
 * The list changes only when the activity calls add, remove, clear or sort, and the caller must
 * make the matching notify calls itself. Click and long-click callbacks report the position
 * captured at bind time, so rows must be rebound after any reorder or removal.
 */
package com.lorletia.lab.picopico.activity.file_manager;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lorletia.lab.picopico.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileListAdapter extends RecyclerView.Adapter<FileViewHolder> {
    private final List<FileItem> items;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    interface OnItemLongClickListener {
        boolean onItemLongClick(View v, int position);
    }

    FileListAdapter() {
        items = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * List.indexOf relies on equals, which FileItem does not override, so this finds the same
     * object, not a row with an equal name.
     */
    int indexOfItem(FileItem fileItem) {
        return items.indexOf(fileItem);
    }

    /**
     * Returns the index of the first row whose name matches exactly, case included, or -1 when
     * none does.
     */
    int findPosition(String fileName) {
        for (FileItem item : items) {
            if (fileName.equals(item.getName())) {
                return indexOfItem(item);
            }
        }
        return -1;
    }

    void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    void setOnItemLongClickListener(OnItemLongClickListener listener) {
        itemLongClickListener = listener;
    }

    @Override
    public void onBindViewHolder(FileViewHolder viewHolder, int position) {
        if (position < 0 || position > items.size()) {
            return;
        }

        Context context = viewHolder.itemView.getContext();

        FileItem fileItem = items.get(position);

        viewHolder.nameView.setText(fileItem.getName());
        viewHolder.nameView.setSelected(fileItem.isSelected());
        viewHolder.sizeView.setText(Formatter.formatFileSize(context, fileItem.getSize()));

        // The date pattern comes from a string resource and is formatted in the default locale;
        // the formatter is rebuilt on every bind.
        String pattern = context.getString(R.string.fmt_date_modified);
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());

        viewHolder.dateView.setText(dateFormat.format(new Date(fileItem.getLastModified())));

        viewHolder.itemView.setSelected(fileItem.isSelected());
        // Clears any pressed state left over on a recycled view.
        viewHolder.itemView.setPressed(false);
        // The lambdas capture position as it was at bind time; a row keeps reporting that position
        // until it is rebound.
        viewHolder.itemView.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, position);
            }
        });
        viewHolder.itemView.setOnLongClickListener(v -> {
            if (itemLongClickListener != null) {
                return itemLongClickListener.onItemLongClick(v, position);
            }
            return false;
        });
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.file_item_layout, viewGroup, false);

        return new FileViewHolder(view);
    }

    /**
     * Names compare case-insensitively, while size and date compare as longs, and direction
     * multiplies the result. For example, sizes 10 and 20 give -1 when ascending and 1 when
     * descending, which puts 20 first.
     */
    void sortItems(SortOrder sortOrder) {
        Collections.sort(items, (item1, item2) -> {
            long val1 = 0;
            long val2 = 0;
            int direction = sortOrder.isAscending() ? 1 : -1;

            switch (sortOrder) {
                case NAME:
                    return item1.getName().compareToIgnoreCase(item2.getName()) * direction;
                case SIZE:
                    val1 = item1.getSize();
                    val2 = item2.getSize();
                    break;
                case DATE_MODIFIED:
                    val1 = item1.getLastModified();
                    val2 = item2.getLastModified();
                    break;
            }

            return (val1 < val2 ? -1 : (val1 == val2 ? 0 : 1)) * direction;
        });
    }

    /**
     * ArrayList.addAll returns false only when files is empty.
     */
    boolean addItems(List<FileItem> files) {
        return items.addAll(files);
    }

    boolean removeItem(FileItem fileItem) {
        return items.remove(fileItem);
    }

    void clearItems() {
        items.clear();
    }

    int countSelected() {
        int selected = 0;
        for (FileItem item : items) {
            if (item.isSelected()) {
                selected++;
            }
        }
        return selected;
    }

    FileItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Positions come out in ascending order, and the array length equals countSelected.
     */
    int[] getSelectedPositions() {
        int[] positions = new int[countSelected()];

        int index = 0;

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSelected()) {
                positions[index] = i;
                index++;
            }
        }

        return positions;
    }
}
