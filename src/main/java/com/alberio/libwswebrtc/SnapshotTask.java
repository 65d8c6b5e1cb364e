package com.alberio.libwswebrtc;

import org.webrtc.SurfaceViewRenderer;

/**
 * Takes the renderer's next frame at the given scale and hands the bitmap to the callback.
 */
class SnapshotTask implements Runnable {
    private final SurfaceViewRenderer renderer;
    private final SnapshotCallback callback;
    private final float scale;

    SnapshotTask(SurfaceViewRenderer renderer, SnapshotCallback callback, float scale) {
        this.renderer = renderer;
        this.callback = callback;
        this.scale = scale;
    }

    @Override
    public void run() {
        renderer.addFrameListener(callback::onSnapshot, scale);
    }
}
