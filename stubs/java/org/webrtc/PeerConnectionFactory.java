/* Stand-in for the vendor build of WebRTC (not served): renderer and peer connection, called members only; it decodes nothing. */
package org.webrtc;

public class PeerConnectionFactory {
    public static class Builder {
        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public void dispose() {
    }
}
