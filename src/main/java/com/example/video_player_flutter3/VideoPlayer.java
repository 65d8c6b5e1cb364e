/*
 * Plays on-demand video through a TXVodPlayer that renders into a Flutter texture, with one
 * VideoPlayer per texture and per method channel. The constructor wraps the texture's
 * SurfaceTexture in a Surface, hands it to the player and registers this object as the channel's
 * handler. Dart commands such as play, pause, seek, loop, rate, mute and header config arrive
 * through onMethodCall, each taking its value from the "arg" argument. Player events go the other
 * way: the listener turns them into named Dart method calls with map arguments. dispose releases
 * the player, the texture and the surface, and detaches the handler.
 */
package com.example.video_player_flutter3;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.Surface;

import com.tencent.rtmp.ITXVodPlayListener;
import com.tencent.rtmp.TXVodPlayConfig;
import com.tencent.rtmp.TXVodPlayer;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.util.HashMap;

public class VideoPlayer implements MethodChannel.MethodCallHandler {

    private static final String TAG = "VideoPlayer";

    /**
     * Set to null by dispose. After that the channel handler is removed, so no command reaches the
     * player again.
     */
    private TXVodPlayer vodPlayer;

    private TextureRegistry.SurfaceTextureEntry textureEntry;

    private final MethodChannel methodChannel;

    private SurfaceTexture surfaceTexture;


    private Surface surface;


    VideoPlayer(
            Context context,
            TextureRegistry.SurfaceTextureEntry textureEntry,
            MethodChannel methodChannel) {
        this.textureEntry = textureEntry;
        this.methodChannel = methodChannel;
        this.vodPlayer = new TXVodPlayer(context);


        // The player must have its surface and listener before the handler is registered, because
        // a play command could arrive as soon as the handler is set.
        setupVideoPlayer();
        methodChannel.setMethodCallHandler(this);
    }


    /**
     * 初始化播放器
     */
    private void setupVideoPlayer() {
        // 获取 SurfaceTexture
        surfaceTexture = textureEntry.surfaceTexture();
        // 创建 Surface
        surface = new Surface(surfaceTexture);

        // 设置 Surface 到播放器
        vodPlayer.setSurface(surface);

        // 配置视频分辨率（可选，根据实际需求调整）
        surfaceTexture.setDefaultBufferSize(1920, 1080); // 默认分辨率


        // 配置播放器参数
        vodPlayer.setRenderRotation(0); // 不旋转
        vodPlayer.setRenderMode(1); // 渲染模式
        vodPlayer.setBitrateIndex(0); // 默认码率


        // The listener sends its events back over the same per-player channel that Dart uses to
        // send commands here.
        vodPlayer.setVodListener(new ITXVodPlayListenerImpl(methodChannel));
    }


    public void setConfig(HashMap<String, String> config) {
        // The headers map is copied before it is passed on. Each call builds a new TXVodPlayConfig
        // that holds only these headers.
        final HashMap<String, String> setHeaders = new HashMap<>(config);
        final TXVodPlayConfig configClient = new TXVodPlayConfig();

        configClient.setHeaders(setHeaders);
        vodPlayer.setConfig(configClient);
    }


    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        final String method = call.method;
        switch (method) {
            case "play":
                // The path is passed to startVodPlay unchanged. The reply is sent right after the
                // call returns, so success does not mean playback has begun; onPlayBegin reports
                // that later.
                String path = call.argument("arg");
                // 开始点播播放
                vodPlayer.startVodPlay(path);
                result.success(null);
                break;
            // Besides releasing resources, dispose removes this handler, so later calls on this
            // channel are not delivered to this player.
            case "dispose":
                Long.parseLong(call.argument("arg").toString());
                // 实现停止播放逻辑
                dispose();
                result.success(null);
                break;
            case "resume":
                // 实现恢复播放逻辑
                vodPlayer.resume();
                result.success(null);
                break;
            case "pause":
                // 实现暂停播放逻辑
                vodPlayer.pause();
                result.success(null);
                break;
            case "seek":
                // The position arrives in milliseconds. Float division keeps the fraction: 2500
                // becomes 2.5f seconds.
                int index = call.argument("arg");
                // 实现设置播放位置逻辑

                vodPlayer.seek(index / 1000.0F);


                result.success(null);
                break;
            case "setStartTime":
                // Uses the same millisecond-to-second conversion as seek. For example, 1500
                // becomes 1.5f.
                int start = call.argument("arg");

                vodPlayer.setStartTime(start / 1000.0F);

                result.success(null);
                break;

            case "setLoop":
                boolean loop = call.argument("arg");
                // 设置是否循环播放
                vodPlayer.setLoop(loop);
                result.success(null);
                break;

            case "setRate":
                // The rate arrives as a Dart double and is narrowed to float for the player.
                double rate = call.argument("arg");

                vodPlayer.setRate((float) rate);

                result.success(null);
                break;

            case "setMute":
                boolean mute = call.argument("arg");
                vodPlayer.setMute(mute);

                result.success(null);
                break;
            case "setAutoPlay":
                boolean autoPlay = call.argument("arg");
                vodPlayer.setAutoPlay(autoPlay);

                result.success(null);
                break;
            case "setConfig":
                final HashMap<String, String> config = call.argument("arg");
                setConfig(config);

                result.success(null);
                break;
            default:
                break;
        }
    }

    public void dispose() {
        // Each resource is null-checked and nulled after release, so a second dispose only
        // re-detaches the handler. The texture entry is released before the SurfaceTexture it
        // supplied, and the Surface is released last.
        if (vodPlayer != null) {
            // 设置清理选项：true 表示清理渲染视图，false 表示不清理
            vodPlayer.stopPlay(false);
            vodPlayer = null;
        }
        if (textureEntry != null) {
            textureEntry.release();
            textureEntry = null;
        }

        // 清理资源
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }

        // 移除方法调用处理器
        methodChannel.setMethodCallHandler(null);
    }

    /**
     * Static, so it holds only the channel and not the VideoPlayer. Each handled event becomes one
     * named Dart call.
     */
    static class ITXVodPlayListenerImpl implements ITXVodPlayListener {

        private final MethodChannel methodChannel;

        ITXVodPlayListenerImpl(MethodChannel methodChannel) {
            this.methodChannel = methodChannel;
        }


        @Override
        public void onPlayEvent(TXVodPlayer player, int event, Bundle extra) {
            // 2005: 播放进度
            if (event == 2005 && player.isPlaying()) {
                // Progress is forwarded only while the player reports that it is playing. The
                // three millisecond values are sent as buffered, position and duration.
                int playable = extra.getInt("EVT_PLAYABLE_DURATION_MS");
                int position = extra.getInt("EVT_PLAY_PROGRESS_MS");
                int d = extra.getInt("EVT_PLAY_DURATION_MS");
                HashMap<String, Object> p = new HashMap<String, Object>();
                p.put("buffered", playable);
                p.put("position", position);
                p.put("duration", d);
                callDartMethod("onPlayProgress", p);
            } else if (event == 2004) { // 开始播放
                callDartMethod("onPlayBegin", null);
            } else if (event == 2006) { // 播放结束
                callDartMethod("onPlayEnd", null);
                // After the end event is sent, playback is stopped with false as the clear-view
                // option, as in dispose.
                player.stopPlay(false);
            } else if (event == 2007) { // 加载中
                callDartMethod("onLoading", null);
            } else if (event == 2014) { // 加载结束
                callDartMethod("onLoadingEnd", null);
            } else if (event == -2301) { // 网络断开
                callDartMethod("onNetDisconnect", null);
            } else if (event == 2013) { // 准备完成
                // The width and height are read from the player when the prepared event arrives,
                // so Dart learns the video size before frames are shown.
                HashMap<String, Object> p = new HashMap<String, Object>();
                p.put("width", player.getWidth());
                p.put("height", player.getHeight());
                callDartMethod("onPrepared", p);
            } else if (event == 2003) { // 首帧
                callDartMethod("onFirstFrame", null);
            }


        }

        @Override
        public void onNetStatus(TXVodPlayer player, Bundle status) {

            HashMap<String, Object> p = new HashMap<String, Object>();
            // Bundle.get returns null for a missing key, so netSpeed can be sent to Dart as null.
            Object netSpeed = status.get("NET_SPEED");
            p.put("netSpeed", netSpeed);
            callDartMethod("onNetStatus", p);


        }

        private void callDartMethod(String method, HashMap<String, Object> params) {
            // invokeMethod is not called directly from the listener callback. It is posted through
            // MainHandler's instance.
            MainHandler.getInstance().post(
                    new Runnable() {
                        @Override
                        public void run() {
                            HashMap<String, Object> updateParams = new HashMap<String, Object>();
                            // A null params is replaced by an empty map, so Dart always receives a
                            // map argument.
                            if (params != null) {
                                updateParams = params;
                            }
                            methodChannel.invokeMethod(method, updateParams);
                        }
                    });
        }
    }
}
