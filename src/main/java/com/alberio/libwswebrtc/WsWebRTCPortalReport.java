/*
 * An immutable set of figures: the client fills it from the last onStats values, the first-frame
 * delay and the connection state, and hands it to the observer each report period.
 */
package com.alberio.libwswebrtc;

/**
 * The playback figures the client reports each portal period.
 */
public class WsWebRTCPortalReport {
    public final int width;
    public final int height;
    public final float renderFps;
    public final long totalFrames;
    public final long droppedFrames;
    public final long firstFrameRenderDelay;
    public final WsWebRTCObserver.ConnState connState;

    public WsWebRTCPortalReport(int width, int height, float renderFps, long totalFrames, long droppedFrames,
                                long firstFrameRenderDelay, WsWebRTCObserver.ConnState connState) {
        this.width = width;
        this.height = height;
        this.renderFps = renderFps;
        this.totalFrames = totalFrames;
        this.droppedFrames = droppedFrames;
        this.firstFrameRenderDelay = firstFrameRenderDelay;
        this.connState = connState;
    }
}
