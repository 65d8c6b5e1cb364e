/* Stand-in for the vendor build of WebRTC (not served): renderer and peer connection, called members only; it decodes nothing. */
package org.webrtc;

public class MediaStreamTrack {
    private volatile boolean enabled = true;

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public boolean enabled() {
        return enabled;
    }
}
