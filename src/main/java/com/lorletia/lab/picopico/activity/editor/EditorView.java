/*
 * Draws a 32-by-16 grid of bars from a waveform array and sets a column's value wherever it is
 * touched or dragged. The array comes from `setWaveData` by reference, so each touch writes
 * straight into the caller's data. It then redraws and notifies the listener.
 */
package com.lorletia.lab.picopico.activity.editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.lorletia.lab.picopico.R;

public class EditorView extends View {

	private Paint paint;
	private int[] waveData;
	private WaveDataListener listener;

	@SuppressWarnings("unused")
	public EditorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		paint = new Paint();		
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (waveData == null) {
			return;
		}

		// One column per waveform step, and one row per value level from 0 to 15.
		int rows = 16;
		int columns = 32;

		float xs = getWidth() / (float)columns;
		float ys = getHeight() / (float)rows;	
		float margin = 0.5f * getResources().getDisplayMetrics().density;
		int c = ContextCompat.getColor(getContext(), R.color.colorAccent);
		for (int col = 0; col < columns; col++) {
			for (int row = 0; row < rows; row++) {
				// The bottom row is always drawn dark and never shows a bar.
				if (row == 15) {
					paint.setColor(0xFF202020);
				}
				else if (waveData[col] < (rows-1-row)) {
					int cv = (row<<1) | 0x20;
					paint.setARGB(255,cv,cv,cv);
				}
				else {
					// The accent colour darkens further down the bar, with blue falling fastest.
					int r = ((c>>16) & 0xFF)-(row<<1);
					int g = ((c>>8) & 0xFF)-(row<<2);
					int b = (c&0xFF)-(row<<3);
					paint.setARGB(255, r,g,b);
				}
				// Each cell is inset by half a density-independent pixel on every side, which
				// leaves a 1 dp gap between cells.
				canvas.drawRect(col*xs+margin, row*ys+margin, (col*xs)+xs-margin, (row*ys)+ys-margin, paint);
			}
		}
	}	

	@SuppressWarnings("UnusedReturnValue")
	@Override
	public boolean performClick() {
		return super.performClick();
	}

	protected void setListener(WaveDataListener listener) {
		this.listener = listener;
	}
	
	protected void setWaveData(int[] waveData) {
		this.waveData = waveData;
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public final boolean onTouchEvent(MotionEvent event) {

		if (waveData == null ) {
			return true;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			float x = event.getX();
			float y = event.getY();
			float xs = getWidth() / (float)32;
			float ys = getHeight() / (float)16;
			int wx = (int)(x / xs);
			if (wx < 0) {
				wx = 0;
			}
			else if (wx > 32-1) {
				wx = 32-1;
			}
			// With a height of 320, `ys` is 20, so y = 250 gives row 12 and the value 3.
			int wy = (int)(y / ys);
			if (wy < 0) {
				wy = 0;
			} 
			else if (wy > 16-1) {
				wy = 16-1;
			}				
			waveData[wx] = 16-1-wy;
			invalidate();
			if (listener != null) {
				listener.onWaveDataChanged();
			}

			break;
		case MotionEvent.ACTION_UP:
			performClick();
			break;
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_CANCEL:
			break;
		}
		// Every event is consumed so the view keeps receiving `MOVE` events for drags.
		return true;
	}

	interface WaveDataListener {
		void onWaveDataChanged();
	}
}
