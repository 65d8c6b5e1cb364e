package com.alberio.libwswebrtc;

/**
 * What the client reports to its view; the view maps every inner error to
 * WsWebRTCObserver.ErrCode.ERR_CODE_WEBRTC_DISCONN.
 */
public interface WsWebRTCInnerObserver {
    enum ErrInnerCode {
        ERR_CODE_WEBRTC_CONN_FAILED, // 连接失败：offer 或 answer 不成功
        ERR_CODE_WEBRTC_SIGNAL_FAILED, // 拉流地址拒绝或无法访问
        ERR_CODE_WEBRTC_DISCONN, // 连接断开
    }

    void onWsWebrtcError(String msg, ErrInnerCode code);
}
