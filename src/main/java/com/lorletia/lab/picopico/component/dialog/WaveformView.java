/*
 * Draws a 32-sample waveform as filled vertical bars that rise from the bottom edge; the adapter
 * sets the samples and then invalidates the view.
 */
package com.lorletia.lab.picopico.component.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class WaveformView extends View {
    private Paint paint = new Paint();
    private int[] waveData;

    public WaveformView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xA00D47A1);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Half a density-independent pixel, scaled to physical pixels by the screen density.
        paint.setStrokeWidth(0.5f * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (waveData == null) {
            return;
        }
        // 32 samples, each drawn as a bar with a level from 0 to 15
        final float w = getWidth() / 32.0f;
        final float h = getHeight() / 16.0f;
        for (int i = 0; i < 32; i++) {
            final float x1 = w * i;
            final float x2 = x1 + w;
            // The bar top sits at h*(15 - level) and the bottom at the view's bottom edge, so each
            // bar is level+1 units high. With a height of 160, h is 10: level 15 fills 0 to 160,
            // and level 0 covers 150 to 160.
            final float y1 = h * (15 - waveData[i]);
            final float y2 = h * 16;
            canvas.drawRect(x1, y1, x2, y2, paint);
        }
    }

    void setWaveData(final int[] waveData) { this.waveData = waveData; }
}
