/*
 * The outward player contract: playback controls; switching classfy, play mode, live line and
 * player view; and getters for URL, mode, state and type. It also lists live lines and VOD
 * definitions, returned as String. setPlayerMode returns a PlayerMode.
 */
package com.zalsadex;

import com.tencent.rtmp.ui.TXCloudVideoView;

/**
 * 播放器对外接口
 */
public interface SuperPlayer {
    void play();

    void pause();

    void resume();

    void stop();

    void destroy();

    void replay();

    void switchClassfy(String classfy);

    void switchPlayMode(SuperPlayerDef.PlayerMode playMode);

    void setPlayerView(TXCloudVideoView view);

    void seek(int position);

    void snapshot();

    void setRate(float speedLevel);

    void setMute(boolean isMute);

    String getPlayURL();

    SuperPlayerDef.PlayerMode setPlayerMode(SuperPlayerDef.PlayerMode playMode);

    SuperPlayerDef.PlayerMode getPlayerMode();

    SuperPlayerDef.PlayerState getPlayerState();

    SuperPlayerDef.PlayerType getPlayerType();

    void setObserver(SuperPlayerObserver observer);

    void ReportMsgLog(String logstr);

    String getLiveLineList();

    void switchLiveLine(String vendor);

    String getLiveCurrentLine();

    String getVodCurrentDefinition();

    String getVodDefinitionList();

    String getPlayDot();
}
