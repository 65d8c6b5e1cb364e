/* Stand-in for the vendor build of WebRTC (not served): renderer and peer connection, called members only; it decodes nothing. */
package org.webrtc;

import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A receive-only peer connection. The offer asks for the media the constraints ask to receive;
 * once an answer that matches it is applied, ICE connects to the answer's candidate and the remote
 * video track gets blank frames at the answer's frame size and rate, as a device would decode them.
 */
public class PeerConnection {
    public enum IceGatheringState {
        GATHERING,
        COMPLETE,
    }

    /**
     * Only three states here; the library's enum also has NEW, COMPLETED, DISCONNECTED and CLOSED.
     */
    public enum IceConnectionState {
        CHECKING,
        CONNECTED,
        FAILED,
    }

    /**
     * Three callbacks only; the library's Observer also reports signaling changes and each ICE
     * candidate, among others.
     */
    public interface Observer {
        void onIceGatheringChange(IceGatheringState state);

        void onIceConnectionChange(IceConnectionState state);

        void onAddStream(MediaStream stream);
    }

    private final Observer observer;
    private final ScheduledExecutorService signaling = Executors.newSingleThreadScheduledExecutor();
    private final Random random = new Random();
    private SessionDescription localDescription;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signaling.execute(() -> {
            StringBuilder sdp = new StringBuilder("v=0\r\no=- " + Math.abs(random.nextLong())
                    + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
            String ufrag = Long.toHexString(random.nextLong());
            String[][] kinds = {{"OfferToReceiveAudio", "audio", "111"}, {"OfferToReceiveVideo", "video", "96"}};
            int mid = 0;
            for (String[] kind : kinds) {
                if (constraints.wants(kind[0])) {
                    sdp.append("m=").append(kind[1]).append(" 9 UDP/TLS/RTP/SAVPF ").append(kind[2]).append("\r\n")
                            .append("c=IN IP4 0.0.0.0\r\na=mid:").append(mid++).append("\r\na=ice-ufrag:")
                            .append(ufrag).append("\r\na=recvonly\r\n");
                }
            }
            if (mid == 0) {
                sdpObserver.onCreateFailure("nothing to receive");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
            }
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signaling.execute(() -> {
            localDescription = sdp;
            sdpObserver.onSetSuccess();
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            // Gathering adds one loopback host candidate on a random port at once, where the
            // library gathers real network candidates asynchronously and reports each through the
            // observer.
            localDescription = new SessionDescription(sdp.type, sdp.description
                    + "a=candidate:1 1 udp 2130706431 127.0.0.1 " + (50000 + random.nextInt(10000)) + " typ host\r\n");
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        });
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signaling.execute(() -> {
            String offer = localDescription == null ? "" : localDescription.description;
            if (sdp.type != SessionDescription.Type.ANSWER || !media(sdp.description).equals(media(offer))) {
                sdpObserver.onSetFailure("answer does not match the offer");
                return;
            }
            sdpObserver.onSetSuccess();
            observer.onIceConnectionChange(IceConnectionState.CHECKING);
            if (!sdp.description.contains("a=candidate:") || !sdp.description.contains("a=sendonly")) {
                observer.onIceConnectionChange(IceConnectionState.FAILED);
                return;
            }
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            MediaStream stream = new MediaStream();
            if (offer.contains("m=audio")) {
                stream.audioTracks.add(new AudioTrack());
            }
            if (offer.contains("m=video")) {
                VideoTrack video = new VideoTrack();
                stream.videoTracks.add(video);
                Matcher size = Pattern.compile("a=framesize:\\d+ (\\d+)-(\\d+)").matcher(sdp.description);
                Matcher rate = Pattern.compile("a=framerate:(\\d+)").matcher(sdp.description);
                VideoFrame frame = size.find() ? new VideoFrame(Integer.parseInt(size.group(1)),
                        Integer.parseInt(size.group(2))) : new VideoFrame(640, 360);
                int fps = rate.find() ? Integer.parseInt(rate.group(1)) : 25;
                if (fps > 0) {
                    signaling.scheduleAtFixedRate(() -> video.deliver(frame), 1000 / fps, 1000 / fps, TimeUnit.MILLISECONDS);
                }
            }
            observer.onAddStream(stream);
        });
    }

    private static String media(String sdp) {
        StringBuilder kinds = new StringBuilder();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                kinds.append(line.split(" ")[0]);
            }
        }
        return kinds.toString();
    }

    public void close() {
        // This only stops the signaling thread, which also ends the frame timer; the library's
        // close also tears down the connection's transports.
        signaling.shutdownNow();
    }
}
