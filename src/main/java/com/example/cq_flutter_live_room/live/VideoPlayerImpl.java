/*
 * Defines the contract between the platform view layer and a concrete player: view creation,
 * playback control, and string getters for lines and definitions. It also defines NotifyDartImpl,
 * the sink the player calls with events. In TXVideoPlayer, createVideoPlayerView supplies that
 * sink and must precede the other calls.
 */
package com.example.cq_flutter_live_room.live;

import android.content.Context;
import android.view.View;

import java.util.Map;

// 视频播放器相关方法
public interface VideoPlayerImpl {

    // 创建View
    View createVideoPlayerView(Context context, NotifyDartImpl notifyDart,
                               Map<String, Object> creationParams);

    // 销毁播放器
    void destroy();

    // 播放流
    void play();

    void stop();

    // 暂停
    void pause();

    // seekTo到xx秒
    void seekTo(int seekPosition);

    // 重播
    void replay();


    // 恢复播放
    void resume();

    // 上报
    void reportMessageLog(String message);

    /**
     * The string goes to the SDK unchanged; TXVideoPlayer ignores null.
     */
    void switchClarity(String uri);

    // 播放倍速
    void setRate(double rate);

    // 是否静音播放
    void setMute(boolean mute);


    // vod 清晰度
    String getVodDefinitionList();

    // vod 当前清晰度
    String getVodCurrentDefinition();

    // live 线路列表
    String getLiveLineList();

    // live 当前线路
    String getCurrentLine();

    /**
     * The delegate rejects null or blank ids before this is called.
     */
    void switchLiveLine(String  id);

    String getVersion();

    /**
     * Returns a string from the SDK, or "" in TXVideoPlayer when no player exists.
     */
    String getPlayTimeDot();

    /**
     * PlayerPlatformViewDelegate implements this and forwards each event to Dart.
     */
    interface NotifyDartImpl {

        void onInit(boolean success, String msg);

        void onPlayBegin(String url);

        void onPlayPause();

        void onPlayStop();

        void onPlayLoading();

        void onPlayLoadEnd();

        void onPlayProcess(long current, long duration);

        void onSeek(int position);

        void onError(int code, String msg);
    }
}
