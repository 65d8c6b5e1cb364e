/*
 * Sits between a player and a SuperPlayerObserver. It tracks the play state and when the current
 * loading spell began, forwards events to the observer when one is set, and feeds LogReport and
 * GloabalConfig. onPlayLoading moves the state to LOADING; onPlayBegin, onPlayLoadEnd and OnResume
 * move it to PLAYING; OnPause moves it to PAUSE; and onPlayStop and onError move it to END. Most
 * events also reset the loading start time. A loading spell is reported only when it ends through
 * onPlayLoadEnd while still LOADING and has lasted more than a second. Logging calls happen even
 * when the observer is null.
 */
package com.zalsadex;

import android.graphics.Bitmap;
import android.util.Log;

import com.zalsadex.SuperPlayerDef.PlayerState;
import com.zalsadex.common.GloabalConfig;
import com.zalsadex.common.LogReport;

public class SuperPlayerObserverInner {
    private final String TAG = "wm:" + SuperPlayerObserverInner.class.getSimpleName() + ":";
    private SuperPlayerObserver mObserver;
    private PlayerState mCurrentPlayState = PlayerState.UNINIT;
    /**
     * A value of 0 means no loading is being timed. onPlayLoading sets it to the current
     * wall-clock time in milliseconds.
     */
    private long mLoadingStart = 0;

    SuperPlayerObserverInner(SuperPlayerObserver mObserver) {
        this.mObserver = mObserver;
    }

    void setObserver(SuperPlayerObserver observer) {
        mObserver = observer;
    }

    public void onInit(boolean isSuccess, String url) {
        mLoadingStart = 0;

        if (mObserver != null)
            mObserver.onInit(isSuccess, url);
    }

    /**
     * This only records the connection in the report; the observer is not told and the state does
     * not change.
     */
    public void onConnected() {
        LogReport.getInstance().SuccessTimeEnd();
        LogReport.getInstance().ReportLogConnectedSuccess();
    }

    public void onSize(int wigth, int height) {
        LogReport.getInstance().setwidth(String.format("%s", wigth));
        LogReport.getInstance().sethight(String.format("%s", height));
    }

    public void onPlayBegin(String url) {
        mLoadingStart = 0;
        mCurrentPlayState = PlayerState.PLAYING;

        GloabalConfig.getInstance().setRefresh(false);
        GloabalConfig.getInstance().setSwitchLine(false);

        LogReport.getInstance().ReportLogPlaySuccess();
        LogReport.getInstance().StartWatchTime();

        if (mObserver != null) {
            // The observer gets a load-end event as well, even when no loading was reported
            // before.
            mObserver.onPlayBegin(url);
            mObserver.onPlayLoadEnd();
        }
    }

    public void OnPause() {
        mLoadingStart = 0;
        mCurrentPlayState = PlayerState.PAUSE;

        LogReport.getInstance().EndWatchTime();
    }

    public void OnResume() {
        mLoadingStart = 0;
        mCurrentPlayState = PlayerState.PLAYING;
    }

    public void onPlayStop() {
        mLoadingStart = 0;
        mCurrentPlayState = PlayerState.END;

        if (mObserver != null)
            mObserver.onPlayStop();
    }

    public void ClearLoadingStart() {
        mLoadingStart = 0;
    }

    public void UploadLoadTime() {
        if (PlayerState.LOADING == mCurrentPlayState) {
            // For example, a start at 5,000 ms and a check at 6,500 ms give t = 1,500, which is
            // reported; 800 ms would not be. The time resets to 0 either way.
            if (mLoadingStart > 0) {
                long t = System.currentTimeMillis() - mLoadingStart;
                Log.d("", "laodtime:" + t);
                if (t > 1000) {
                    LogReport.getInstance().ReportLoadTime(t);

                }
            }
        }
        mLoadingStart = 0;
    }

    public void onPlayLoading() {
        // A second call while already loading restarts the timer, so only the latest spell is
        // measured.
        mLoadingStart = System.currentTimeMillis();

        if (mObserver != null)
            mObserver.onPlayLoading();

        mCurrentPlayState = PlayerState.LOADING;
    }

    public void onPlayLoadEnd() {

        // This must run before the state becomes PLAYING, because UploadLoadTime reports only
        // while the state is LOADING.
        UploadLoadTime();

        mCurrentPlayState = PlayerState.PLAYING;

        if (mObserver != null) {
            mObserver.onPlayLoadEnd();
        }

        GloabalConfig.getInstance().setRefresh(false);
        GloabalConfig.getInstance().setSwitchLine(false);
        LogReport.getInstance().StartWatchTime();
    }

    public void onPlayProgress(long current, long total) {
        if (mObserver != null)
            mObserver.onPlayProgress(current, total);
    }

    public void onSeek(int index) {
        if (mObserver != null)
            mObserver.onSeek(index);
    }

    public void onError(int errCode, String errMsg) {
        mLoadingStart = 0;
        mCurrentPlayState = PlayerState.END;

        if (mObserver != null) {
            // The observer hears both an error and a stop; the error is logged whether or not an
            // observer is set.
            mObserver.onError(errCode, errMsg);
            mObserver.onPlayStop();
        }

        LogReport.getInstance().ReportLogError(String.format("code:%d msg:%s", errCode, errMsg));
        LogReport.getInstance().EndWatchTime();
    }

    public void onSnapshot(final Bitmap bitmap) {
        if (mObserver != null)
            mObserver.onSnapshot(bitmap);
    }
}
