/* Stand-in for the Flutter engine (no registry serves it): only what the plugins and their view factories call. */
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Routes a Dart-side call to the handler set on that channel name, and hands what the plugins send
 * toward Dart to the host's {@link DartSide}.
 */
public class BinaryMessenger {
    public interface DartSide {
        void invokeMethod(String channel, String method, Object arguments);

        void event(String channel, Object event);
    }

    private final Map<String, Object> handlers = new ConcurrentHashMap<>();
    final DartSide dart;

    public BinaryMessenger(DartSide dart) {
        this.dart = dart;
    }

    void setHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** The MethodCallHandler or StreamHandler set on the channel, or null. */
    public Object handler(String channel) {
        return handlers.get(channel);
    }
}
