/*
 * Stand-in for the phone's display surfaces (the host's window system), not the project's code:
 * a Robolectric shadow of android.view.SurfaceView, registered for every run in
 * robolectric.properties. Robolectric's own shadow never creates a surface, so no
 * SurfaceHolder.Callback is called and lockCanvas() returns null.
 *
 * Here the holder keeps the callbacks that the view adds and, as the system does, calls
 * surfaceCreated and surfaceChanged when the view is laid out with a size (surfaceChanged again
 * when that size changes), surfaceDestroyed when the view is detached or its activity's window is
 * hidden (stopped). While the activity is stopped no layout creates the surface: it is created
 * again once the activity has resumed and its window shows. lockCanvas() gives a
 * Canvas on a bitmap of the view's size, unlockCanvasAndPost keeps that bitmap as the surface's
 * frame, and the view draws its last frame when the window is drawn, so that a picture of the
 * screen shows what the view drew.
 */
package shadows;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowView {
    @RealObject private SurfaceView realView;
    private final DisplaySurfaceHolder holder = new DisplaySurfaceHolder();
    private boolean hidden;

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** The system hides a stopped activity's window, which destroys its surfaces, and shows it after it resumes. */
    private final Application.ActivityLifecycleCallbacks windowVisibility = new Application.ActivityLifecycleCallbacks() {
        @Override public void onActivityPostResumed(final Activity activity) {
            hidden = false;
            holder.resize(realView.getWidth(), realView.getHeight());
        }
        @Override public void onActivityStopped(final Activity activity) {
            hidden = true;
            holder.destroy();
        }
        @Override public void onActivityStarted(final Activity activity) {}
        @Override public void onActivityCreated(final Activity activity, final Bundle state) {}
        @Override public void onActivityResumed(final Activity activity) {}
        @Override public void onActivityPaused(final Activity activity) {}
        @Override public void onActivitySaveInstanceState(final Activity activity, final Bundle state) {}
        @Override public void onActivityDestroyed(final Activity activity) {}
    };

    @Implementation
    protected void onAttachedToWindow() {
        // No window session here: the surface follows the activity's window instead.
        final Activity activity = activityOf(realView.getContext());
        if (activity != null) activity.registerActivityLifecycleCallbacks(windowVisibility);
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    @Implementation
    protected boolean setFrame(final int left, final int top, final int right, final int bottom) {
        final boolean changed = reflector(SurfaceViewReflector.class, realView).setFrame(left, top, right, bottom);
        if (!hidden) holder.resize(right - left, bottom - top);
        return changed;
    }

    @Implementation
    protected void onDetachedFromWindow() {
        reflector(SurfaceViewReflector.class, realView).onDetachedFromWindow();
        final Activity activity = activityOf(realView.getContext());
        if (activity != null) activity.unregisterActivityLifecycleCallbacks(windowVisibility);
        holder.destroy();
    }

    @Implementation
    protected void dispatchDraw(final Canvas canvas) {
        reflector(SurfaceViewReflector.class, realView).dispatchDraw(canvas);
        holder.drawFrame(canvas);
    }

    /** The surface: one bitmap being drawn into and the last frame posted. */
    private static class DisplaySurfaceHolder implements SurfaceHolder {
        private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
        private final Rect frame = new Rect();
        private boolean created;
        private Bitmap drawing;
        private Bitmap posted;

        void resize(final int width, final int height) {
            if (width <= 0 || height <= 0 || (created && width == frame.width() && height == frame.height())) return;
            synchronized (this) {
                frame.set(0, 0, width, height);
            }
            if (!created) {
                created = true;
                for (final Callback callback : callbacks) callback.surfaceCreated(this);
            }
            for (final Callback callback : callbacks) callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
        }

        void destroy() {
            if (!created) return;
            for (final Callback callback : callbacks) callback.surfaceDestroyed(this);
            synchronized (this) {
                created = false;
                frame.setEmpty();
                posted = null;
            }
        }

        synchronized void drawFrame(final Canvas canvas) {
            if (posted != null) canvas.drawBitmap(posted, 0, 0, null);
        }

        @Override
        public void addCallback(final Callback callback) {
            if (!callbacks.contains(callback)) callbacks.add(callback);
        }

        @Override
        public void removeCallback(final Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public synchronized Canvas lockCanvas() {
            if (!created) return null;
            drawing = Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888);
            return new Canvas(drawing);
        }

        @Override
        public Canvas lockCanvas(final Rect dirty) {
            return lockCanvas();
        }

        @Override
        public synchronized void unlockCanvasAndPost(final Canvas canvas) {
            if (drawing == null) return;
            posted = drawing;
            drawing = null;
        }

        @Override
        public synchronized Rect getSurfaceFrame() {
            return new Rect(frame);
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(final int type) {}

        @Override
        public void setFixedSize(final int width, final int height) {}

        @Override
        public void setSizeFromLayout() {}

        @Override
        public void setFormat(final int format) {}

        @Override
        public void setKeepScreenOn(final boolean screenOn) {}

        @Override
        public Surface getSurface() {
            return null;
        }
    }

    @ForType(SurfaceView.class)
    interface SurfaceViewReflector {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);

        @Direct
        void onDetachedFromWindow();

        @Direct
        void dispatchDraw(Canvas canvas);
    }
}
