/* Stand-in for the vendor build of WebRTC (not served): renderer and peer connection, called members only; it decodes nothing. */
package org.webrtc;

/** A decoded frame's size; the stand-in's frames are blank. */
public class VideoFrame {
    final int width;
    final int height;

    VideoFrame(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
