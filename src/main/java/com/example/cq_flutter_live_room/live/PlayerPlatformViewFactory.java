package com.example.cq_flutter_live_room.live;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

/**
 * Makes one player view for each platform view id, with the conf map Dart created it with.
 */
public class PlayerPlatformViewFactory extends PlatformViewFactory {
    private final BinaryMessenger messenger;

    public PlayerPlatformViewFactory(BinaryMessenger messenger) {
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
    }

    @Override
    @SuppressWarnings("unchecked")
    public PlatformView create(Context context, int viewId, Object args) {
        return new PlayerPlatformView(context, viewId, (Map<String, Object>) args, messenger);
    }
}
