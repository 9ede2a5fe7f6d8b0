/*
 * Draws a small view of the whole eight-octave, 96-note keyboard and shades everything outside the
 * window shown by the main keyboard. The window's left edge is relativeX, a fraction of the full
 * width, and its width is getLayerWidthRate. Touches, scrollLeft and scrollRight change relativeX
 * through setRelativeXAndNotify, which clamps it, redraws and reports it to the OffsetListener.
 * Drawing happens only between surfaceChanged and surfaceDestroyed, under drawLock.
 */
package com.lorletia.lab.picopico.activity.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class ScaleView extends SurfaceView implements SurfaceHolder.Callback {

    private boolean surfaceReady;
    /**
     * octave is one more than the value given to setOctave, and getOctave subtracts the one back.
     */
    private int rows, octave;
    private float relativeX;
    private OffsetListener listener;
    private SurfaceHolder holder;
    private final Object drawLock = new Object();
    private RectF bounds;
    private Paint paint;


    public ScaleView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        setFocusable(true);
        holder = getHolder();
        holder.addCallback(this);

        paint = new Paint();
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        bounds = new RectF();
    }


    interface OffsetListener {
        void onRelativeXChanged(final float relX);
    }


    /**
     * The listener gets the clamped value, not the one passed in. The field is read once, so the
     * null check and the call use the same listener.
     */
    private void setRelativeXAndNotify(final float relativeX) {
        this.relativeX = relativeX;
        clampRelativeX();
        redraw();
        final OffsetListener listener = this.listener;
        if (listener != null) {
            listener.onRelativeXChanged(this.relativeX);
        }
    }

    /**
     * Moves one eighth of the width toward dir, or less, so that it lands on the next multiple of
     * 0.125. Going right from 0.7: 0.3 / 0.125 = 2.4, so the step is 0.4 * 0.125 = 0.05 and the
     * target is 0.75. The loop adds halves of the step (0.025, 0.0125 and so on), redrawing and
     * notifying each time. A dir of 0 only clamps, redraws and notifies.
     */
    private void scrollByStep(final int dir) {
        if (dir == 0) {
            setRelativeXAndNotify(this.relativeX);
            return;
        }
        final float remainingPath = dir > 0 ? (1.0f - this.relativeX) : this.relativeX;
        final float FULL_STEP_SIZE = 0.125f;
        final float nextPositionIndex = (remainingPath / FULL_STEP_SIZE) % 1;
        // A remainder of 0 means the distance is a whole number of steps, so a full step is taken.
        float lastScrollStepSize = ((nextPositionIndex <= 0) || (nextPositionIndex >= 1)) ? FULL_STEP_SIZE : FULL_STEP_SIZE * nextPositionIndex;
        final float nextRelativeX = this.relativeX + lastScrollStepSize * dir;
        while (lastScrollStepSize > 0.001f) {
            lastScrollStepSize *= 0.5f;
            setRelativeXAndNotify(this.relativeX + lastScrollStepSize * dir);
        }
        // Finish exactly on the target position
        setRelativeXAndNotify(nextRelativeX);
    }

    private void redraw() {
        synchronized (drawLock) {
            if (surfaceReady) {
                final Canvas canvas = holder.lockCanvas();
                draw(canvas);
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * The fraction of the full keyboard that the window covers is octave / 8 per row, doubled for
     * two rows; with octave 3 and two rows it is 0.75.
     */
    private float getLayerWidthRate() {
        return (this.octave / 8.0f) * (this.rows + 1);
    }

    /**
     * Below 0 becomes 0, and a window whose right edge is at or past 1 is pulled back to start at
     * 1 - width.
     */
    float clampRelativeX() {
        final float layerWidthRate = getLayerWidthRate();
        if (this.relativeX <= 0) {
            this.relativeX = 0;
        } else if ((this.relativeX + layerWidthRate) >= 1.0f) {
            this.relativeX = 1.0f - layerWidthRate;
        }
        return this.relativeX;
    }


    /**
     * At the left edge a dir of 0 re-applies the current position instead of scrolling.
     */
    void scrollLeft() {
        scrollByStep(this.relativeX <= 0 ? 0 : -1);
    }

    void scrollRight() {
        scrollByStep((this.relativeX + getLayerWidthRate() >= 1) ? 0 : 1);
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        final float density = getResources().getDisplayMetrics().density;
        final float width = getWidth();
        final float height = getHeight();
        final float SCROLLER_PADDING = 1.2f * density;
        canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
        canvas.clipRect(SCROLLER_PADDING, SCROLLER_PADDING, width - SCROLLER_PADDING, height - SCROLLER_PADDING);
        // The whole keyboard's 56 white keys share the width inside the padding.
        final float keyWidth = (width - (2 * SCROLLER_PADDING)) / (7 * 8);

        final float BORDER_PADDING = 0.5f * density;

        // In each group of 12 codes, 0 to 6 are white keys and 7 to 11 are black keys drawn after
        // them, so the black keys paint over the whites.
        for (int noteCode = 0; noteCode < 96; noteCode++) {
            final int modulatedRelOffset = noteCode % 12;
            final int octaveNum = noteCode / 12;
            if (modulatedRelOffset < 7) {
                final float left = SCROLLER_PADDING + (((7 * octaveNum) + (modulatedRelOffset % 7)) * keyWidth);
                this.bounds.set(left + BORDER_PADDING, SCROLLER_PADDING + BORDER_PADDING, left + (keyWidth - BORDER_PADDING), height - BORDER_PADDING - SCROLLER_PADDING);
                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(this.bounds, paint);
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(this.bounds, paint);

                // Each octave's first white key is labelled "C", with the octave number, counted
                // from 1, below it.
                if (modulatedRelOffset == 0) {
                    paint.setAntiAlias(true);
                    paint.setColor(0xFF202020);
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    final float measuredStrWidth = paint.measureText("C");
                    final float leftMargin = (bounds.left + bounds.right - measuredStrWidth) * 0.5f;
                    final Paint.FontMetrics metrics = paint.getFontMetrics();
                    final float strHeight = metrics.descent - metrics.ascent;
                    canvas.drawText("C", leftMargin, height - strHeight - SCROLLER_PADDING, paint);
                    final String octaveStr = String.valueOf(1 + octaveNum);
                    final float measuredOctaveWidth = paint.measureText(octaveStr);
                    canvas.drawText(octaveStr, (bounds.left + bounds.right - measuredOctaveWidth) * 0.5f, (height - (strHeight * 0.2f)) - SCROLLER_PADDING, paint);
                    paint.setAntiAlias(false);
                }

            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFF202020);
                final float left = SCROLLER_PADDING + ((7 * octaveNum) + (modulatedRelOffset - 7)) * keyWidth;
                // Codes 7 and 8 are placed one key after their base and codes 9 to 11 two keys
                // after, less 0.35, so each 0.7-wide key straddles a boundary. Code 9 starts at 2
                // + 1.65 = 3.65 key widths, across the boundary after white key 3.
                final float leftOffs = left + keyWidth * ((modulatedRelOffset > 8 ? 2 : 1) - 0.35f);
                canvas.drawRect(leftOffs, SCROLLER_PADDING, leftOffs + (keyWidth * 0.7f), (height * 0.55f) - SCROLLER_PADDING, paint);
            }
        }

        // windowLeft is the window's left edge and windowWidth its width, both in inner pixels.
        final float innerWidth = width - (2 * SCROLLER_PADDING), windowLeft = innerWidth * this.relativeX;
        final float windowWidth = innerWidth * getLayerWidthRate();
        // Everything left and right of the window gets a half-transparent black layer.
        paint.setColor(0x80000000);
        canvas.drawRect(SCROLLER_PADDING, SCROLLER_PADDING, SCROLLER_PADDING + windowLeft, height - SCROLLER_PADDING, paint);
        canvas.drawRect(SCROLLER_PADDING + windowLeft + windowWidth, SCROLLER_PADDING, width - SCROLLER_PADDING, height - SCROLLER_PADDING, paint);
        // In two rows the window is split in half: the left half stays clear only in the lower
        // half of the height, and the right half only in the upper half.
        if (this.rows == 1) {
            canvas.drawRect(SCROLLER_PADDING + windowLeft, SCROLLER_PADDING, SCROLLER_PADDING + windowLeft + (windowWidth * 0.5f), height * 0.5f, paint);
            canvas.drawRect(SCROLLER_PADDING + windowLeft + (windowWidth * 0.5f), height * 0.5f, SCROLLER_PADDING + windowLeft + windowWidth, height - SCROLLER_PADDING, paint);
        }
    }

    int getOctave() {
        return this.octave - 1;
    }

    float getRelativeX() {
        return this.relativeX;
    }

    int getRows() {
        return this.rows;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        holder.removeCallback(this);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Centres the window on the touch: a touch at mid-width with a window rate of 0.5
                // gives 0.5 - 0.25 = 0.25 before clamping.
                setRelativeXAndNotify((event.getX() / getWidth()) - (getLayerWidthRate() * 0.5f));
                performClick();
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }


    void setCallback(final OffsetListener listener) {
        this.listener = listener;
    }

    /**
     * Stores one more than the given value.
     */
    void setOctave(final int width) {
        this.octave = width + 1;
    }

    void setRelativeX(final float x) {
        this.relativeX = x;
    }

    void setRows(final int rows) {
        this.rows = rows;
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        // Tries text sizes from 30 down to 2 until "C" is at most 0.8 of a key width. For any
        // positive key width, the starting width of two keys makes at least one size get set.
        final float keyWidth = ((float) width / (8 * 7));
        float textWidth = 2 * keyWidth;
        int cnt = 0;
        // Shrink the text size until "C" fits into a white key
        while (textWidth > keyWidth * 0.8 && 29 > cnt) {
            paint.setTextSize(30 - cnt);
            cnt++;
            textWidth = paint.measureText("C");
        }
        surfaceReady = true;
        redraw();
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        synchronized (drawLock) {
            surfaceReady = false;
        }
    }

}
