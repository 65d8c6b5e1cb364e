/* Stand-in for the Tencent player SDK (no registry serves it): a renderer/decoder that decodes nothing; called members only. */
package com.tencent.rtmp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.tencent.rtmp.ui.TXCloudVideoView;

/**
 * Keeps the state the calls set and reports on the main looper the events a player reports for
 * them: start of a URL gives prepared 2013, first frame 2003 and, when it plays by itself, begin
 * 2004 and progress 2005 at the start position; seek gives progress 2005 at the new position.
 */
public class TXVodPlayer {
    private final Handler main = new Handler(Looper.getMainLooper());
    private ITXVodPlayListener listener;
    private TXVodPlayConfig config;
    private Surface surface;
    private String url;
    private TXCloudVideoView view;
    private boolean playing;
    private boolean begun;
    private boolean autoPlay = true;
    private boolean loop;
    private boolean mute;
    private float rate = 1f;
    private float startTime;
    private float position;
    private int renderRotation;
    private int renderMode;
    private int bitrateIndex;

    public TXVodPlayer(Context context) {
    }

    public void setVodListener(ITXVodPlayListener listener) {
        this.listener = listener;
    }

    public void setConfig(TXVodPlayConfig config) {
        this.config = config;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void setPlayerView(TXCloudVideoView view) {
        this.view = view;
    }

    public void setRenderRotation(int rotation) {
        renderRotation = rotation;
    }

    public void setRenderMode(int mode) {
        renderMode = mode;
    }

    public void setBitrateIndex(int index) {
        bitrateIndex = index;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    /** Seconds from which the next start plays. */
    public void setStartTime(float seconds) {
        startTime = seconds;
    }

    /** Returns 0 when the URL is taken, -1 for an empty one. */
    public int startVodPlay(String playUrl) {
        if (playUrl == null || playUrl.isEmpty()) {
            return -1;
        }
        url = playUrl;
        begun = false;
        position = startTime;
        report(2013);
        report(2003);
        if (autoPlay) {
            resume();
        }
        return 0;
    }

    public void pause() {
        playing = false;
    }

    public void resume() {
        if (url != null && !playing) {
            playing = true;
            if (!begun) {
                begun = true;
                report(2004);
                report(2005);
            }
        }
    }

    public void seek(float seconds) {
        position = seconds;
        report(2005);
    }

    public int stopPlay(boolean clearLastFrame) {
        playing = false;
        url = null;
        return 0;
    }

    public boolean isPlaying() {
        return playing;
    }

    public float getCurrentPlaybackTime() {
        return position;
    }

    public void snapshot(TXLivePlayer.ITXSnapshotListener listener) {
        TXLivePlayer.snapshot(view, listener);
    }

    /** Nothing is decoded, so the video size is unknown. */
    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }

    private void report(int event) {
        Bundle param = new Bundle();
        param.putInt("EVT_PLAY_PROGRESS_MS", (int) (position * 1000));
        main.post(() -> {
            if (listener != null) {
                listener.onPlayEvent(this, event, param);
            }
        });
    }
}
