/* Stand-in for the vendor build of WebRTC (not served): renderer and peer connection, called members only; it decodes nothing. */
package org.webrtc;

import android.graphics.Bitmap;

public class EglRenderer {
    public enum ScaleType {
        SCALE_FIT,
        SCALE_FILL,
    }

    public interface FrameListener {
        void onFrame(Bitmap frame);
    }
}
