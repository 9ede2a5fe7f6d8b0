/*
 * Draws the latest block of 16-bit samples as a waveform on a translucent surface placed above
 * other views. setSamples hands in the buffer, and renderLoop rebuilds the path and draws it about
 * 30 times a second. resumeRendering starts the loop on a one-thread ThreadPool, and it draws only
 * while the surface is attached and the mode is not NONE. drawLock guards samples, the mode and
 * attached against the loop, and stopLoop clears running so the loop ends after its current frame.
 */
package com.lorletia.lab.picopico.activity.main;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.content.ContextCompat;

import app.util.ThreadPool;

import com.lorletia.lab.picopico.R;

/**
 * Oscilloscope display of the current sample buffer.
 */

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class OscilloscopeView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * getRenderType and setRenderType use the ordinal: 0 is NONE, 1 is STROKE, 2 is FILL.
     */
    private enum RenderMode {NONE, STROKE, FILL}

    private boolean attached, running;
    private RenderMode renderType;
    private short[] samples;
    private final Object drawLock;
    private final ThreadPool worker;
    private SurfaceHolder holder;
    private Paint paint;
    private Path path;

    public OscilloscopeView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.holder = getHolder();
        holder.addCallback(this);
        holder.setFormat(PixelFormat.TRANSLUCENT);
        setZOrderOnTop(true);
        this.drawLock = new Object();
        this.worker = new ThreadPool(1);
        this.path = new Path();
        this.paint = new Paint();
        paint.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        paint.setAlpha(0xEE);
        paint.setStrokeWidth(getResources().getDimension(R.dimen.oscilloscope_stroke_width));
        this.renderType = RenderMode.NONE;
    }

    /**
     * Scales a 16-bit value to about -1 to 1: -32768 gives -1.0 and 16384 gives 0.5.
     */
    private float toAmplitude(final short value) {
        return value / 32768.0f;
    }

    /**
     * Clips an 8 dp margin and clears it to transparent before drawing. FILL draws the path once
     * as an outline and once filled; STROKE draws only the outline.
     */
    private void drawWave() {
        final Canvas canvas = this.holder.lockCanvas();
        final float margin = 8 * getResources().getDisplayMetrics().density;
        canvas.clipRect(margin, margin, getWidth() - margin, getHeight() - margin);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        if (renderType == RenderMode.STROKE) {
            this.paint.setStyle(Paint.Style.STROKE);
        } else {
            this.paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(this.path, this.paint);
            this.paint.setStyle(Paint.Style.FILL);
        }
        canvas.drawPath(this.path, this.paint);
        this.holder.unlockCanvasAndPost(canvas);
    }

    /**
     * Spreads the samples evenly across the width and flips the sign so positive values go up.
     * With height 200, a sample of 16384 gives y = 100 - 0.5 * 100 = 50. An empty or missing
     * buffer leaves the previous path in place.
     */
    private void buildPath() {
        if (this.samples == null || this.samples.length == 0) {
            return;
        }

        final int numSamples = this.samples.length;
        final float xRatio = getWidth() / (float) numSamples;
        final float centerY = getHeight() * 0.5f, halfHeight = getHeight() * 0.5f;
        float maxY = 0;
        this.path.reset();
        this.path.moveTo(0, centerY + (-toAmplitude(this.samples[0]) * halfHeight));

        for (int i = 1; i < numSamples; ++i) {
            final float val = centerY + (-toAmplitude(this.samples[i]) * halfHeight);
            this.path.lineTo(i * xRatio, val);
            maxY = Math.max(maxY, val);
        }
        // For FILL the shape is closed along maxY, the largest y reached, which is the lowest
        // drawn point.
        if (renderType == RenderMode.FILL) {
            this.path.lineTo(xRatio * (numSamples - 1), maxY);
            this.path.lineTo(0, maxY);
            // Returning to the first point closes the fill shape.
            this.path.lineTo(0, centerY + (halfHeight * -toAmplitude(this.samples[0])));
        }
    }

    private void setAttached(final boolean attached) {
        synchronized (drawLock) {
            this.attached = attached;
        }
    }

    void setSamples(final short[] samples) {
        synchronized (this.drawLock) {
            this.samples = samples;
        }
    }

    boolean hasRenderType() {
        return renderType != RenderMode.NONE;
    }

    boolean isRunning() {
        return this.running;
    }

    void pauseRendering() {
        if (this.worker != null) {
            this.worker.shutdownPool();
        }
    }

    /**
     * Does nothing while the loop is already running or the mode is NONE.
     */
    void resumeRendering() {
        if (this.worker != null && !this.running && renderType != RenderMode.NONE) {
            this.worker.execute(renderLoop);
        }
    }

    void stopLoop() {
        synchronized (drawLock) {
            this.running = false;
        }
    }

    int getRenderType() {
        return this.renderType.ordinal();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.holder.removeCallback(this);
    }

    void setRenderType(int type) {
        synchronized (this.drawLock) {
            final RenderMode[] modes = RenderMode.values();
            // Out-of-range values leave the mode unchanged.
            if (type >= 0 && type < modes.length) {
                this.renderType = modes[type];
            }
        }
    }


    // Workers & holder callbacks

    private Runnable renderLoop = new Runnable() {
        @Override
        public void run() {
            // Times are milliseconds shifted left 16 bits, so FRAME_PERIOD is about 33.3 ms.
            final long FRAME_PERIOD = 2184533L;
            long last = System.currentTimeMillis() << 16, delta = 0;
            running = true;
            while (running) {
                synchronized (drawLock) {
                    if (attached && hasRenderType()) {
                        buildPath();
                        drawWave();
                    }
                }

                long now = System.currentTimeMillis() << 16;
                // The sleep is the frame period, minus the time since the last wake, minus how far
                // the previous sleep overran. If drawing took 10 ms with no overrun, the sleep is
                // 2184533 - 655360 = 1529173, which shifts down to 23 ms. Anything below 2 ms is
                // raised to 2 ms.
                long sleepTime = (FRAME_PERIOD - (now - last)) - delta;
                if (sleepTime < (1L << 17)) {
                    sleepTime = (1L << 17);
                }
                // An interrupt only cuts the sleep short; the loop keeps going until running is
                // false.
                try {
                    Thread.sleep(sleepTime >> 16);
                } catch (InterruptedException e) {
                }
                last = System.currentTimeMillis() << 16;
                delta = last - now - sleepTime;
            }
        }
    };

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        // Frames are drawn only between this call and surfaceDestroyed, through the attached flag.
        setAttached(true);
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        setAttached(false);
    }

}
