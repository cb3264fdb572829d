/*
 * Stand-in for VTM's org.oscim.android.MapView (vtm-android 0.6.0): the real view is an OpenGL
 * surface whose class loads the native "vtm-jni" library, which no JVM host here has, so the real
 * class is left out of the build. This plain view holds a working org.oscim.map.Map without GL:
 * the real layers, markers, paths, map file tile source, positions, animator and viewport run in
 * memory on the main thread, and nothing is drawn.
 */
package org.oscim.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.android.input.AndroidMotionEvent;
import org.oscim.android.input.GestureHandler;
import org.oscim.backend.CanvasAdapter;
import org.oscim.map.Map;
import org.oscim.renderer.MapRenderer;

import java.util.concurrent.atomic.AtomicBoolean;

public class MapView extends View {

    /** A frame every 16 ms, as a 60 Hz display would ask for one. */
    private static final long FRAME_MS = 16;

    private final HeadlessMap map;
    private final GestureDetector gestureDetector;
    private final AndroidMotionEvent motionEvent = new AndroidMotionEvent();

    public MapView(Context context) {
        super(context);
        setClickable(true);
        AndroidGraphics.init();
        AndroidAssets.init(context);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        CanvasAdapter.dpi = (int) Math.max(metrics.xdpi, metrics.ydpi);
        map = new HeadlessMap();
        map.viewport().setScreenSize(map.getWidth(), map.getHeight());
        // GestureHandler is also the double-tap listener; GestureDetector picks that up itself.
        gestureDetector = new GestureDetector(context, new GestureHandler(map));
    }

    public Map map() {
        return map;
    }

    public void onPause() {
        map.paused = true;
    }

    public void onResume() {
        map.paused = false;
        // Changes asked for while paused are applied in the next frame.
        map.updateMap(true);
    }

    /** Touches go to the map's gestures (taps, long presses on markers) and its input listeners. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isClickable()) {
            return false;
        }
        gestureDetector.onTouchEvent(event);
        map.input.fire(null, motionEvent.wrap(event));
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            map.viewport().setScreenSize(w, h);
            map.updateMap(true);
        }
    }

    /** A Map whose frames are run by a Handler on the main looper instead of a GL thread. */
    private class HeadlessMap extends Map {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final AtomicBoolean framePending = new AtomicBoolean();
        volatile boolean paused;

        private final Runnable frame = new Runnable() {
            @Override
            public void run() {
                // Requests made from here on ask for a new frame.
                framePending.set(false);
                if (paused) {
                    return;
                }
                beginFrame();
                prepareFrame();
                // No renderer runs here, so none asks for another frame.
                doneFrame(false);
            }
        };

        /** May be called from any thread; the update runs in the next frame on the main thread. */
        @Override
        public void updateMap(boolean redraw) {
            if (!paused && framePending.compareAndSet(false, true)) {
                handler.postDelayed(frame, FRAME_MS);
            }
        }

        @Override
        public void render() {
            updateMap(true);
        }

        @Override
        public boolean post(Runnable action) {
            return handler.post(action);
        }

        @Override
        public boolean postDelayed(Runnable action, long delay) {
            return handler.postDelayed(action, delay);
        }

        /** The view's size once it is laid out, the screen's until then. */
        @Override
        public int getWidth() {
            int width = MapView.this.getWidth();
            return width > 0 ? width : getResources().getDisplayMetrics().widthPixels;
        }

        @Override
        public int getHeight() {
            int height = MapView.this.getHeight();
            return height > 0 ? height : getResources().getDisplayMetrics().heightPixels;
        }

        /** Animations step by the time of the frame. */
        @Override
        public void beginFrame() {
            MapRenderer.frametime = System.currentTimeMillis();
        }

        @Override
        public void doneFrame(boolean needsAnotherFrame) {
            if (needsAnotherFrame) {
                render();
            }
        }
    }
}
