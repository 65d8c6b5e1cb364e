/*
 * Receives the bitmap captured from the renderer's next frame.
 */
package com.alberio.libwswebrtc;

import android.graphics.Bitmap;

/**
 * 截图回调
 */
public interface SnapshotCallback {
    void onSnapshot(Bitmap bitmap);
}
