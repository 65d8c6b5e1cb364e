/*
 * A Flutter plugin that gates creation of Tencent VOD players behind a licence check. On attach it
 * opens the shared "wm.io/videoPlayer/tencent" channel and keeps the texture registry and
 * application context. setLicence starts an asynchronous licence load, and its listener records
 * whether the code was 0. initialize creates a texture and a per-player channel and returns the
 * texture id, but only after that check has passed.
 */
package com.example.video_player_flutter3;

import android.content.Context;
import android.util.Log;

import com.zalsadex.license.WmBaseListener;
import com.zalsadex.license.WmLicense;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

public class VideoPlayerFlutter3Plugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private static final String TAG = "WmAliPlayerPlugin";
    private FlutterPluginBinding binding;

    private MethodChannel channel;
    private TextureRegistry textureRegistry;
    private Context context;

    /**
     * Written only by the licence listener callback. It stays false until a load reports code 0.
     */
    private boolean isLicenceChecked = false;


    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        this.binding = flutterPluginBinding;
        textureRegistry = flutterPluginBinding.getTextureRegistry();
        context = flutterPluginBinding.getApplicationContext();
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "wm.io/videoPlayer/tencent");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        final String method = call.method;

        // The licence result arrives later through the listener, so an initialize sent right after
        // setLicence can still fail.
        if ("setLicence".equals(method)) {
            final String licenceUrl = call.argument("licenceUrl");
            final String licenceKey = call.argument("licenceKey");
            initLicense(licenceUrl, licenceKey);

        } else if (method.equals("initialize")) {
            // Returns the new texture id on success. Otherwise it replies with
            // LICENSE_INIT_FAILED.
            if (isLicenceChecked) {
                result.success(create());
            } else {
                result.error("LICENSE_INIT_FAILED", "License initialization failed", -1);
            }
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }


    private Long create() {
        TextureRegistry.SurfaceTextureEntry entry = textureRegistry.createSurfaceTexture();
        // The per-player channel name is the shared name with the texture id appended. For
        // example, id 3 gives "wm.io/videoPlayer/tencent3".
        final String channelName = "wm.io/videoPlayer/tencent" + entry.id();
        final MethodChannel shortChannel = new MethodChannel(binding.getBinaryMessenger(),
                channelName);

        new VideoPlayer(
                this.context, entry, shortChannel
        );

        // Dart uses this id both to show the texture and to build the same channel name.
        return entry.id();
    }


    /**
     * 初始化播放器 License
     *
     * @param licenceUrl License 地址
     * @param licenceKey License 密钥
     */
    private void initLicense(String licenceUrl, String licenceKey) {
        WmLicense.initLicense(this.context, licenceUrl, licenceKey, new WmBaseListener() {
            @Override
            public void onLicenceLoaded(int code, String message) {
                Log.e(TAG, "TXVideo onLicenceLoaded: code: " + code + ", reason: " + message);
                // Only code 0 enables initialize. A later load with another code turns it off
                // again.
                isLicenceChecked = code == 0;
            }
        });
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {

    }

    @Override
    public void onDetachedFromActivity() {

    }
}
