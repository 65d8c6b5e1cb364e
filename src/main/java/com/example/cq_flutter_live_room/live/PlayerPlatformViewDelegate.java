/*
 * Bridges one player and its Dart side in both directions. Incoming channel calls are matched by
 * method name and forwarded to the player. Commands reply 0, and queries reply with the player's
 * string result. Player events arrive through the NotifyDartImpl callbacks, are packed into small
 * maps and sent back on the same channel from the main thread.
 */
package com.example.cq_flutter_live_room.live;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public class PlayerPlatformViewDelegate implements MethodChannel.MethodCallHandler, VideoPlayerImpl.NotifyDartImpl {

    private final Context context;
    private final MethodChannel channel;

    private final VideoPlayerImpl videoPlayerImpl;

    public PlayerPlatformViewDelegate(Context context, MethodChannel channel, VideoPlayerImpl videoPlayerImpl) {
        this.context = context;
        this.channel = channel;
        this.videoPlayerImpl = videoPlayerImpl;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Unknown method names get notImplemented; argument-taking cases read named arguments from
        // the call's map.
        switch (call.method) {
            case "player_play":
                videoPlayerImpl.play();
                result.success(0);
                break;
            case "player_pause":
                videoPlayerImpl.pause();
                result.success(0);
                break;
            case "player_rePlay":
                videoPlayerImpl.replay();
                result.success(0);
                break;
            case "player_resume":
                videoPlayerImpl.resume();
                result.success(0);
                break;
            case "player_stop":
                videoPlayerImpl.stop();
                result.success(0);
                break;
            case "player_destroy":
                videoPlayerImpl.destroy();
                result.success(0);
                break;
            case "player_seek": {
                // Dart ints arrive as Integer only while they fit in 32 bits; larger values arrive
                // as Long and this assignment throws. A missing "seek" also throws on unboxing.
                int seek = call.argument("seek");
                videoPlayerImpl.seekTo(seek);
                result.success(0);
            }
            break;
            case "player_reportMessageLog": {
                // A missing "message" reads as null, which the player ignores while still replying
                // 0.
                String message = call.argument("message");
                videoPlayerImpl.reportMessageLog(message);
                result.success(0);
                break;
            }
            case "player_switchClarity": {
                String clarity = call.argument("clarity");
                videoPlayerImpl.switchClarity(clarity);
                result.success(0);
                break;
            }
            case "player_setRate": {
                // The value must arrive as a Dart double. A Dart int such as 1 instead of 1.0
                // arrives as Integer, and the assignment throws.
                double rate = call.argument("rate");
                videoPlayerImpl.setRate(rate);
                result.success(0);
                break;
            }
            case "player_setMute": {
                // The value must arrive as a Dart bool; a missing "mute" throws on unboxing.
                boolean mute = call.argument("mute");
                videoPlayerImpl.setMute(mute);
                result.success(0);
                break;
            }
            case "player_getVersion":
                result.success(videoPlayerImpl.getVersion());
                break;
            case "player_get_live_line_list":
                // Queries pass the player's string back unchanged, which is "" when the player has
                // no SDK instance.
                result.success(videoPlayerImpl.getLiveLineList());
                break;
            case "player_get_live_current_line":
                result.success(videoPlayerImpl.getCurrentLine());
                break;
            case "player_get_vod_definition_list":
                result.success(videoPlayerImpl.getVodDefinitionList());
                break;
            case "player_get_vod_current_definition":
                result.success(videoPlayerImpl.getVodCurrentDefinition());
                break;
            case "player_get_play_time_dot": {
                result.success(videoPlayerImpl.getPlayTimeDot());
                break;
            }
            case "player_switch_live_line": {
                String line = call.argument("line");
                // Null or whitespace-only values, e.g. "  ", get error code "-1" and return before
                // the player is touched.
                if(line == null || line.trim().isEmpty()){
                    result.error("-1", "line is null or blank", null);
                    return;
                }
                videoPlayerImpl.switchLiveLine(line);
                result.success(0);
                break;
            }
            default:
                result.notImplemented();
        }
    }

    /**
     * Method names the Dart side listens for on this view's channel; each event method below picks
     * one and supplies its own argument keys.
     */
    private final String ON_INIT = "onInit";
    private final String ON_PLAY_BEGIN = "onPlayBegin";
    private final String ON_PLAY_PAUSE = "onPlayPause";
    private final String ON_PLAY_STOP = "onPlayStop";
    private final String ON_PLAY_LOADING = "onPlayLoading";
    private final String ON_PLAY_LOAD_END = "onPlayLoadEnd";
    private final String ON_PLAY_PROGRESS = "onPlayProgress";
    private final String ON_SEEK = "onSeek";
    private final String ON_ERROR = "onError";

    @Override
    public void onInit(boolean success, String msg) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("success", success);
        params.put("msg", msg);
        notifyToDart(ON_INIT, params);
    }

    @Override
    public void onPlayBegin(String url) {
        // The url is not forwarded; Dart receives an empty map.
        notifyToDart(ON_PLAY_BEGIN, new HashMap<String, Object>());
    }

    @Override
    public void onPlayPause() {
        notifyToDart(ON_PLAY_PAUSE, new HashMap<String, Object>());
    }

    @Override
    public void onPlayStop() {
        notifyToDart(ON_PLAY_STOP, new HashMap<String, Object>());
    }

    @Override
    public void onPlayLoading() {
        notifyToDart(ON_PLAY_LOADING, new HashMap<String, Object>());
    }

    @Override
    public void onPlayLoadEnd() {
        notifyToDart(ON_PLAY_LOAD_END, new HashMap<String, Object>());
    }

    @Override
    public void onPlayProcess(long current, long duration) {
        HashMap<String, Object> params = new HashMap<>();
        // Both values are longs and reach Dart as ints on the standard codec.
        params.put("current", current);
        params.put("duration", duration);
        notifyToDart(ON_PLAY_PROGRESS, params);
    }

    @Override
    public void onSeek(int position) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("position", position);
        notifyToDart(ON_SEEK, params);
    }

    @Override
    public void onError(int code, String msg) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("code", code);
        params.put("msg", msg);
        notifyToDart(ON_ERROR, params);
    }

    private void notifyToDart(String method, HashMap<String, Object> params) {
        // A null method or channel drops the event silently instead of failing inside the posted
        // task.
        if (method == null || channel == null) {
            return;
        }
        // Flutter requires invokeMethod on the platform thread, so events raised on any thread are
        // posted to the main looper, which also keeps events from one thread in order.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                channel.invokeMethod(method, params);
            }
        });
    }
}
