/*
 * Adapts a SuperPlayer SDK instance to VideoPlayerImpl. createVideoPlayerView must run first: it
 * stores the event sink and creation params, then builds the WmCloudVideoView and a
 * SuperPlayerImpl. That player reports through an observer that relays every SDK event to the
 * sink. Playback starts by itself once the SDK reports a successful init. Some methods check for a
 * missing player, but destroy, resume, replay, setRate, setMute, reportMessageLog and
 * switchClarity call it directly and need the view created first.
 */
package com.example.cq_flutter_live_room.live;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.zalsadex.SuperPlayer;
import com.zalsadex.SuperPlayerImpl;
import com.zalsadex.SuperPlayerObserver;
import com.zalsadex.WmCloudVideoView;
import com.zalsadex.common.GloabalConfig;

import java.util.Map;

import org.json.JSONObject;

public class TXVideoPlayer implements VideoPlayerImpl {

    private static final String TAG = "TXVideoPlayer";

    private WmCloudVideoView wmCloudVideoView;
    private SuperPlayer superPlayer;

    private Map<String, Object> creationParams;
    private NotifyDartImpl notifyDart;

    /**
     * notifyDart is assigned in createVideoPlayerView before the player that drives this observer
     * is constructed.
     */
    private SuperPlayerObserver mSuperPlayerObserver = new SuperPlayerObserver() {
        @Override
        public void onInit(boolean success, String msg) {
            notifyDart.onInit(success, msg);
            // Only a successful init starts playback; a failed one is just reported to Dart.
            if (success) {
                superPlayer.play();
            }
        }

        @Override
        public void onPlayBegin(String url) {
            notifyDart.onPlayBegin(url);
        }

        @Override
        public void onPlayPause() {
            notifyDart.onPlayPause();
        }

        @Override
        public void onPlayStop() {
            notifyDart.onPlayStop();
        }

        @Override
        public void onPlayLoading() {
            notifyDart.onPlayLoading();
        }

        @Override
        public void onPlayProgress(long current, long duration) {
            notifyDart.onPlayProcess(current, duration);
        }

        @Override
        public void onSeek(int position) {
            notifyDart.onSeek(position);
        }

        @Override
        public void onError(int code, String msg) {
            notifyDart.onError(code, msg);
        }

        @Override
        public void onPlayLoadEnd() {
            notifyDart.onPlayLoadEnd();
        }
    };

    @Override
    public View createVideoPlayerView(Context context, NotifyDartImpl notifyDart, Map<String, Object> creationParams) {
        this.notifyDart = notifyDart;
        this.creationParams = creationParams;
        createSuperPlayer(context);
        // The layout fills the platform view and hosts the video view.
        RelativeLayout frameLayout = new RelativeLayout(context);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A view that already has a parent throws on addView, so any old parent is detached first.
        ViewGroup videoView = (ViewGroup) wmCloudVideoView.getParent();
        if (videoView != null) {
            videoView.removeView(wmCloudVideoView);
        }
        frameLayout.addView(wmCloudVideoView);
        return frameLayout;
    }

    @Override
    public void play() {
        if (superPlayer != null) {
            superPlayer.play();
        }
    }

    @Override
    public void pause() {
        if (superPlayer != null) {
            superPlayer.pause();
        }
    }


    @Override
    public void seekTo(int seekPosition) {
        if (superPlayer != null) {
            superPlayer.seek(seekPosition);
        }
    }

    private void createSuperPlayer(Context context) {
        wmCloudVideoView = new WmCloudVideoView(context);
        wmCloudVideoView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The observer, JSON config, context and host view are handed to the SDK in one step.
        superPlayer = new SuperPlayerImpl(mSuperPlayerObserver, //播放回调
                getVodConfig(),//文件播放配置
                context,//context
                wmCloudVideoView);//播放承载view
    }

    /**
     * Serialises the creation params map into the SDK config string, e.g. {url: "a"} becomes
     * {"url":"a"}. A conversion failure is logged and yields "".
     */
    private String getVodConfig() {
        try {
            JSONObject jsonObject = new JSONObject(creationParams);
            return jsonObject.toString();
        } catch (Exception e) {
            Log.e(TAG, "onCreate:" + e.toString());
        }
        return "";
    }


    @Override
    public void destroy() {
        // The player is stopped before it is destroyed.
        superPlayer.stop();
        superPlayer.destroy();
    }

    @Override
    public void resume() {
        superPlayer.resume();
    }

    @Override
    public void replay() {
        superPlayer.replay();
    }

    @Override
    public void reportMessageLog(String message) {
        if (message == null) {
            return;
        }
        superPlayer.ReportMsgLog(message);
    }

    @Override
    public void switchClarity(String uri) {
        if (uri == null) {
            return;
        }
        superPlayer.switchClassfy(uri);
    }

    @Override
    public void setRate(double rate) {
        // The SDK takes a float, so the rate is narrowed, e.g. 1.5 stays 1.5.
        superPlayer.setRate((float) rate);
    }

    @Override
    public void setMute(boolean mute) {
        superPlayer.setMute(mute);
    }

    @Override
    public void stop() {
        if (superPlayer == null) {
            return;
        }

        superPlayer.stop();
    }

    @Override
    public String getLiveLineList() {
        if (superPlayer == null) {
            return "";
        }

        return superPlayer.getLiveLineList();

    }

    @Override
    public String getCurrentLine() {
        if (superPlayer == null) {
            return "";
        }
        // These two definition calls run and their results are discarded; only the live line is
        // returned.
        superPlayer.getVodDefinitionList();
        superPlayer.getVodCurrentDefinition();
        return superPlayer.getLiveCurrentLine();
    }

    @Override
    public void switchLiveLine(String id) {
        if (superPlayer == null) {
            return;
        }
        superPlayer.switchLiveLine(id);
    }

    @Override
    public String getPlayTimeDot() {
        if (superPlayer == null) {
            return "";
        }
        return superPlayer.getPlayDot();
    }

    @Override
    public String getVodDefinitionList() {
        if (superPlayer == null) {
            return "";
        }
        return superPlayer.getVodDefinitionList();
    }

    @Override
    public String getVodCurrentDefinition() {
        if (superPlayer == null) {
            return "";
        }
        return superPlayer.getVodCurrentDefinition();
    }

    @Override
    public String getVersion() {
        // The version comes from an SDK constant, so it works even before a player exists.
        return GloabalConfig.SdkVersion;
    }


}
