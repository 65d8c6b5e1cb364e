/*
 * Plays the Flutter engine's part for plugin code under Robolectric. The constructor starts the
 * stub server first, grants permissions and sets a FrameLayout as the content view. It then
 * attaches each plugin to one engine binding and, if the plugin is ActivityAware, to one activity
 * binding. run turns each script line into one of these actions: a channel call, a stream listen,
 * a platform view create or dispose, a content change, a lifecycle step, an activity result or a
 * clock advance. After each action it idles the main looper. Whatever plugins send toward Dart,
 * and every reply, goes through print into out.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.widget.FrameLayout;

import com.belnetor.health.native_screenshot.NativeScreenshotPlugin;
import com.example.cq_flutter_live_room.CqFlutterLiveRoomPlugin;
import com.example.cq_youzan_webview.CqYouzanWebviewPlugin;
import com.example.video_player_flutter3.VideoPlayerFlutter3Plugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.view.TextureRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.CenterServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Does the Flutter engine's part under Robolectric: one activity, the plugins attached to one
 * binding, and one script action a line. Everything that comes back is printed and kept in {@link #out}.
 */
public class Engine {
    /**
     * A copy-on-write list, so print can add lines from background threads while another thread
     * iterates over them.
     */
    public final List<String> out = new CopyOnWriteArrayList<>();
    public final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    public final Activity activity = controller.get();
    private final FrameLayout root = new FrameLayout(activity);
    /**
     * Filled by the registry lambda in the constructor, which returns true only when the type had
     * no factory yet, since put returns the previous value.
     */
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    public final Map<Integer, PlatformView> views = new HashMap<>();
    private final List<PluginRegistry.ActivityResultListener> resultListeners = new ArrayList<>();
    /**
     * Counts up from 0: the first texture created gets id 0, the next id 1.
     */
    private long nextTextureId = 0;

    /**
     * Messages plugins send toward Dart land here and print as "dart channel method arguments" or
     * "event channel event".
     */
    public final BinaryMessenger messenger = new BinaryMessenger(new BinaryMessenger.DartSide() {
        @Override
        public void invokeMethod(String channel, String method, Object arguments) {
            print("dart " + channel + " " + method + " " + arguments);
        }

        @Override
        public void event(String channel, Object event) {
            print("event " + channel + " " + event);
        }
    });

    /**
     * Each create call takes the next id and builds a SurfaceTexture with that id as its texture
     * name; release only prints, e.g. "texture 0 released".
     */
    public final TextureRegistry textures = () -> {
        long id = nextTextureId++;
        SurfaceTexture texture = new SurfaceTexture((int) id);
        return new TextureRegistry.SurfaceTextureEntry() {
            public SurfaceTexture surfaceTexture() {
                return texture;
            }

            public long id() {
                return id;
            }

            public void release() {
                print("texture " + id + " released");
            }
        };
    };

    public final CenterServer server;

    public Engine() {
        server = CenterServer.start();
        // The system grants a manifest's normal permissions at install; the host does that here.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.DETECT_SCREEN_CAPTURE,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE);
        activity.setContentView(root);
        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(
                activity.getApplicationContext(), messenger,
                (type, factory) -> factories.put(type, factory) == null, textures);
        ActivityPluginBinding activityBinding = new ActivityPluginBinding() {
            public Activity getActivity() {
                return activity;
            }

            public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
                resultListeners.add(listener);
            }
        };
        // As an app that lists these plugins: each attaches to the engine, then to the activity.
        for (FlutterPlugin plugin : new FlutterPlugin[]{new CqFlutterLiveRoomPlugin(),
                new NativeScreenshotPlugin(), new CqYouzanWebviewPlugin(), new VideoPlayerFlutter3Plugin()}) {
            plugin.onAttachedToEngine(binding);
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }
    }

    public void print(String line) {
        out.add(line);
        System.out.println(line);
    }

    /** Runs one script action, then lets the main looper run what it posted. */
    public void run(String line) throws Exception {
        // The limit of 4 keeps everything after the third word in w[3], so JSON with spaces stays
        // whole: call ch m {"a": 1} gives four words, the last being {"a": 1}. A blank line splits
        // to one empty word and is skipped like a # line.
        String[] w = line.trim().split("\\s+", 4);
        if (w[0].isEmpty() || w[0].startsWith("#")) {
            return;
        }
        print("> " + line.trim());
        switch (w[0]) {
            case "call": {
                // The fourth word may be any JSON value, e.g. 5 gives Integer 5 and [1,2] a list;
                // with no fourth word the handler gets null arguments.
                Object args = w.length > 3 ? json(new JSONTokener(w[3]).nextValue()) : null;
                call(w[1], w[2], args);
                break;
            }
            // The channel's handler must be a StreamHandler; it starts with null arguments and a
            // sink on the same channel, so its events print through the DartSide event callback.
            case "listen":
                ((EventChannel.StreamHandler) messenger.handler(w[1]))
                        .onListen(null, EventChannel.sink(messenger, w[1]));
                break;
            case "view": {
                int id = Integer.parseInt(w[2]);
                // Params must be a JSON object here; the script's id becomes both the view id and
                // its key in views.
                Object params = w.length > 3 ? json(new JSONObject(w[3])) : null;
                PlatformView view = factories.get(w[1]).create(activity, id, params);
                views.put(id, view);
                root.addView(view.getView());
                break;
            }
            case "dispose": {
                PlatformView view = views.remove(Integer.parseInt(w[1]));
                root.removeView(view.getView());
                view.dispose();
                break;
            }
            case "change":
                activity.getContentResolver().notifyChange(Uri.parse(w[1]), null);
                break;
            case "activity":
                if (w[1].equals("pause")) {
                    controller.pause();
                } else {
                    controller.resume();
                }
                break;
            case "result": {
                Intent data = w.length > 3 ? new Intent().setData(Uri.parse(w[3])) : null;
                for (PluginRegistry.ActivityResultListener listener : resultListeners) {
                    if (listener.onActivityResult(Integer.parseInt(w[1]), Integer.parseInt(w[2]), data)) {
                        print("result " + w[1] + " handled");
                    }
                }
                break;
            }
            case "wait":
                // Real time for the background threads, the same time on the main looper's clock.
                for (long left = Long.parseLong(w[1]); left > 0; left -= 20) {
                    Thread.sleep(20);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                }
                break;
            default:
                throw new IllegalArgumentException("unknown action: " + line);
        }
        // Runs what the action posted, so its callbacks print before the next line starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A call from Dart to the handler set on the channel; the reply is printed when it comes. */
    public void call(String channel, String method, Object args) {
        String head = "reply " + channel + " " + method + ": ";
        boolean[] replied = {false};
        MethodChannel.MethodCallHandler handler = (MethodChannel.MethodCallHandler) messenger.handler(channel);
        // A channel without a handler prints no handler instead of throwing.
        if (handler == null) {
            print(head + "no handler");
            return;
        }
        handler.onMethodCall(new MethodCall(method, args), new MethodChannel.Result() {
            public void success(Object result) {
                replied[0] = true;
                print(head + "success " + result);
            }

            public void error(String code, String message, Object details) {
                replied[0] = true;
                print(head + "error " + code + " " + message + " " + details);
            }

            public void notImplemented() {
                replied[0] = true;
                print(head + "notImplemented");
            }
        });
        // Idling first lets a reply posted to the main looper land; a reply that comes later from
        // another thread still prints, after the no reply yet line.
        shadowOf(Looper.getMainLooper()).idle();
        if (!replied[0]) {
            print(head + "no reply yet");
        }
    }

    /** JSON as the standard codec decodes it: maps, lists, Integer or Long, Double, String, Boolean. */
    static Object json(Object value) throws Exception {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json(((JSONObject) value).get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(json(((JSONArray) value).get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes Java null; numbers, strings and booleans pass through as parsed.
        return value == JSONObject.NULL ? null : value;
    }
}
