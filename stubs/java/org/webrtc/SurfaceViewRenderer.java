/* Stand-in for the vendor build of WebRTC (not served): renderer and peer connection, called members only; it decodes nothing. */
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Counts the frames its sinks deliver: reports the first frame, each new resolution and, once a
 * second, the rendered frame rate; paused video (fps reduction 0) renders nothing.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private RendererCommon.RendererEvents events;
    private ScheduledExecutorService statsTimer;
    private final List<Object[]> frameListeners = new CopyOnWriteArrayList<>();
    private volatile boolean rendering = true;
    private int width;
    private int height;
    private long totalFrames;
    private long droppedFrames;
    private long framesThisSecond;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        events = rendererEvents;
        statsTimer = Executors.newSingleThreadScheduledExecutor();
        statsTimer.scheduleAtFixedRate(this::reportStats, 1, 1, TimeUnit.SECONDS);
    }

    private synchronized void reportStats() {
        long frames = framesThisSecond;
        framesThisSecond = 0;
        if (totalFrames > 0) {
            events.onStats(width, height, frames, totalFrames, droppedFrames);
        }
    }

    @Override
    public void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents e;
        boolean first;
        boolean resized;
        synchronized (this) {
            if (events == null) {
                return;
            }
            if (!rendering) {
                droppedFrames++;
                return;
            }
            e = events;
            first = totalFrames++ == 0;
            resized = frame.width != width || frame.height != height;
            width = frame.width;
            height = frame.height;
            framesThisSecond++;
        }
        if (first) {
            e.onFirstFrameRendered();
        }
        if (resized) {
            e.onFrameResolutionChanged(frame.width, frame.height, 0);
        }
        for (Object[] listener : frameListeners) {
            frameListeners.remove(listener);
            float scale = (Float) listener[1];
            ((EglRenderer.FrameListener) listener[0]).onFrame(Bitmap.createBitmap(Math.max(1, (int) (frame.width * scale)),
                    Math.max(1, (int) (frame.height * scale)), Bitmap.Config.ARGB_8888));
        }
    }

    /** The listener gets the next rendered frame, scaled, once. */
    public void addFrameListener(EglRenderer.FrameListener listener, float scale) {
        frameListeners.add(new Object[]{listener, scale});
    }

    /**
     * Empty here; the library applies the scaling type to the view's layout.
     */
    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void setScaleType(EglRenderer.ScaleType scaleType) {
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }

    /**
     * Any positive value renders every frame here; the library caps the render rate at the given
     * fps, and 0 pauses in both.
     */
    public void setFpsReduction(float fps) {
        rendering = fps > 0;
    }

    public void pauseVideo() {
        setFpsReduction(0);
    }

    /**
     * This resets counters only, so the next frame counts as the first again; the library also
     * clears the surface.
     */
    public synchronized void clearImage() {
        totalFrames = 0;
        width = 0;
        height = 0;
    }

    public synchronized void release() {
        if (statsTimer != null) {
            statsTimer.shutdownNow();
        }
        events = null;
    }
}
