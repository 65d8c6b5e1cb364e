/*
 * Adapts a WebRTC surface view to the PlayerMidlle playback interface. init, or the four-argument
 * constructor, fills a shared parameter object and binds the view to an observer; play, pause,
 * resume, stop and destroy then forward to that view. The observer turns library callbacks
 * (errors, stalls, resolution changes, first frame, connection) into calls on the inner observer,
 * and periodic portal reports refresh log metrics. The URL saved by setPlayURL is read only when
 * the parameters are built, so it must be set before init.
 */
package com.zalsadex.alberio;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.SurfaceView;

import com.alberio.libwswebrtc.WsWebRTCObserver;
import com.alberio.libwswebrtc.WsWebRTCParameters;
import com.alberio.libwswebrtc.WsWebRTCPortalReport;
import com.alberio.libwswebrtc.WsWebRTCSurfaceView;
import com.alberio.libwswebrtc.SnapshotCallback;
import com.zalsadex.PlayerMidlle;
import com.zalsadex.SuperPlayerObserver;
import com.zalsadex.SuperPlayerObserverInner;
import com.zalsadex.common.GloabalConfig;
import com.zalsadex.common.LogReport;

import java.nio.ByteBuffer;

public class WSYPlayer extends PlayerMidlle
{
    private final String TAG = "wm:WSPlayer ";
    private Context mContext;
    private WsWebRTCSurfaceView webrtcViewPlayer;
    /**
     * One instance serves the whole player; each init reconfigures the same object rather than
     * creating a new one.
     */
    private WsWebRTCParameters webrtcParam = new WsWebRTCParameters();

    private String wsPlayUrl;

    private float mLastFrozenRate = 0;
    private boolean mbHasReport = false;

    private SuperPlayerObserver mObserver;

    public WSYPlayer(SuperPlayerObserver observer, Context context, SurfaceView surfaceView, SuperPlayerObserverInner inner) {
        mObserver = observer;
        minnerObserver = inner;
        mContext = context;
        // The view passed in must be a WsWebRTCSurfaceView, or this cast throws
        // ClassCastException.
        webrtcViewPlayer = (WsWebRTCSurfaceView)surfaceView;

        setWsWebRTCParameters();

        webrtcViewPlayer.initilize(webrtcParam, wsWebRTCObserver);
        // Unlike init, this constructor starts playback immediately.
        webrtcViewPlayer.start();
    }
    
    /**
     * The view stays null here, so every control method returns early until init supplies one.
     */
    public WSYPlayer(SuperPlayerObserver observer, SuperPlayerObserverInner inner){
        mObserver = observer;
        minnerObserver = inner;
    }
    
    @Override
    public boolean init(String play_file, Context context, SurfaceView surfaceView) {
        // A failed cast or initialisation is logged and reported, and returns false instead of
        // propagating.
        try {
            mContext = context;
            webrtcViewPlayer = (WsWebRTCSurfaceView)surfaceView;
            setWsWebRTCParameters();
            webrtcViewPlayer.initilize(webrtcParam, wsWebRTCObserver);
        } catch (Exception e) {
            LogReport.getInstance().ReportLogError("WSYPlayer init failed:" + e.toString());
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    @Override
    public String setPlayURL(String strradio) {
        // This only stores the URL; parameters already built keep the old value until
        // setWsWebRTCParameters runs again.
        wsPlayUrl = strradio;
        Log.d(TAG, "WS直播拉流地址:" + wsPlayUrl);
        return wsPlayUrl;
    }

    private void setWsWebRTCParameters() {
        webrtcParam.disableDTLS(false);
        webrtcParam.enableHw(true);
        webrtcParam.setAudioFormat(1);
        // Connections time out after 5000 ms, and portal reports are requested every 1000 ms,
        // which is what drives onPortalReport.
        webrtcParam.setConnTimeOutInMs(5000);
        webrtcParam.setAudioJitterBufferMaxPackets(50);
        webrtcParam.enableAudioJitterBufferFastAccelerate(true);
        webrtcParam.setPortalReportPeriodInMs(1000);
        webrtcParam.setLoggingLevel(1);
        webrtcParam.setStreamUrl(wsPlayUrl);
    }

    /* 指标统计 */
    private void updateLogVariables(WsWebRTCPortalReport statsReport) {
        // Only the cached volume and wifi power are republished as strings; the report contents
        // are not read here.
        LogReport.getInstance().setvolume(String.format("%d", LogReport.getInstance().getaudiovolume()));
        LogReport.getInstance().setwifipower(String.format("%d", LogReport.getInstance().getwifipower()));
    }
    
    /* 播放状态监听 */
    private WsWebRTCObserver wsWebRTCObserver = new WsWebRTCObserver () {
        @Override
        public void onWsWebrtcError(String s, ErrCode errCode) {
            // Any error clears the refresh and switch-line flags and counts as a failed
            // connection, but only a disconnect is forwarded to the inner observer.
            GloabalConfig.getInstance().setRefresh(false);
            GloabalConfig.getInstance().setSwitchLine(false);
            LogReport.getInstance().ReportLogError("onWsWebrtcError, ErrCode: "+errCode + " err:" + s);
            Log.v(TAG, "WS直播错误码 onWsWebrtcError, ErrCode: "+errCode + " err:" + s);
            LogReport.getInstance().ReportLogConnectedFailed();
            if (errCode == ErrCode.ERR_CODE_WEBRTC_DISCONN) {
                if (minnerObserver != null) {
                    minnerObserver.onError(50001, s);  // 网络掉线
                }
            }
        }

        @Override
        public void onNotifyCaton(int status) {
            // Status 1 signals that buffering started and 0 that it ended; any other value is
            // ignored.
            if (status == 0) {
                if (minnerObserver != null) {
                    minnerObserver.onPlayLoadEnd();
                }
            } else if (status == 1) {
                if (minnerObserver != null) {
                    minnerObserver.onPlayLoading();
                }
                Log.d(TAG, "buffering:sart");
            }
        }

        @Override
        public void onResolutionRatioChanged(int width, int height) {
            if (minnerObserver != null) {
                minnerObserver.onSize(width, height);
            }
        }

        @Override
        public void onFirstFrameRendered() {
            // The first rendered frame is what tells the inner observer that playback has begun,
            // with an empty message.
            if (minnerObserver != null) {
                minnerObserver.onPlayBegin("");
            }
        }

        @Override
        public void onFirstPacketReceived(int i) {

        }

        @Override
        public void onEventConnected() {
            if (minnerObserver != null) {
                minnerObserver.onConnected();
            }
            Log.v(TAG, "ws onEventConnected ");
        }

        @Override
        public void onPortalReport(WsWebRTCPortalReport wsWebRTCPortalReport) {
            updateLogVariables(wsWebRTCPortalReport);
        }

        @Override
        public void onEventSEIReceived(ByteBuffer byteBuffer) {
        }
    };

    @Override
    public void play() {
        Log.i(TAG, webrtcViewPlayer + " play ");
        if (webrtcViewPlayer == null) {
            return;
        }
        try {
            webrtcViewPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void rePlay() {
        Log.i(TAG, webrtcViewPlayer + " rePlay ");
        if (webrtcViewPlayer == null) {
            return;
        }
        try {
            webrtcViewPlayer.stop();
            webrtcViewPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void stop() {
        Log.i(TAG, webrtcViewPlayer + " stop ");
        if (webrtcViewPlayer == null) {
            return;
        }
        webrtcViewPlayer.stop();
    }
    
    @Override
    public void pause() {
        Log.i(TAG, webrtcViewPlayer + " pause ");
        if (webrtcViewPlayer == null) {
            return;
        }
        webrtcViewPlayer.pause();
    }
    
    @Override
    public void resume() {
        Log.i(TAG, webrtcViewPlayer + " resume ");
        if (webrtcViewPlayer == null) {
            return;
        }
        // After a long time in the background the stream is stopped first, so start reconnects
        // instead of resuming a stale session.
        if (GloabalConfig.getInstance().isBackgroundDurationLong()) {
            webrtcViewPlayer.stop();
        }
        webrtcViewPlayer.start();
    }

    @Override
    public void destroy() {
        Log.i(TAG, webrtcViewPlayer + " destroy ");
        if (webrtcViewPlayer == null) {
            return;
        }
        try {
            webrtcViewPlayer.stop();
            webrtcViewPlayer.uninitilize();
            // Clearing the field makes later calls return early; if stop or uninitilize throws,
            // the field keeps its old value.
            webrtcViewPlayer = null;
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, webrtcViewPlayer + " destroy exception ");
        }
    }

    @Override
    public void setMute (boolean mMute) {
        Log.i(TAG, webrtcViewPlayer + " setMute " + mMute);
        if (webrtcViewPlayer == null) {
            return;
        }
        webrtcViewPlayer.mute(mMute);
    }

    @Override
    public void snapshot() {
        Log.i(TAG, webrtcViewPlayer + " snapshot ");
        if (webrtcViewPlayer == null) {
            return;
        }
        SnapshotCallback callback = new SnapshotCallback() {
            @Override
            public void onSnapshot(Bitmap bitmap) {
                // The bitmap is dropped when no inner observer is registered at delivery time.
                if (minnerObserver == null) return;
                minnerObserver.onSnapshot(bitmap);
            }
        };
        webrtcViewPlayer.snapshot(callback, 1.0F);
    }
}
