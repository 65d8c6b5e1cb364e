/*
 * Plays a live stream as a WebRTC pull through one TXLivePlayer, drawn into the TXCloudVideoView
 * given at init, behind the PlayerMidlle contract. init must come first, because it creates the
 * player and registers this object as its listener. Each control method does nothing while the
 * player is null, which is the case before init and after destroy. The stream address is the
 * inherited mUrl. A failed start and the connected event go straight to the inner observer, and
 * every other SDK event goes through TcVod's static mapping. Only pause also tells the outer
 * observer.
 */
package com.zalsadex.tclbLive;

import android.content.Context;
import android.os.Bundle;

import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.zalsadex.PlayerMidlle;
import com.zalsadex.SuperPlayerObserver;
import com.zalsadex.SuperPlayerObserverInner;
import com.zalsadex.tcvod.TcVod;

/**
 * 直播 TENCENT_CLOUD 线路：在 TXCloudVideoView 里拉 setPlayURL 给的 WEBRTC 流，播放事件交给内部 observer
 */
public class tcLbLive extends PlayerMidlle implements ITXLivePlayListener {
    private final String TAG = "wm:tcLbLive:";
    private TXLivePlayer mLivePlayer;

    public tcLbLive(SuperPlayerObserver observer, SuperPlayerObserverInner inner) {
        mObserver = observer;
        minnerObserver = inner;
    }

    @Override
    public String getPlayerName() {
        return "tclblive";
    }

    @Override
    public boolean init(String conf, Context context, TXCloudVideoView view) {
        mLivePlayer = new TXLivePlayer(context);
        mLivePlayer.setPlayerView(view);
        mLivePlayer.setPlayListener(this);
        return true;
    }

    @Override
    public void setPlayerView(TXCloudVideoView view) {
        if (mLivePlayer != null) {
            mLivePlayer.setPlayerView(view);
        }
    }

    @Override
    public void play() {
        if (mLivePlayer == null) {
            return;
        }
        // A nonzero result means the SDK would not start; it is passed to the inner observer as an
        // error whose message ends with the URL, and the method itself neither throws nor retries.
        int code = mLivePlayer.startLivePlay(mUrl, TXLivePlayer.PLAY_TYPE_LIVE_WEBRTC);
        if (code != 0) {
            minnerObserver.onError(code, "startLivePlay failed:" + mUrl);
        }
    }

    @Override
    public void pause() {
        if (mLivePlayer == null) {
            return;
        }
        mLivePlayer.pause();
        if (mObserver != null) {
            mObserver.onPlayPause();
        }
    }

    @Override
    public void resume() {
        if (mLivePlayer != null) {
            mLivePlayer.resume();
        }
    }

    @Override
    public void stop() {
        if (mLivePlayer != null) {
            mLivePlayer.stopPlay(true);
        }
    }

    @Override
    public void setMute(boolean mute) {
        if (mLivePlayer != null) {
            mLivePlayer.setMute(mute);
        }
    }

    @Override
    public void rePlay() {
        if (mLivePlayer == null) {
            return;
        }
        // stopPlay(false) keeps the last picture on the view while the same mUrl starts again,
        // whereas stop and destroy pass true and clear it.
        mLivePlayer.stopPlay(false);
        play();
    }

    @Override
    public void snapshot() {
        if (mLivePlayer != null) {
            mLivePlayer.snapshot(minnerObserver::onSnapshot);
        }
    }

    @Override
    public void destroy() {
        if (mLivePlayer == null) {
            return;
        }
        // The listener is detached before stopping so no further events reach the observers once
        // teardown begins; nulling the field makes later calls no-ops until init builds a new
        // player.
        mLivePlayer.setPlayListener(null);
        mLivePlayer.stopPlay(true);
        mLivePlayer = null;
    }

    @Override
    public void onPlayEvent(int event, Bundle param) {
        // 2001: 已连接
        if (event == 2001) {
            // Connection is reported here because TcVod's mapping has no case for 2001 and would
            // drop it.
            minnerObserver.onConnected();
        } else {
            TcVod.onPlayEvent(minnerObserver, mUrl, event, param);
        }
    }

    @Override
    public void onNetStatus(Bundle status) {
    }
}
