/*
 * Every callback has an empty body, so a subclass overrides only the events it needs and the rest
 * do nothing.
 */
package com.zalsadex;

import android.graphics.Bitmap;

/**
 * 播放器回调，App 只需覆盖关心的事件
 */
public abstract class SuperPlayerObserver {
    public void onInit(boolean success, String msg) {
    }

    public void onPlayBegin(String url) {
    }

    public void onPlayPause() {
    }

    public void onPlayStop() {
    }

    public void onPlayLoading() {
    }

    public void onPlayLoadEnd() {
    }

    public void onPlayProgress(long current, long duration) {
    }

    public void onSeek(int position) {
    }

    public void onError(int code, String msg) {
    }

    public void onSnapshot(Bitmap bitmap) {
    }
}
