/*
 * Posts each callback as a task on a main-looper Handler, so the wrapped observer runs on the main
 * thread in posting order while the caller returns at once. Arguments are captured as passed: the
 * ByteBuffer given to onEventSEIReceived is the same object the observer reads later.
 */
package com.alberio.libwswebrtc;

import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;

/**
 * Hands the view's and the client's events to the app's observer on the main looper, in the
 * order they come, whatever thread raised them.
 */
public class WsWebRTCObserverWrapper implements WsWebRTCObserver {
    private final WsWebRTCObserver observer;
    /**
     * Bound to the main looper whatever thread builds the wrapper.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public WsWebRTCObserverWrapper(WsWebRTCObserver observer) {
        this.observer = observer;
    }

    @Override
    public void onFirstFrameRendered() {
        main.post(observer::onFirstFrameRendered);
    }

    @Override
    public void onWsWebrtcError(String msg, ErrCode code) {
        main.post(() -> observer.onWsWebrtcError(msg, code));
    }

    @Override
    public void onFirstPacketReceived(int millis) {
        main.post(() -> observer.onFirstPacketReceived(millis));
    }

    @Override
    public void onResolutionRatioChanged(int width, int height) {
        main.post(() -> observer.onResolutionRatioChanged(width, height));
    }

    @Override
    public void onEventConnected() {
        main.post(observer::onEventConnected);
    }

    @Override
    public void onEventSEIReceived(ByteBuffer byteBuffer) {
        main.post(() -> observer.onEventSEIReceived(byteBuffer));
    }

    @Override
    public void onNotifyCaton(int duration) {
        main.post(() -> observer.onNotifyCaton(duration));
    }

    @Override
    public void onPortalReport(WsWebRTCPortalReport report) {
        main.post(() -> observer.onPortalReport(report));
    }
}
