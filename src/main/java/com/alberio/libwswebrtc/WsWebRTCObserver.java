package com.alberio.libwswebrtc;

import java.nio.ByteBuffer;

/**
 * 播放状态回调
 * 视频尺寸变化回调
 */
public interface WsWebRTCObserver {

    /**
     * 产生错误的类型
     */
    enum ErrCode {
        /**
         * This is the only error code. WsWebRTCSurfaceView maps every inner error to it.
         */
        ERR_CODE_WEBRTC_DISCONN, // 连接断开
    }

    /**
     * 播放的状态
     */
    enum ConnState {
        /**
         * WsWebRTCSurfaceView treats STATE_WEBRTC_CONNECTED without a rendered first frame as a
         * failed connection once its timeout passes.
         */
        STATE_WEBRTC_CONNECTING,  /** 连接中**/
        STATE_OFFER_CREATED,      /** sdp offer init**/
        STATE_ICE_COMPLETED,      /** get candidates completed**/
        STATE_WEBRTC_CONNECTED,    /** webrtc connected**/
        STATE_FIRST_FRAME_RENDERED,       /** 第一帧已经渲染**/
        STATE_WEBRTC_TIMEOUT,      /**WebRTC链接超时**/
        STATE_CONN_FAILED,          /**链接失败，会重试**/
        STATE_RECONNECTING,              /**重连中**/
        STATE_CONN_,                      /**已经断开**/
    }

    /**
     * 第一帧track渲染，播放器可见
     */
    void onFirstFrameRendered();

    /**
     * webrtc 播放器出错
     *
     * @param msg 错误信息
     * @param code 错误类型
     */
    void onWsWebrtcError(String msg, ErrCode code);

    /**
     * 从收流到第一帧渲染之间的间隙
     * @param millis 毫秒数
     */
    void onFirstPacketReceived(int millis);

    /**
     * 视频尺寸变化
     * @param width 宽
     * @param height 高
     */
    void onResolutionRatioChanged(int width, int height);

    /**
     * 播放的连接已经打通
     */
    void onEventConnected();

    /**
     * 收到 SEI 信息
     * @param byteBuffer SEI 数据
     */
    void onEventSEIReceived(ByteBuffer byteBuffer);

    /**
     * 解码端卡顿的事件
     *
     * @param duration 卡顿的时间
     */
    void onNotifyCaton(int duration);


    /**
     * portal客户端webrtc播放性能状况
     * @param webRTCPortalReport 性能报告
     */
    void onPortalReport(WsWebRTCPortalReport webRTCPortalReport);

}
