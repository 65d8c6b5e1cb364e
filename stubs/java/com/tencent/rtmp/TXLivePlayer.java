/* Stand-in for the Tencent player SDK (no registry serves it): a renderer/decoder that decodes nothing; called members only. */
package com.tencent.rtmp;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.rtmp.ui.TXCloudVideoView;

/**
 * Keeps the state the calls set and reports on the main looper the events a live player reports:
 * start of a URL gives connected 2001, first frame 2003 and begin 2004.
 */
public class TXLivePlayer {
    public static final int PLAY_TYPE_LIVE_WEBRTC = 5;

    public interface ITXSnapshotListener {
        void onSnapshot(Bitmap bitmap);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private ITXLivePlayListener listener;
    private TXCloudVideoView view;
    private String url;
    private int type;
    private boolean playing;
    private boolean mute;

    public TXLivePlayer(Context context) {
    }

    public void setPlayListener(ITXLivePlayListener listener) {
        this.listener = listener;
    }

    public void setPlayerView(TXCloudVideoView view) {
        this.view = view;
    }

    /** Returns 0 when the URL is taken, -1 for an empty one. */
    public int startLivePlay(String playUrl, int playType) {
        if (playUrl == null || playUrl.isEmpty()) {
            return -1;
        }
        url = playUrl;
        type = playType;
        playing = true;
        for (int event : new int[]{2001, 2003, 2004}) {
            main.post(() -> {
                if (listener != null) {
                    listener.onPlayEvent(event, new Bundle());
                }
            });
        }
        return 0;
    }

    public void pause() {
        playing = false;
    }

    public void resume() {
        playing = url != null;
    }

    public int stopPlay(boolean clearLastFrame) {
        playing = false;
        url = null;
        return 0;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public void snapshot(ITXSnapshotListener listener) {
        snapshot(view, listener);
    }

    /** Nothing is decoded, so a snapshot is a blank image of the view's size. */
    static void snapshot(TXCloudVideoView view, ITXSnapshotListener listener) {
        int width = view == null ? 1 : Math.max(1, view.getWidth());
        int height = view == null ? 1 : Math.max(1, view.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Handler(Looper.getMainLooper()).post(() -> listener.onSnapshot(bitmap));
    }
}
