/*
 * Plays on-demand media through one TXVodPlayer drawn into a TXCloudVideoView, with the same
 * contract as the live line plus seek and rate. init creates the player and registers this object
 * as its listener, and each control method does nothing while the player is null, which is before
 * init or after destroy. play applies an optional start time from the GloabalConfig singleton
 * before starting mUrl. The static onPlayEvent turns SDK event codes into inner-observer
 * callbacks. tcLbLive calls it too, so a change there alters both lines.
 */
package com.zalsadex.tcvod;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.tencent.rtmp.ITXVodPlayListener;
import com.tencent.rtmp.TXVodPlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.zalsadex.PlayerMidlle;
import com.zalsadex.SuperPlayerObserver;
import com.zalsadex.SuperPlayerObserverInner;
import com.zalsadex.common.GloabalConfig;

/**
 * 点播播放器：在 TXCloudVideoView 里播放 setPlayURL 给的地址，播放事件交给内部 observer
 */
public class TcVod extends PlayerMidlle implements ITXVodPlayListener {
    private final String TAG = "wm:TcVod:";
    private TXVodPlayer mVodPlayer;

    public TcVod(SuperPlayerObserver observer, SuperPlayerObserverInner inner) {
        mObserver = observer;
        minnerObserver = inner;
    }

    @Override
    public String getPlayerName() {
        return "tcvod";
    }

    @Override
    public boolean init(String conf, Context context, TXCloudVideoView view) {
        mVodPlayer = new TXVodPlayer(context);
        mVodPlayer.setPlayerView(view);
        mVodPlayer.setVodListener(this);
        return true;
    }

    @Override
    public void setPlayerView(TXCloudVideoView view) {
        if (mVodPlayer != null) {
            mVodPlayer.setPlayerView(view);
        }
    }

    @Override
    public void play() {
        if (mVodPlayer == null) {
            return;
        }
        // 用户传了起播时间（秒）时从该位置开始
        if (GloabalConfig.getInstance().isHasStartTime()) {
            // The start time is stored as text; a value such as "90.5" is applied as 90.5, while
            // one that does not parse, such as "1:30", is only logged and playback still starts
            // without a start time being set.
            try {
                mVodPlayer.setStartTime(Float.parseFloat(GloabalConfig.getInstance().getmStartTime()));
            } catch (NumberFormatException e) {
                Log.e(TAG, "startTime:" + e);
            }
        }
        // A nonzero SDK code is passed to the inner observer with the URL in the message; nothing
        // is thrown or retried.
        int code = mVodPlayer.startVodPlay(mUrl);
        if (code != 0) {
            minnerObserver.onError(code, "startVodPlay failed:" + mUrl);
        }
    }

    @Override
    public void pause() {
        if (mVodPlayer == null) {
            return;
        }
        mVodPlayer.pause();
        if (mObserver != null) {
            mObserver.onPlayPause();
        }
    }

    @Override
    public void resume() {
        if (mVodPlayer != null) {
            mVodPlayer.resume();
        }
    }

    @Override
    public void stop() {
        if (mVodPlayer != null) {
            mVodPlayer.stopPlay(true);
        }
    }

    @Override
    public void seek(int position) {
        if (mVodPlayer == null) {
            return;
        }
        mVodPlayer.seek(position);
        // onSeek reports the requested position right after the SDK is asked to seek, not after
        // the player confirms it.
        minnerObserver.onSeek(position);
    }

    @Override
    public void setRate(float rate) {
        if (mVodPlayer != null) {
            mVodPlayer.setRate(rate);
        }
    }

    @Override
    public void setMute(boolean mute) {
        if (mVodPlayer != null) {
            mVodPlayer.setMute(mute);
        }
    }

    @Override
    public void rePlay() {
        if (mVodPlayer == null) {
            return;
        }
        // Stops without clearing the last picture and then calls play(), which restarts mUrl and
        // applies any configured start time again.
        mVodPlayer.stopPlay(false);
        play();
    }

    @Override
    public void snapshot() {
        if (mVodPlayer != null) {
            mVodPlayer.snapshot(minnerObserver::onSnapshot);
        }
    }

    @Override
    public void destroy() {
        if (mVodPlayer == null) {
            return;
        }
        // The listener is removed before stopping so teardown sends no more events to the
        // observers; the null field then turns every later call into a no-op.
        mVodPlayer.setVodListener(null);
        mVodPlayer.stopPlay(true);
        mVodPlayer = null;
    }

    @Override
    public void onPlayEvent(TXVodPlayer player, int event, Bundle param) {
        // Passes this player's inner observer and current URL to the shared static mapping.
        onPlayEvent(minnerObserver, mUrl, event, param);
    }

    /**
     * The Tencent players' events as the inner observer takes them: begin 2004, progress 2005 (ms),
     * end 2006, loading 2007, resolution 2009, load end 2014, and errors (negative codes).
     */
    public static void onPlayEvent(SuperPlayerObserverInner inner, String url, int event, Bundle param) {
        // Each listed code calls exactly one callback. Any other nonnegative code is dropped, such
        // as 2001, which the live line handles itself. Any negative code becomes onError with the
        // bundle's EVT_MSG, or an empty string when the bundle has none.
        switch (event) {
            case 2004:
                inner.onPlayBegin(url);
                break;
            case 2005:
                // Bundle.getInt returns 0 for a missing key, so an event without these fields
                // reports 0 ms progress and 0 ms duration; the same holds for the two size values
                // below.
                inner.onPlayProgress(param.getInt("EVT_PLAY_PROGRESS_MS"), param.getInt("EVT_PLAY_DURATION_MS"));
                break;
            case 2006:
                inner.onPlayStop();
                break;
            case 2007:
                inner.onPlayLoading();
                break;
            case 2009:
                inner.onSize(param.getInt("EVT_PARAM1"), param.getInt("EVT_PARAM2"));
                break;
            case 2014:
                inner.onPlayLoadEnd();
                break;
            default:
                if (event < 0) {
                    inner.onError(event, param.getString("EVT_MSG", ""));
                }
                break;
        }
    }

    @Override
    public void onNetStatus(TXVodPlayer player, Bundle status) {
    }
}
