/*
 * Backs one Flutter platform view with a native video player. The constructor opens a channel
 * unique to the view id and gets a player from the factory. It then wires one delegate as both the
 * channel's call handler and the player's event sink. Finally it returns the player's view for
 * Flutter to embed.
 */
package com.example.cq_flutter_live_room.live;

import android.content.Context;
import android.view.View;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

public class PlayerPlatformView implements PlatformView {

    private static final String TAG = "PlayerPlatformView";
    private final View videoPlayerView;
    private final VideoPlayerImpl videoPlayerImpl;
    private final MethodChannel livePlayerChannel;

    // 主要用于展示视频。
    PlayerPlatformView(Context context, int viewId, Map<String, Object> creationParams, BinaryMessenger messenger) {
        // The view id makes the channel per view, e.g. viewId 3 gives "plugin.wm.live_3", so
        // several players on screen never share commands or events.
        livePlayerChannel = new MethodChannel(messenger, "plugin.wm.live_" + viewId);
        videoPlayerImpl = new VideoPlayerFactory().getVideoPlayerInstance();
        PlayerPlatformViewDelegate playerPlatformViewDelegate =
                new PlayerPlatformViewDelegate(context, livePlayerChannel, videoPlayerImpl);
        livePlayerChannel.setMethodCallHandler(playerPlatformViewDelegate);
        // The delegate is passed in here so player events flow back through the same channel that
        // carries commands.
        videoPlayerView = videoPlayerImpl.createVideoPlayerView(context, playerPlatformViewDelegate, creationParams);
    }

    @Override
    public View getView() {
        return videoPlayerView;
    }

    @Override
    public void dispose() {
        // Destroys the player before the handler is removed.
        videoPlayerImpl.destroy();
        livePlayerChannel.setMethodCallHandler(null);
    }

    @Override
    public void onFlutterViewDetached() {
        // The player is destroyed here too, so it is already destroyed when dispose runs after
        // this.
        videoPlayerImpl.destroy();
    }

}
