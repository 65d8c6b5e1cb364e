package com.zalsadex.license;

/**
 * 播放器基础信息回调接口
 */
public abstract class WmBaseListener {

    /**
     * SDK 版权 License 状态通知接口
     * @param result 检测结果
     * @param reason 失败描述
     */
    public void onLicenceLoaded(int result, String reason) {};
}
