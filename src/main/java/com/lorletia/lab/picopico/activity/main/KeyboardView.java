/*
 * Draws a touchable piano keyboard on its own surface and turns touches into note press and
 * release callbacks. The keys are NoteTile objects built in surfaceChanged from rows and octave. A
 * touch is mapped to a tile index by keyIndexAt and keyIndexFor, counted on the tile, and stored
 * under its pointer ID in activePointers so that later moves and lifts find the same tile.
 * pressNote and releaseNote change the same counts without calling the listener. relativeX shifts
 * both the drawing and the hit test through getTranslateX, and updateVisibility must run after it
 * changes so redraw paints the right tiles.
 */
package com.lorletia.lab.picopico.activity.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Piano keyboard drawn on a SurfaceView, in one or two rows.
 */

public class KeyboardView extends SurfaceView implements SurfaceHolder.Callback {

    private boolean surfaceReady;
    /**
     * octave is one more than the value given to setOctave and is the number of octaves across the
     * view; rows is 0 for one row, and any other value gives two.
     */
    private int rows, octave, theme;
    private float relativeX;
    private static final int[] HIGHLIGHT_COLORS = new int[]{0xFFB3424A, 0xFF808080, 0xFF000000};
    private SurfaceHolder holder;
    private NoteListener noteListener;
    private final Object drawLock = new Object(), pointerLock = new Object(), keysLock = new Object();
    private List<NoteTile> keys;
    private Paint paint;
    private SparseIntArray activePointers;  // Maps currently active pointer IDs to keys


    public KeyboardView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        setFocusable(true);
        holder = getHolder();
        holder.addCallback(this);

        keys = new ArrayList<>();
        paint = new Paint();
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);

        activePointers = new SparseIntArray(20);
    }


    public interface NoteListener {
        void onNotePressed(final int note);

        void onNoteReleased(final int note);

        void onAllNotesReleased();
    }

    /**
     * Returns the tile index under a view point, or -1 when the point is outside the view. Keys
     * are width / (octave * 7) wide, and the height is split into rows + 1 equal bands. A point
     * counts as on a sharp when it is in the top 55% of its row and within 0.35 key widths of a
     * boundary between white keys.
     */
    private int keyIndexAt(final float x, final float y) {
        final float areaW = getWidth(), areaH = getHeight();
        if (x < 0 || x > areaW || y < 0 || y > areaH) {
            return -1;
        }
        final float keyWidth = areaW / (this.octave * 7);
        final float keyHeight = areaH / (this.rows + 1);
        final float relX = (x + getTranslateX()) / keyWidth;  // Horizontal offset relative to size of key
        final float relY = y / keyHeight;  // Vertical offset relative to size of key
        final boolean inSharpArea;  // Near a boundary between two white keys
        final float fraction;  // Fractional part of relX
        fraction = relX % 1;
        inSharpArea = fraction <= 0.35f || fraction >= 0.65f;
        final boolean isUpperLayer;

        if (this.rows == 0) {  // No upper layer
            isUpperLayer = relY <= 0.55f && inSharpArea;
            return keyIndexFor(isUpperLayer, relX);

        } else if (areaH * 0.5f < y) {  // Lower layer
            // In two rows the lower half of the view maps to the first block of tiles. There relY
            // runs from 1 to 2, so 1.55 marks the sharp zone of that row.
            isUpperLayer = relY <= 1.55f && inSharpArea;
            return keyIndexFor(isUpperLayer, relX);
        }

        // The upper half maps to the second block. With octave 3 the first block holds 5 * 12 = 60
        // tiles, so a point in the upper row over note index 2 returns 62.
        final int lowerLayerKeysOffset = (((8 - this.octave >= 4) ? (8 - this.octave) : this.octave) * 12);
        isUpperLayer = relY <= 0.55f && inSharpArea;
        return keyIndexFor(isUpperLayer, relX) + lowerLayerKeysOffset;
    }

    /**
     * Maps a horizontal position, measured in white key widths, to a note index; each octave of 12
     * holds white keys 0 to 6 and sharps 7 to 11. For a sharp, relX - 0.35 floors to the white key
     * left of the boundary, and the boundaries after white keys 2 and 6 have no sharp, so they
     * fall through to the white key. With relX 2.25, offsX1 is 1.9 and relOffs is 1, giving 1 + 0
     * + 7 = 8.
     */
    private int keyIndexFor(final boolean isUpperLayer, final float relX) {
        if (isUpperLayer) {
            final float offsX1 = relX - 0.35f;
            final int floorRelOffs = (int) offsX1;
            final int relOffs = floorRelOffs % 7;
            if (relOffs != 2 && relOffs != 6 && !(offsX1 < 0)) {
                return (floorRelOffs + ((floorRelOffs / 7) * 5) + ((relOffs <= 2) ? 7 : 6));
            }
        }
        // White key 9 is key 2 of octave 1, which gives 9 + 5 = 14.
        final int floorRelOffs = (int) relX;
        return floorRelOffs + ((floorRelOffs / 7) * 5);  // White key index to note index (7 white keys per 12 notes)
    }

    /**
     * A point that is off every tile is ignored, so that pointer is never recorded and its later
     * moves and lift do nothing.
     */
    private void pressKey(final float x, final float y, final int pointerId) {
        final int pos = keyIndexAt(x, y);
        if (pos >= 0 && pos < keys.size()) {
            synchronized (pointerLock) {
                activePointers.put(pointerId, pos);
            }
            activateKey(pos);
            redraw();
        }
    }

    /**
     * Acts only on pointers that already hold a tile, and only when the tile under them changes.
     * The old tile is released first so its count and listener calls stay balanced. A move to a
     * point with no tile keeps the old tile held. Runs inside the pointerLock taken by
     * updatePointers.
     */
    private void movePointer(final int pointerId, final float x, final float y) {
        final int pos = keyIndexAt(x, y);
        if (pos >= 0 && pos < keys.size()) {
            final int oldActiveKeyIndex = activePointers.get(pointerId, -1);
            if (oldActiveKeyIndex != -1 && oldActiveKeyIndex != pos) {
                releasePointer(pointerId);
                activePointers.put(pointerId, pos);
                activateKey(pos);
                redraw();
            }
        }
    }

    /**
     * Under keysLock, one row gets all 96 notes of eight octaves. Two rows get two blocks of
     * max(octave, 8 - octave) * 12 tiles, layer 0 first, which is the block size that keyIndexAt
     * and pressNote add as an offset.
     */
    private void buildKeys(final int width, final int height) {
        synchronized (keysLock) {
            keys.clear();
            final float keyWidth = ((float) width / ((octave) * 7));

            if (this.rows == 0) {
                for (int note = 0; note < 96; note++) {
                    keys.add(new NoteTile(keyWidth, height, note));
                }
            } else {
                for (int layer = 0; layer < 2; layer++) {
                    for (int noteRelativeOffset = 0; noteRelativeOffset < (((8 - this.octave < 4) ? this.octave : (8 - this.octave)) * 12); noteRelativeOffset++) {
                        keys.add(new NoteTile(keyWidth, height, noteRelativeOffset, layer, this.octave));
                    }
                }
            }
        }
    }


    private void drawKey(final Canvas canvas, final NoteTile key) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        canvas.drawRect(key.getBounds(), paint);
        paint.setStyle(Paint.Style.FILL);
        final int colorToApply;
        // The colour order is held key, then sharp key, then plain white.
        if (key.isHeld()) {
            colorToApply = 0xFFEF6C00;
        } else if (key.isSharp()) {
            // theme must be 0, 1 or 2, the indices of HIGHLIGHT_COLORS.
            colorToApply = HIGHLIGHT_COLORS[this.theme];
        } else {
            colorToApply = Color.WHITE;
        }
        paint.setColor(colorToApply);
        canvas.drawRect(key.getBounds(), paint);
    }

    /**
     * Walks every pointer in the move event but passes on only IDs that are already recorded,
     * holding pointerLock for the whole pass.
     */
    private void updatePointers(final MotionEvent event, final int pointerCount) {
        synchronized (pointerLock) {
            for (int i = 0; i < pointerCount; i++) {
                final int pointerId = event.getPointerId(i);
                if (activePointers.indexOfKey(pointerId) >= 0) {
                    movePointer(pointerId, event.getX(i), event.getY(i));
                }
            }
        }
    }

    /**
     * Holding drawLock keeps this from running at the same time as surfaceDestroyed clears
     * surfaceReady. The canvas is cleared to transparent and shifted left by getTranslateX, so
     * tiles keep their whole-keyboard coordinates and scrolling only moves the view.
     */
    private void redraw() {
        synchronized (drawLock) {
            if (surfaceReady && keys != null) {
                final Canvas canvas = holder.lockCanvas();
                if (canvas != null) {
                    canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
                    canvas.translate(-getTranslateX(), 0);
                    for (final NoteTile key : keys) {
                        // Only keys that updateVisibility found in the window are drawn.
                        if (key.isVisible()) {
                            drawKey(canvas, key);
                        }
                    }
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    /**
     * The listener hears a release only when the count reaches 0, so a tile still held by another
     * pointer or by pressNote gets no release call.
     */
    private void releasePointer(final int pointerId) {
        synchronized (pointerLock) {
            final int position = activePointers.get(pointerId, -1);
            if (position != -1) {
                activePointers.delete(pointerId);
                final NoteTile key = keys.get(position);
                key.decrement();
                if (noteListener != null && key.getCount() == 0) {
                    noteListener.onNoteReleased(key.getCode());
                }
            }
        }
    }

    /**
     * The listener hears a press only on the first hold, when the count goes from 0 to 1.
     */
    private void activateKey(final int pos) {
        final NoteTile key = keys.get(pos);
        key.increment();
        if (noteListener != null && key.getCount() == 1) {
            noteListener.onNotePressed(key.getCode());
        }
    }

    /**
     * The full eight-octave keyboard is width * 8 / octave pixels wide, and relativeX is a
     * fraction of it. With width 1120, octave 4 and relativeX 0.25, the offset is 1120 * 2 * 0.25
     * = 560 px, which is 14 white keys or two octaves.
     */
    private float getTranslateX() {
        return getWidth() * (8.0f / this.octave) * relativeX;
    }

    /**
     * Clears every tile, including counts from pressNote, without taking keysLock or calling the
     * listener.
     */
    public void resetKeys() {
        for (final NoteTile key : keys) {
            key.reset();
        }
        redraw();
    }

    /**
     * A tile is visible when its bounds overlap the span from offsetX to offsetX + width.
     */
    void updateVisibility(final float relativeX) {
        this.relativeX = relativeX;
        final float width = getWidth();
        final float offsetX = getTranslateX();
        for (final NoteTile key : keys) {
            key.setVisible(key.getBounds().left <= offsetX + width && key.getBounds().right >= offsetX);
        }
        redraw();
    }

    /**
     * Counts a hold on a note from outside touch handling, with no listener call. Codes that
     * decodeNote maps outside the tile list are ignored.
     */
    void pressNote(final int noteCode) {
        synchronized (keysLock) {
            final int pos = NoteTile.decodeNote(noteCode);
            if (pos < 0 || pos >= keys.size()) {
                return;
            }

            NoteTile key;
            if (this.rows == 0) {  // Single layer
                key = keys.get(pos);
                key.increment();
            } else {
                // In two rows a note can show in both blocks. The left block covers notes below
                // the block size max(octave, 8-octave)*12, and the right block starts at note
                // octave*12.
                final int leftLowerLayerKeysOffset = ((8 - this.octave >= 4) ? (8 - this.octave) : this.octave) * 12;
                final int rightLowerLayerKeysOffset = ((this.octave) * 12);
                // With octave 3 the left block holds 60 tiles and the right block starts at note
                // 36, so note 40 increments both tile 40 and tile 40 - 36 + 60 = 64.
                if (pos < leftLowerLayerKeysOffset) {
                    key = keys.get(pos);
                    key.increment();
                }
                if (pos >= rightLowerLayerKeysOffset) {
                    // With octave 5, note 70 lands at 70 - 60 + 60 = 70 in the second block.
                    key = keys.get(pos - rightLowerLayerKeysOffset + leftLowerLayerKeysOffset);
                    key.increment();
                }
            }
        }

        redraw();
    }

    /**
     * Uses the same index mapping as pressNote, so each decrement hits the tiles that the matching
     * press incremented.
     */
    void releaseNote(final int noteCode) {
        synchronized (keysLock) {
            final int pos = NoteTile.decodeNote(noteCode);
            if (pos < 0 || pos >= keys.size()) {
                return;
            }

            NoteTile key;
            if (this.rows == 0) {  // Single layer
                key = keys.get(pos);
                key.decrement();
            } else {  // Two rows; a note may be shown in both
                final int leftLowerLayerKeysOffset = ((8 - this.octave >= 4) ? (8 - this.octave) : this.octave) * 12;
                final int rightLowerLayerKeysOffset = ((this.octave) * 12);
                if (pos < leftLowerLayerKeysOffset) {
                    key = keys.get(pos);
                    key.decrement();
                }
                if (pos >= rightLowerLayerKeysOffset) {
                    key = keys.get(pos - rightLowerLayerKeysOffset + leftLowerLayerKeysOffset);
                    key.decrement();
                }
            }
        }
        redraw();
    }

    int getTheme() {
        return this.theme;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        holder.removeCallback(this);
    }


    @Override
    public final boolean onTouchEvent(final MotionEvent event) {
        // Touches before the surface exists, and events with more than 10 pointers, are consumed
        // and dropped.
        if (!surfaceReady) {
            return true;
        }
        final int pointerCount = event.getPointerCount();
        if (pointerCount > 10) {
            return true;
        }

        final int eventAction = event.getActionMasked();
        final int i = event.getActionIndex();
        // The pointer ID stays the same for one finger across events, unlike the action index.
        final int pointerId = event.getPointerId(i);
        switch (eventAction) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                pressKey(event.getX(i), event.getY(i), pointerId);
                return true;
            case MotionEvent.ACTION_UP:
                performClick();
                releasePointer(pointerId);
                // Once the last finger's own release is done, any record still left is stale.
                // Clearing it and resetting every tile keeps counts from staying above 0. The
                // early return skips the final redraw because resetKeys has already drawn.
                synchronized (pointerLock) {
                    if (activePointers.size() > 0) {  // Pointers left over after the last one went up
                        activePointers.clear();
                        resetKeys();
                        if (noteListener != null) {
                            noteListener.onAllNotesReleased();
                        }
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
                releasePointer(pointerId);
                break;
            case MotionEvent.ACTION_MOVE:
                // There is no redraw after the switch here, because movePointer redraws for each
                // pointer whose tile changed.
                updatePointers(event, pointerCount);
                return true;
            default:
                return true;
        }
        redraw();
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }


    void setCallback(final NoteListener listener) {
        this.noteListener = listener;
    }

    void setOctave(final int octave) {
        // A value of 0 therefore shows one octave.
        this.octave = octave + 1;
    }

    void setRelativeX(final float relativeX) {
        this.relativeX = relativeX;
    }

    void setRows(final int rows) {
        this.rows = rows;
    }

    void setTheme(final int theme) {
        this.theme = theme;
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        // Tiles must exist before surfaceReady is set; updateVisibility then works out which tiles
        // show and draws the first frame.
        buildKeys(width, height);
        surfaceReady = true;
        updateVisibility(relativeX);
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        // Taking drawLock waits for any redraw in progress before the flag is cleared.
        synchronized (drawLock) {
            surfaceReady = false;
        }
    }

}
