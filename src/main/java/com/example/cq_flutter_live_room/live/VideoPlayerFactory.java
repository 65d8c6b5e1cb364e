/*
 * Makes a new TXVideoPlayer on every call, so views never share players.
 */
package com.example.cq_flutter_live_room.live;

public class VideoPlayerFactory {

    public VideoPlayerImpl getVideoPlayerInstance() {
        return new TXVideoPlayer();
    }

}
