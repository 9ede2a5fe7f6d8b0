package com.lorletia.lab.picopico.component.knob;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.lorletia.lab.picopico.R;

/**
 *
 * UI component thats looks some what like an old knob.
 *
 * It can be used as a press-on-button or as an actual rotary knob.

 * In addition to values 0 (off) - 1 (max), values can also be mapped to integers, to allow selecting
 * among a small predefined range.
 * Integers can also be used as labels.
 *
 */
public class KnobView extends View {
    /**
     * Signed per-channel deltas for applyTint, alpha first. 0x30 adds 48 to each of R, G and B.
     * The alpha byte is 0, so transparency never changes.
     */
    private static final byte[] brightenDelta = new byte[]{0x00, 0x30, 0x30, 0x30};
    /**
     * (byte) 0xD0 is -48, so this subtracts 48 from each of R, G and B. Example: 0xFF804020
     * darkens to 0xFF501000, because the blue channel clamps at 0.
     */
    private static final byte[] darkenDelta = new byte[]{0x00, (byte) 0xD0, (byte) 0xD0, (byte) 0xD0};

    /**
     * Kept in [0.0, 1.0] except while dragging past an end. Getters, ACTION_UP and cancel clamp it
     * back.
     */
    private float normalizedValue;
    private int maxValue;
    private int offsetValue;
    private int offValue;
    private boolean discrete;
    private Paint strokePaint;
    private Paint textPaint;
    private Paint.FontMetrics fontMetrics;
    private KnobListener listener;
    private boolean locked;
    private boolean dragging; // knob is being dragged
    private boolean pressed; // knob is momentarily pressed
    private boolean snapped;
    private boolean showValue;
    private float touchDownX;
    private float touchDownY;
    private String[] displayValues;
    private String label;
    private float sensitivity; // 0.0f - 1.0f
    private int color;

    public KnobView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KnobView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusable(true);
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.KnobView, defStyleAttr, 0);
        label = a.getString(R.styleable.KnobView_label);
        // The on/off preset fixes maxValue at 1 and skips the max, no_value and display_array
        // attributes.
        if (a.getBoolean(R.styleable.KnobView_on_off, false)) useOnOffValues();
        else {
            maxValue = a.getInteger(R.styleable.KnobView_max, 1);
            offValue = a.getInteger(R.styleable.KnobView_no_value, -1);
            final int arrayRes = a.getResourceId(R.styleable.KnobView_display_array, 0);
            if (arrayRes != 0) {
                displayValues = getResources().getStringArray(arrayRes);
            }
        }
        showValue = a.getBoolean(R.styleable.KnobView_display_value, true);
        discrete = a.getBoolean(R.styleable.KnobView_discrete, false);
        // Only discrete knobs can have an off position. -1 never equals getIntValue(), so a
        // continuous knob always counts as on.
        if (!discrete) offValue = -1;
        // Must come after maxValue is read, because setValue(int) divides by it. A value of 0
        // leaves the knob at its default of 0.
        int initValue = a.getInteger(R.styleable.KnobView_initial_value, 0);
        if (initValue > 0) setValue(initValue);
        // Applied after the integer value, so the float wins when both attributes are given.
        float initValueF = a.getFloat(R.styleable.KnobView_initial_value_f, 0.0f);
        if (initValueF > 0.0f) setValue(initValueF);
        offsetValue = a.getInteger(R.styleable.KnobView_value_offset, 0);
        color = a.getInteger(R.styleable.KnobView_color, 0);
        a.recycle();
        initPaints();
    }

    /**
     * Brings the given value within the range [0.0, 1.0]
     *
     * @param value
     * @return the value as a float in the range [0.0, 1.0]
     */
    private float clamp01(float value) {
        return value < 0.0f ? 0.0f : Math.min(value, 1.0f);
    }

    private int applyTint(byte[] deltaArgb) {
        int[] argb = splitArgb(color);
        int[] newArgb = new int[argb.length];
        for (int i = 0; i < newArgb.length; i++) {
            // Java widens the signed byte, so 0xD0 subtracts here instead of adding 208.
            newArgb[i] = argb[i] + deltaArgb[i];
            if (newArgb[i] > 255) {
                newArgb[i] = 255;
            } else {
                newArgb[i] = Math.max(newArgb[i], 0);
            }
        }
        // Each channel is already clamped to 0..255, so the shifted fields cannot overlap.
        return (newArgb[0] << 24) | (newArgb[1] << 16) | (newArgb[2] << 8) | newArgb[3];
    }

    /**
     * Masks first, then uses an unsigned shift, so an alpha of 0x80 or more comes out as 128..255
     * and not a negative number.
     */
    private int[] splitArgb(int argb) {
        return new int[]{
                (argb & 0xFF000000) >>> 24,
                (argb & 0x00FF0000) >>> 16,
                (argb & 0x0000FF00) >>> 8,
                (argb & 0x000000FF)
        };
    }

    private void resetDrag() {
        pressed = dragging = snapped = false;
        touchDownX = touchDownY = 0.0f;
    }

    /**
     * Finds the integer value that is closest to the current position on the knob.
     * This relies on integers being mapped to float values with the formula 'float = int / maxValue'
     *
     * @return float range [0.0, 1.0] representing the integer closest to the position of the knob
     */
    private float nearestStep() {
        // Scans every step 0..maxValue. The strict '<' makes a tie go to the lower step. Example:
        // maxValue 4 and value 0.30 give 0.25.
        int bestIndex = 0;
        float bestDiff = 1.0f;
        for (int i = 0; i < maxValue + 1; i++) {
            final float diff = Math.abs(normalizedValue - (i / (float) maxValue));
            if (diff < bestDiff) {
                bestDiff = diff;
                bestIndex = i;
            }
        }
        return bestIndex / (float) maxValue;
    }

    private int getFrameColor() {
        return isEnabled() ? Color.BLACK : 0xFF303030;
    }

    /**
     * Priority order: disabled grey, then the brightened colour while pressed, then the plain
     * colour when on and unlocked, otherwise the darkened colour.
     */
    private int getInnerColor() {
        return !isEnabled() ? 0xFFB0B0B0 :
                pressed ? applyTint(brightenDelta)
                        : (isOn() && !locked ? color : applyTint(darkenDelta));
    }

    private void advanceValue() {
        // Starts from the truncated integer, so a knob resting between steps advances to the next
        // whole step.
        normalizedValue = getIntValue() / (float) maxValue;
        normalizedValue += 1 / (float) maxValue;
        // Wraps to 0 only after passing the maximum. Example: with maxValue 3, taps give 1/3, 2/3,
        // 1.0, then 0.
        normalizedValue = normalizedValue > 1.0f ? 0.0f : normalizedValue;
    }

    private void initPaints() {
        sensitivity = 0.5f;


        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float px = displayMetrics.density;
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setShadowLayer(px * 0.5f, px * 0.5f, px * 0.5f, 0x40FFFFFF);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        fontMetrics = textPaint.getFontMetrics();
    }

    /**
     * unlock knob value so the user can change it
     */
    public void unlock() {
        locked = false;
        invalidate();
    }

    /**
     * lock knob value so the user cannot change it
     */
    public void lock() {
        locked = true;
        invalidate();
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isOn() {
        return getIntValue() != offValue;
    }

    public void useOnOffValues() {
        offValue = 0;
        maxValue = 1;
        displayValues = new String[]{"OFF", "ON"};
    }

    /**
     * Truncates, not rounds. Example: 0.99 with maxValue 4 gives 3.
     */
    public int getIntValue() {
        return (int) (clamp01(normalizedValue) * maxValue);
    }

    public int getMaxValue() {
        return maxValue;
    }

    /**
     * A discrete knob reports the integer step as a float. A continuous knob reports the clamped
     * 0..1 position.
     */
    public float getValue() {
        return discrete ? getIntValue() : clamp01(normalizedValue);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the listener on detach, so no callbacks fire until setListener is called again.
        if (listener != null) listener = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        final float px = displayMetrics.density;
        final float width = getWidth();
        final float height = getHeight();
        final float centerX = width * 0.5f;
        final float centerY = height * 0.5f;
        // The frame is drawn at 0.825 of this radius and the ticks run outward from it, so
        // everything fits inside the view width.
        final float radius = width * 0.40f;
        final float strokeWidth = 3.5f * px;
        final float faceSize = radius * 0.825f;
        final float handleLength = radius * 0.45f;
        // The scale starts at 135°, lower left, because canvas y grows downward. It sweeps 270°
        // clockwise to 405°, lower right.
        final float startAngle = 135.0f;
        final float sweepAngle = 270.0f;
        final float indicatorWidth = 0.8f * px;
        // Works out to about 1.11 regardless of width. Ticks run from radius to 1.11 × radius,
        // about 0.444 of the width from center.
        final float indicatorLength = width / (width * 0.90f);
        final float handleRadius = width * 0.0625F;

        // draw the knob frame
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(getFrameColor());
        canvas.drawCircle(centerX, centerY, faceSize, strokePaint);
        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(getInnerColor());
        canvas.drawCircle(centerX, centerY, faceSize, strokePaint);

        // A discrete knob gets maxValue + 1 ticks. A continuous knob gets only the two end ticks.
        int steps = discrete ? maxValue : 1;

        // draw the value indicator ticks
        float step = sweepAngle / steps;
        strokePaint.setStrokeWidth(indicatorWidth);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(getFrameColor());
        for (int i = 0; i < steps + 1.0f; i++) {
            float theta = startAngle + (i * step);
            float x = (float) Math.cos(Math.toRadians(theta)) * radius;
            float y = (float) Math.sin(Math.toRadians(theta)) * radius;
            float x2 = x * indicatorLength;
            float y2 = y * indicatorLength;
            canvas.drawLine(centerX + x, centerY + y, centerX + x2, centerY + y2, strokePaint);
        }

        // draw the knob handle
        float theta = startAngle + normalizedValue * steps * step;
        // The handle angle is 135° + normalizedValue × 270° in both modes. Example: 0.5 points
        // straight up at 270°.
        float x = (float) Math.cos(Math.toRadians(theta)) * handleLength;
        float y = (float) Math.sin(Math.toRadians(theta)) * handleLength;

        strokePaint.setStrokeWidth(0.25f * px);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.BLACK);
        canvas.drawCircle(centerX + x, centerY + y, handleRadius, strokePaint);
        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(isOn() ? 0xFFFF4020 : Color.BLACK);
        canvas.drawCircle(centerX + x, centerY + y, handleRadius, strokePaint);

        // draw the value text
        if (showValue) {
            String value;
            if (discrete) {
                // The text shows the nearest step, not the truncated one. displayValues needs at
                // least maxValue + 1 entries.
                int index = (int) (nearestStep() * maxValue);
                value = displayValues != null ? displayValues[index] : String.valueOf(index + offsetValue);
            } else {
                // The small epsilon keeps a product just below a whole number from truncating to
                // the number below it.
                value = String.valueOf((int) (clamp01(normalizedValue) * maxValue + 0.0001f));
            }
            textPaint.setColor(getFrameColor());
            textPaint.setTextSize(radius * 0.31f);
            textPaint.getFontMetrics(fontMetrics);
            float textWidth = textPaint.measureText(value);
            // ascent is negative, so subtracting the average of ascent and descent centers the
            // text vertically. The metrics are those of the size set just above.
            canvas.drawText(value, centerX - textWidth * 0.5f, centerY -
                    ((fontMetrics.ascent + fontMetrics.descent) * 0.5f), textPaint);
        }
        // draw the label text
        if (label != null) {
            textPaint.setColor(Color.BLACK);
            textPaint.setTextSize(radius * 0.315f);
            textPaint.getFontMetrics(fontMetrics);
            canvas.drawText(label, centerX - textPaint.measureText(label) * 0.5f,
                    height - fontMetrics.bottom, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled or locked knob still consumes every event, so touches do not reach views
        // behind it.
        if (!isEnabled() || locked) return true;
        float x = event.getX();
        float y = event.getY();
        float diff = 0.0f;
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(true);
                // Reports the tap for accessibility before the value changes.
                performClick();
                // update value on tap - unless dragging
                if (!dragging) advanceValue();
                // snap to nearest discrete value, if applicable
                if (discrete) normalizedValue = nearestStep();
                // Removes any drag overshoot before the final value is reported.
                normalizedValue = clamp01(normalizedValue);
                if (listener != null) listener.onReleased(this, getValue());
                resetDrag();
                break;
            // Cancel and any other action clamp and reset without notifying the listener.
            default:
                normalizedValue = clamp01(normalizedValue);
                resetDrag();
                break;
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                // Turns the inner face to the brightened colour until release.
                pressed = true;
                if (listener != null) listener.onPressed(this, getValue());
                break;
            case MotionEvent.ACTION_MOVE:
                getParent().requestDisallowInterceptTouchEvent(true);
                // Rotation starts only once the finger leaves the view bounds. The exit point
                // becomes the reference, so the value does not jump.
                if (!dragging) {
                    // Start tracking movement immediately but do not rotate knob until it has
                    // moved out of the button dimensions.
                    if (x < 0.0f || x > getWidth() || y < 0.0f || y > getHeight()) {
                        dragging = true;
                        touchDownX = x;
                        touchDownY = y;
                    } else {
                        invalidate();
                        return true;
                    }
                }
                // Scales movement by the larger side. Example: in a 100 px view at sensitivity
                // 0.5, a 20 px move changes the value by 0.1.
                final float size = Math.max(getWidth(), getHeight());
                diff = touchDownX - x;
                float yDiff = touchDownY - y;
                // Uses whichever axis moved further since the last event.
                if (Math.abs(yDiff) > Math.abs(diff)) diff = yDiff;
                diff /= size; // scale to knob size
                diff *= sensitivity;
                // After negation, rightward or downward movement raises the value.
                diff *= -1;
                // At an end the value is pinned and the step is then added. It can overshoot by at
                // most 0.0889, which is 24° of the 270° sweep, shown only by the handle.
                if (normalizedValue + diff < 0.0f) {
                    diff = Math.max(diff, -0.08888889f);
                    normalizedValue = 0.0f;
                } else if (normalizedValue + diff > 1.0f) {
                    diff = Math.min(diff, 0.08888889f);
                    normalizedValue = 1.0f;
                }
                normalizedValue += diff;
                // snap to nearby values
                if (discrete) {
                    float nearestStep = nearestStep();
                    float stepDiff = Math.abs(nearestStep - normalizedValue);
                    // The snap zone is 10% of one step. Example: with maxValue 4 it is 0.025.
                    if (stepDiff < (1 / (float) maxValue) * 0.10f) {
                        // Snaps once per approach. Without this flag, every move inside the zone
                        // would pull the value back and trap the finger.
                        if (!snapped) {
                            normalizedValue = nearestStep;
                            snapped = true;
                        }
                    } else {
                        snapped = false;
                    }
                }
                // Movement is measured per event, not from the first touch.
                touchDownX = x;
                touchDownY = y;
                // Fires on every move event, even when the value has not changed.
                if (listener != null) listener.onChanged(this, getValue());
                break;
        }
        invalidate();
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Set the color that the knob will be when turned on.
     *
     * @param color
     */
    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Set whether to display the current value or not.
     *
     * @param display
     */
    public void setDisplayValue(boolean display) {
        showValue = display;
    }

    /**
     * Set the values to be shown, instead of numbers.
     *
     * @param values
     */
    public void setDisplayValues(final String... values) {
        displayValues = values;
    }

    /**
     * Set label for the knob
     *
     * @param label
     */
    public void setLabel(final String label) {
        this.label = label;
    }

    /**
     * {@link KnobListener}
     *
     * @param l
     */
    public void setListener(KnobListener l) {
        listener = l;
    }

    /**
     * Set the maximum value the knob should return, when turned fully.
     *
     * @param maxValue
     */
    public void setMaxValue(int maxValue) {
        // A floor of 1 prevents division by zero in setValue(int), advanceValue and nearestStep.
        this.maxValue = Math.max(maxValue, 1);
    }

    /**
     * Set the integer value at which the knob counts as off.
     *
     * @param offValue value at which the knob is off
     */
    public void setOffValue(int offValue) {
        this.offValue = offValue;
    }

    /**
     * Add the given number to displayed values - this has no effect if displayed values are mapped
     * with textual values.
     *
     * @param offset
     */
    public void setOffsetValue(int offset) {
        this.offsetValue = offset;
    }

    /**
     * Set sensitivity of drag value [0.0f - 1.0f]
     *
     * The higher the value, the more sensitive
     * Values over 1.0f will be reduced to 1.0f
     * Values below 0.0f will be made 0.0f
     *
     * @param sensitivity
     */
    public void setSensitive(float sensitivity) {
        if (sensitivity < 0.0f) sensitivity = 0.0f;
        else if (sensitivity > 1.0f) sensitivity = 1.0f;
        this.sensitivity = sensitivity;
    }

    /**
     * Set component value to the given float value, in range [0.0f - 1.0f]
     *
     * @param value
     */
    public void setValue(float value) {
        // Values outside the range are clamped. Unlike the other setters, this redraws
        // immediately.
        normalizedValue = value < 0.0f ? 0.0f : Math.min(value, 1.0f);
        invalidate();
    }

    /**
     * Set component value to the given int value, clamped between 0 and maxValue
     *
     * @param value
     */
    public void setValue(int value) {
        // Example: with maxValue 4, a value of 3 gives 0.75 and a value of 6 clamps to 1.0.
        setValue(value / (float) maxValue);
    }

    /**
     * Set component value to 0 if false (OFF), or 1 if true (ON) - using a binary range
     *
     * @param value
     */
    public void setValue(boolean value) {
        setValue(value ? 1.0f : 0.0f);
    }

    /**
     * All events are raised from the UI thread.
     */
    public interface KnobListener {
        /**
         * Occurs when knob value is decreased or increased.
         *
         * @param view
         */
        void onChanged(KnobView view, float value);

        /**
         * Occurs immediately after the user presses the knob.
         *
         * @param view
         */
        void onPressed(KnobView view, float value);

        /**
         * Occurs immediately after the user releases the knob.
         *
         * @param view
         */
        void onReleased(KnobView view, float value);
    }
}
