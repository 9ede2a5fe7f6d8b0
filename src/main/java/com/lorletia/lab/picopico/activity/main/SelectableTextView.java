/*
 * A text view that adds the platform selected state to its drawable state, so selector backgrounds
 * and colours follow setSelected.
 */
package com.lorletia.lab.picopico.activity.main;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class SelectableTextView extends AppCompatTextView {

    private static final int[] SELECTED_STATE = new int[]{android.R.attr.state_selected};

    private boolean selected;


    public SelectableTextView(final Context context) {
        this(context, null);
    }

    public SelectableTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int[] onCreateDrawableState(final int extraSpace) {
        // One extra slot is reserved for the merged selected state.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (this.selected) {
            mergeDrawableStates(drawableState, SELECTED_STATE);
        }
        return drawableState;
    }

    @Override
    public void setSelected(final boolean selected) {
        // The drawable state is refreshed only when the flag actually changes.
        if (this.selected != selected) {
            this.selected = selected;
            refreshDrawableState();
        }
    }

}
