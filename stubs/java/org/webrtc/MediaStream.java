/* Stand-in for the vendor build of WebRTC (not served): renderer and peer connection, called members only; it decodes nothing. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new ArrayList<>();
    public final List<VideoTrack> videoTracks = new ArrayList<>();
}
