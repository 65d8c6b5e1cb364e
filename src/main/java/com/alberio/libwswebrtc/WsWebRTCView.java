/*
 * The player view's controls, from initilize with parameters and observer to uninitilize, with
 * snapshot handing a scaled bitmap to a SnapshotCallback.
 */
package com.alberio.libwswebrtc;

/**
 * 播放视图：初始化、开始、停止、暂停、静音、音量、缩放和截图
 */
public interface WsWebRTCView {
    void initilize(WsWebRTCParameters parameters, WsWebRTCObserver observer);

    void uninitilize();

    void start();

    void stop();

    void pause();

    void mute(boolean muted);

    void setVolume(double volume);

    /** 0 等比适配, 1 填充 */
    void setScaleType(int type);

    void snapshot(SnapshotCallback callback, float scale);
}
