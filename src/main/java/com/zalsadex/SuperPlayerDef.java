package com.zalsadex;

/**
 * Shared enums for player state, orientation, window mode and stream type.
 */
public class SuperPlayerDef {
    /**
     * 视频播放的状态
     */
    public enum PlayerState {
        PLAYING, //播放
        PAUSE,   //暂停
        LOADING, //加载
        END,     //结束
        UNINIT, //未初始化
        INVOKE_PLAY, //外部调用播放
    }

    /**
     * 视频的横竖屏
     */
    public enum Orientation {
        LANDSCAPE,//横屏
        PORTRAIT, //竖屏
    }

    /**
     * 播放器的窗口模式
     */
    public enum PlayerMode {
        WINDOW, //窗口
        FULLSCREEN,//全屏
        FLOAT,  //浮窗
    }

    public enum PlayerType {
        VOD,
        LIVE,
        LIVE_SHIFT,
    }
}
