/*
 * A per-line player contract: init binds a URL and application context to either a SurfaceView or
 * a TXCloudVideoView, then play, pause, resume, seek, stop and destroy drive it, and setObserver
 * takes a SuperPlayerObserver.
 */
package com.zalsadex;

import android.content.Context;
import android.view.SurfaceView;

import com.tencent.rtmp.ui.TXCloudVideoView;

/**
 * 每条线路的播放器
 */
public interface IPlayer {
    String getPlayerName();

    String setPlayURL(String mUrl);

    String getPlayURL();

    void setObserver(SuperPlayerObserver observer);

    boolean init(String mUrl, Context applicationContext, SurfaceView mSurfaceView);

    boolean init(String mUrl, Context applicationContext, TXCloudVideoView player_video_view);

    void setPlayerView(TXCloudVideoView mTxLivePlayer);

    void AdjustSurfaceSize(SuperPlayerDef.PlayerMode currentMode);

    void play();

    void stop();

    void pause();

    void resume();

    void seek(int i);

    void snapshot();

    void setRate(float rate);

    void setMute(boolean mute);

    void rePlay();

    void destroy();

    SuperPlayerDef.PlayerState getPlayerState();

    SurfaceView getSurfaceView();
}
