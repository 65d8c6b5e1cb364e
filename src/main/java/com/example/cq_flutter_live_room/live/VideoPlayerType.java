/*
 * Holds a single string constant used as a player type name.
 */
package com.example.cq_flutter_live_room.live;

public class VideoPlayerType {

    public static final String TX_PLAYER = "tencent";
}
