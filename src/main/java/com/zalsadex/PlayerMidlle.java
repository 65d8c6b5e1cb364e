/*
 * Implements IPlayer but plays nothing: it only stores a URL and an observer. Both init overloads
 * report success without storing their arguments, every playback control has an empty body, and
 * the state query returns END. mSurfaceView is protected and is never assigned here, so
 * getSurfaceView returns null unless a subclass sets it.
 */
package com.zalsadex;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.tencent.rtmp.ui.TXCloudVideoView;

public class PlayerMidlle implements IPlayer {
    private final String TAG = "wm:PlayerMidlle:";
    protected String mUrl;
    protected SuperPlayerObserver mObserver;
    protected SuperPlayerObserverInner minnerObserver;
    protected SurfaceHolder mSurfaceHolder;
    protected SurfaceView mSurfaceView;

    @Override
    public String getPlayerName() {
        return "lblive";
    }

    @Override
    public String setPlayURL(String mUrl) {
        // The stored URL is also returned unchanged.
        this.mUrl = mUrl;
        return mUrl;
    }

    @Override
    public String getPlayURL() {
        return mUrl;
    }

    @Override
    public void setObserver(SuperPlayerObserver observer) {
        mObserver = observer;
    }

    @Override
    public boolean init(String mUrl, Context applicationContext, SurfaceView mSurfaceView) {
        // The URL and view passed in are ignored, so getPlayURL still returns whatever setPlayURL
        // stored.
        return true;
    }

    @Override
    public boolean init(String mUrl, Context applicationContext, TXCloudVideoView player_video_view) {
        return true;
    }

    @Override
    public void setPlayerView(TXCloudVideoView mTxLivePlayer) {

    }

    @Override
    public void AdjustSurfaceSize(SuperPlayerDef.PlayerMode currentMode) {

    }

    @Override
    public void play() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void seek(int i) {

    }

    @Override
    public void snapshot() {

    }

    @Override
    public void setRate(float rate) {

    }

    @Override
    public void setMute(boolean mute) {

    }

    @Override
    public void rePlay() {

    }

    @Override
    public void destroy() {

    }

    @Override
    public SuperPlayerDef.PlayerState getPlayerState() {
        // The state is fixed and does not change whatever has been called.
        return SuperPlayerDef.PlayerState.END;
    }

    @Override
    public SurfaceView getSurfaceView() {
        return mSurfaceView;
    }
}
