/*
 * Detects screenshots taken while the host activity is in the foreground and forwards each
 * detection to Flutter as an event on an event channel. Two sources feed one path: a MediaStore
 * image ContentObserver on any SDK, and on API 34 and above an Activity ScreenCaptureCallback when
 * DETECT_SCREEN_CAPTURE is granted; both end in emitScreenshotDetected, which throttles and posts
 * a fixed payload. Native listening starts only once three conditions hold together: Flutter has
 * called initializeListening on the method channel, onListen has supplied an event sink, and the
 * activity is marked resumed. The engine and activity attach hooks and the application lifecycle
 * callbacks flip the shared foreground flag and add or remove both sources as these conditions
 * change.
 */
package com.belnetor.health.native_screenshot;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

public class NativeScreenshotPlugin
        implements FlutterPlugin, EventChannel.StreamHandler, MethodChannel.MethodCallHandler, ActivityAware {

    private static final String TAG = "NativeScreenshot";
    /**
     * Minimum gap between two events sent to Flutter, applied across both sources; e.g. accepted
     * reports at 10,000 ms and 11,200 ms give a delta of 1,200, which is under 1,500, so the
     * second is dropped.
     */
    private static final long CALLBACK_THROTTLE_MS = 1500;
    /**
     * Passed to the filter as the span in which an images collection notification after a specific
     * image notification counts as the same change.
     */
    private static final long CONTENT_OBSERVER_DUPLICATE_WINDOW_MS = 5000;
    /**
     * Span after a ScreenCaptureCallback report during which ContentObserver changes are dropped.
     */
    private static final long SCREEN_CAPTURE_PRIORITY_WINDOW_MS = 1500;
    /**
     * One shared payload list, built once and sent unchanged with every accepted detection.
     */
    private static final List<Integer> ANDROID_SCREENSHOT_SENTINEL = createAndroidScreenshotSentinel();

    private EventChannel channel;
    private MethodChannel methodChannel;
    /**
     * Set by onListen and cleared by stopListening; being non-null is one of the conditions for
     * starting native listening.
     */
    private EventChannel.EventSink eventSink;

    private Activity activity;
    private Application application;
    /**
     * Kept so the same instance can be unregistered; non-null also tells
     * registerActivityLifecycleCallbacks that a set is already registered.
     */
    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks;

    private ContentResolver contentResolver;
    /**
     * Non-null only while registered; the register method checks it to avoid a second observer,
     * and unregisterContentObserver clears it.
     */
    private ContentObserver screenshotObserver;
    /**
     * Non-null only while registered on API 34 and above; checked to avoid registering a second
     * callback.
     */
    private Activity.ScreenCaptureCallback screenCaptureCallback;
    private final ScreenshotContentChangeFilter contentChangeFilter =
            new ScreenshotContentChangeFilter(CONTENT_OBSERVER_DUPLICATE_WINDOW_MS);
    private final ScreenshotForegroundState foregroundState = new ScreenshotForegroundState();

    /**
     * Time of the last accepted emit; starting at 0 makes the first delta equal the current epoch
     * time, far above the throttle.
     */
    private long lastReportedAt = 0L;
    /**
     * Written when ScreenCaptureCallback fires and read by the ContentObserver to defer to that
     * source; starting at 0 means nothing is suppressed before the first callback.
     */
    private long lastScreenCaptureCallbackAt = 0L;
    /**
     * Set by the initializeListening method call and cleared on engine detach; until it is set,
     * onListen and resume only record state and register nothing.
     */
    private boolean nativeListeningInitialized = false;

    /* =========================================================
       FlutterPlugin
       ========================================================= */
    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        Log.d(TAG, "onAttachedToEngine");
        // Taken from the application context, so unlike activity it is not cleared on activity
        // detach and stays usable until the engine detaches.
        contentResolver = binding.getApplicationContext().getContentResolver();

        // Events go to Flutter over this channel; the method channel below only carries the
        // initializeListening command.
        channel = new EventChannel(binding.getBinaryMessenger(), "native_screenshot/events");
        channel.setStreamHandler(this);
        methodChannel = new MethodChannel(binding.getBinaryMessenger(), "native_screenshot/methods");
        methodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        Log.d(TAG, "onDetachedFromEngine");
        stopListening();
        foregroundState.markPaused();
        unregisterActivityLifecycleCallbacks();
        if (channel != null) {
            channel.setStreamHandler(null);
            channel = null;
        }
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
            methodChannel = null;
        }
        contentResolver = null;
        // With the flag cleared, a new engine attachment must call initializeListening again
        // before any source is registered.
        nativeListeningInitialized = false;
    }

    /* =========================================================
       ActivityAware
       ========================================================= */
    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        Log.d(TAG, "onAttachedToActivity");
        activity = binding.getActivity();
        application = activity.getApplication();
        registerActivityLifecycleCallbacks();
        // Attachment is treated as a resume so listening can begin right away instead of waiting
        // for the next onActivityResumed.
        foregroundState.markResumed();

        // Restarts sources removed by an earlier activity detach, but only when Flutter had
        // already initialized and is listening.
        if (nativeListeningInitialized && eventSink != null) {
            startForegroundListening();
        }
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        Log.d(TAG, "onDetachedFromActivityForConfigChanges");
        foregroundState.markPaused();
        // Has to run before activity is nulled: unregisterScreenCaptureCallback needs the activity
        // to remove the callback and otherwise only clears its field.
        stopForegroundListening();
        // Also before application is nulled, since unregistering the lifecycle callbacks needs it.
        unregisterActivityLifecycleCallbacks();
        activity = null;
        application = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        Log.d(TAG, "onReattachedToActivityForConfigChanges");
        activity = binding.getActivity();
        application = activity.getApplication();
        registerActivityLifecycleCallbacks();
        // Same resume handling as onAttachedToActivity, because a configuration change brings a
        // new activity instance.
        foregroundState.markResumed();

        if (nativeListeningInitialized && eventSink != null) {
            startForegroundListening();
        }
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Only initializeListening is handled; it replies null after any registration it triggers,
        // and every other method name is reported as not implemented.
        if ("initializeListening".equals(call.method)) {
            initializeListening();
            result.success(null);
            return;
        }
        result.notImplemented();
    }

    @Override
    public void onDetachedFromActivity() {
        Log.d(TAG, "onDetachedFromActivity");
        foregroundState.markPaused();
        // The event sink is left in place, so a later attach restarts the sources if
        // initialization was done.
        stopForegroundListening();
        unregisterActivityLifecycleCallbacks();
        activity = null;
        application = null;
    }

    /* =========================================================
       EventChannel StreamHandler
       ========================================================= */
    @Override
    public void onListen(
            Object arguments,
            EventChannel.EventSink events
    ) {
        logD("onListen: start listening screenshot events, pluginHash="
                + System.identityHashCode(this)
                + ", eventSinkHash="
                + System.identityHashCode(events)
                + ", existingObserverHash="
                + (screenshotObserver == null ? "null" : System.identityHashCode(screenshotObserver))
                + ", isForeground="
                + foregroundState.isForeground()
                + ", lastReportedAt="
                + lastReportedAt);
        // Stored before the checks so that a later initializeListening or resume can start
        // listening with this sink.
        this.eventSink = events;

        if (!nativeListeningInitialized) {
            logD("onListen: defer native listening until initialized, pluginHash="
                    + System.identityHashCode(this));
            return;
        }

        // If not in the foreground, the resume callback starts listening later, since the sink is
        // now set and initialization is done.
        if (foregroundState.isForeground()) {
            startForegroundListening();
        } else {
            logD("onListen: defer native listening until activity resumes, pluginHash="
                    + System.identityHashCode(this));
        }
    }

    @Override
    public void onCancel(Object arguments) {
        logD("onCancel: stop listening screenshot events, pluginHash="
                + System.identityHashCode(this)
                + ", observerHash="
                + (screenshotObserver == null ? "null" : System.identityHashCode(screenshotObserver))
                + ", lastReportedAt="
                + lastReportedAt);
        // Removes both sources and drops the sink; the initialization flag stays set, so a new
        // onListen restarts listening at once when in the foreground.
        stopListening();
    }

    /* =========================================================
       Lifecycle
       ========================================================= */
    private void registerActivityLifecycleCallbacks() {
        // Registering with no application is impossible, and a second set would run resume and
        // pause handling twice.
        if (application == null || activityLifecycleCallbacks != null) {
            logD("registerActivityLifecycleCallbacks skipped, hasApplication="
                    + (application != null)
                    + ", hasCallbacks="
                    + (activityLifecycleCallbacks != null));
            return;
        }

        activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                // Application callbacks arrive for every activity of the app; only the activity
                // this plugin is attached to changes the foreground state.
                if (activity != NativeScreenshotPlugin.this.activity) {
                    return;
                }

                foregroundState.markResumed();
                logD("Activity resumed: start foreground screenshot listening, activityHash="
                        + System.identityHashCode(activity));
                // The flag is updated even before initialization, so a later initializeListening
                // can start listening right away.
                if (nativeListeningInitialized) {
                    startForegroundListening();
                }
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                if (activity != NativeScreenshotPlugin.this.activity) {
                    return;
                }

                foregroundState.markPaused();
                logD("Activity paused: stop foreground screenshot listening, activityHash="
                        + System.identityHashCode(activity));
                // Both sources are removed on pause, so screenshots taken while paused produce no
                // event.
                stopForegroundListening();
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
            }
        };
        application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
        logD("ActivityLifecycleCallbacks registered, pluginHash="
                + System.identityHashCode(this));
    }

    private void unregisterActivityLifecycleCallbacks() {
        // Clearing the field lets a later registerActivityLifecycleCallbacks create a fresh set.
        if (application != null && activityLifecycleCallbacks != null) {
            application.unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
            activityLifecycleCallbacks = null;
            logD("ActivityLifecycleCallbacks unregistered, pluginHash="
                    + System.identityHashCode(this));
        }
    }

    private void startForegroundListening() {
        // The one gate for all three conditions; callers may check some of them first, but this
        // check keeps partial state from registering sources.
        if (!nativeListeningInitialized || eventSink == null || !foregroundState.isForeground()) {
            logD("startForegroundListening skipped, initialized="
                    + nativeListeningInitialized
                    + ", hasEventSink="
                    + (eventSink != null)
                    + ", isForeground="
                    + foregroundState.isForeground());
            return;
        }

        // Each register method returns early when its source already exists, so repeated resumes
        // do not stack observers or callbacks.
        registerContentObserver();
        registerScreenCaptureCallbackIfNeeded();
    }

    private void initializeListening() {
        // Set before the check, so if the sink or the foreground state is still missing, onListen
        // or the resume callback will start listening later.
        nativeListeningInitialized = true;
        logD("initializeListening, pluginHash="
                + System.identityHashCode(this)
                + ", hasEventSink="
                + (eventSink != null)
                + ", isForeground="
                + foregroundState.isForeground());
        if (eventSink != null && foregroundState.isForeground()) {
            startForegroundListening();
        }
    }

    /**
     * Shared by pause, activity detach and stopListening; the sink and the initialization flag are
     * left untouched.
     */
    private void stopForegroundListening() {
        unregisterContentObserver();
        unregisterScreenCaptureCallback();
    }

    /* =========================================================
       ContentObserver 监听 MediaStore 图片变化
       ========================================================= */
    private void registerContentObserver() {
        if (!foregroundState.isForeground()) {
            logD("registerContentObserver skipped: activity is background, pluginHash="
                    + System.identityHashCode(this));
            return;
        }
        // Avoids a second observer; contentResolver is null after engine detach.
        if (screenshotObserver != null || contentResolver == null) {
            logD("registerContentObserver skipped, pluginHash="
                    + System.identityHashCode(this)
                    + ", hasObserver="
                    + (screenshotObserver != null)
                    + ", hasContentResolver="
                    + (contentResolver != null));
            return;
        }
        logD("registerContentObserver, pluginHash="
                + System.identityHashCode(this));

        // The main-looper handler delivers onChange on the main thread, where the lifecycle
        // callbacks and the main-executor screen capture callback also run, so the shared
        // timestamps and filter are touched from that one thread.
        screenshotObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                long now = System.currentTimeMillis();
                // Example: a callback at 20,000 ms and a change at 20,900 ms give a delta of 900,
                // under the 1,500 ms priority window, so the change is dropped.
                long screenCaptureDelta = now - lastScreenCaptureCallbackAt;
                logD("ContentObserver.onChange enter, observerHash="
                        + System.identityHashCode(this)
                        + ", pluginHash="
                        + System.identityHashCode(NativeScreenshotPlugin.this)
                        + ", selfChange="
                        + selfChange
                        + ", uri="
                        + uri
                        + ", now="
                        + now
                        + ", lastReportedAt="
                        + lastReportedAt
                        + ", lastScreenCaptureCallbackAt="
                        + lastScreenCaptureCallbackAt
                        + ", screenCaptureCallbackDelta="
                        + screenCaptureDelta
                        + ", hasEventSink="
                        + (eventSink != null)
                        + ", isForeground="
                        + foregroundState.isForeground());
                // The observer is removed on pause, but this check drops any change still
                // delivered while the flag is cleared.
                if (!foregroundState.isForeground()) {
                    logD("ContentObserver ignored because activity is background, uri="
                            + uri);
                    return;
                }
                // ScreenCaptureCallback 已经上报时，ContentObserver 只用于补充，避免同一次截图弹两次。
                if (screenCaptureDelta < SCREEN_CAPTURE_PRIORITY_WINDOW_MS) {
                    logD("ContentObserver ignored because ScreenCaptureCallback already fired, screenCaptureCallbackDelta="
                            + screenCaptureDelta
                            + ", priorityWindowMs="
                            + SCREEN_CAPTURE_PRIORITY_WINDOW_MS);
                    return;
                }
                // 具体图片通知之后紧跟的 /images/media 集合通知由 contentChangeFilter 过滤。
                logD("ContentObserver.onChange selfChange=" + selfChange + ", uri=" + uri);
                // A null uri goes to the filter as null, which the filter allows.
                String uriString = uri == null ? null : uri.toString();
                boolean shouldEmit = contentChangeFilter.shouldEmit(uriString, now);
                logD("ContentObserver filter decision, uri="
                        + uriString
                        + ", shouldEmit="
                        + shouldEmit
                        + ", reason="
                        + contentChangeFilter.getLastDecisionReason());
                if (!shouldEmit) {
                    logD("ContentObserver ignored as duplicate MediaStore collection notification, uri="
                            + uriString);
                    return;
                }

                // Still subject to the shared throttle, so a change that passes the filter can be
                // dropped there.
                emitScreenshotDetected("ContentObserver uri=" + uriString);
            }

            // Overload without a uri: the filter gets null and so allows it, leaving only the
            // foreground check and the throttle.
            @Override
            public void onChange(boolean selfChange) {
                long now = System.currentTimeMillis();
                logD("ContentObserver.onChange legacy enter, observerHash="
                        + System.identityHashCode(this)
                        + ", pluginHash="
                        + System.identityHashCode(NativeScreenshotPlugin.this)
                        + ", selfChange="
                        + selfChange
                        + ", now="
                        + now
                        + ", lastReportedAt="
                        + lastReportedAt
                        + ", hasEventSink="
                        + (eventSink != null)
                        + ", isForeground="
                        + foregroundState.isForeground());
                if (!foregroundState.isForeground()) {
                    logD("ContentObserver legacy ignored because activity is background");
                    return;
                }
                boolean shouldEmit = contentChangeFilter.shouldEmit(null, now);
                logD("ContentObserver legacy filter decision, shouldEmit="
                        + shouldEmit
                        + ", reason="
                        + contentChangeFilter.getLastDecisionReason());
                if (!shouldEmit) {
                    return;
                }
                emitScreenshotDetected("ContentObserver legacy");
            }
        };

        // Descendant notifications are on, so changes to individual image rows are delivered as
        // well as the collection uri, which is what lets the filter tell the two apart.
        contentResolver.registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                true,
                screenshotObserver
        );
        logD("ContentObserver registered on "
                + MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                + ", observerHash="
                + System.identityHashCode(screenshotObserver)
                + ", pluginHash="
                + System.identityHashCode(this));
    }

    private void registerScreenCaptureCallbackIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // API 34 以下没有 ScreenCaptureCallback，仅依赖 ContentObserver
            logD("registerScreenCaptureCallbackIfNeeded skipped: sdk="
                    + Build.VERSION.SDK_INT);
            return;
        }

        if (!foregroundState.isForeground()) {
            logD("registerScreenCaptureCallbackIfNeeded skipped: activity is background");
            return;
        }

        // A non-null callback means one is already registered; the activity is needed to register,
        // and the sink to have a receiver.
        if (screenCaptureCallback != null
                || eventSink == null
                || activity == null) {
            logD("registerScreenCaptureCallbackIfNeeded skipped");
            return;
        }

        // Without the permission no callback is registered and the ContentObserver stays the only
        // source.
        if (activity.checkSelfPermission(android.Manifest.permission.DETECT_SCREEN_CAPTURE)
                != PackageManager.PERMISSION_GRANTED) {
            logD("missing DETECT_SCREEN_CAPTURE permission");
            return;
        }

        logD("registerScreenCaptureCallbackIfNeeded: registering");
        screenCaptureCallback = new Activity.ScreenCaptureCallback() {
            @Override
            public void onScreenCaptured() {
                logD("ScreenCaptureCallback.onScreenCaptured");
                if (!foregroundState.isForeground()) {
                    logD("ScreenCaptureCallback ignored because activity is background");
                    return;
                }
                // Recorded before emitting, even if the throttle then drops the event, so the
                // ContentObserver still defers to this report.
                lastScreenCaptureCallbackAt = System.currentTimeMillis();
                emitScreenshotDetected("ScreenCaptureCallback");
            }
        };

        // A failed registration clears the field so a later start can try again.
        try {
            activity.registerScreenCaptureCallback(
                    activity.getMainExecutor(),
                    screenCaptureCallback
            );
            logD("ScreenCaptureCallback registered");
        } catch (Throwable t) {
            Log.w(TAG, "ScreenCaptureCallback registration failed", t);
            screenCaptureCallback = null;
        }
    }

    private void unregisterScreenCaptureCallback() {
        // Below API 34 the field stays null, since registration returns before creating a
        // callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return;
        }
        if (activity != null && screenCaptureCallback != null) {
            logD("unregisterScreenCaptureCallback");
            activity.unregisterScreenCaptureCallback(screenCaptureCallback);
        }
        // Cleared even when activity is null, so the next registration is not skipped by the
        // non-null check.
        screenCaptureCallback = null;
    }

    private void unregisterContentObserver() {
        if (contentResolver != null && screenshotObserver != null) {
            contentResolver.unregisterContentObserver(screenshotObserver);
            logD("ContentObserver unregistered");
        }
        // Resetting the filter with the observer keeps a specific-image time from an earlier
        // session from blocking the first collection notification of the next.
        screenshotObserver = null;
        contentChangeFilter.reset();
    }

    /* =========================================================
       事件发射
       ========================================================= */
    private void emitScreenshotDetected(String source) {
        long now = System.currentTimeMillis();
        long delta = now - lastReportedAt;
        logD("emitScreenshotDetected source="
                + source
                + ", pluginHash="
                + System.identityHashCode(this)
                + ", now="
                + now
                + ", lastReportedAtBefore="
                + lastReportedAt
                + ", delta="
                + delta
                + ", throttleMs="
                + CALLBACK_THROTTLE_MS
                + ", hasEventSink="
                + (eventSink != null));
        // Applies across sources: ContentObserver accepted at 30,000 ms, then
        // ScreenCaptureCallback at 30,800 ms gives a delta of 800, so it is dropped here.
        if (delta < CALLBACK_THROTTLE_MS) {
            logD("emitScreenshotDetected ignored by throttle, source="
                    + source
                    + ", delta="
                    + delta
                    + ", throttleMs="
                    + CALLBACK_THROTTLE_MS);
            return;
        }
        // Advances even when the sink is null below, so an emit with no listener still starts a
        // throttle interval.
        lastReportedAt = now;
        logD("emitScreenshotDetected accepted, source="
                + source
                + ", lastReportedAtAfter="
                + lastReportedAt);

        if (eventSink != null) {
            logD("emitScreenshotDetected -> Flutter, source="
                    + source
                    + ", eventSinkHash="
                    + System.identityHashCode(eventSink)
                    + ", payload="
                    + ANDROID_SCREENSHOT_SENTINEL);
            eventSink.success(ANDROID_SCREENSHOT_SENTINEL);
        } else {
            logD("emitScreenshotDetected skipped: eventSink is null");
        }
    }

    private void stopListening() {
        logD("stopListening, pluginHash="
                + System.identityHashCode(this)
                + ", observerHash="
                + (screenshotObserver == null ? "null" : System.identityHashCode(screenshotObserver))
                + ", lastReportedAt="
                + lastReportedAt);
        stopForegroundListening();
        // Cleared after the sources are stopped; startForegroundListening then refuses to register
        // until onListen supplies a new sink.
        eventSink = null;
    }

    /**
     * Returns a mutable one-element list; it is created once for the static field, and that same
     * instance goes out with every event.
     */
    @NonNull
    private static List<Integer> createAndroidScreenshotSentinel() {
        List<Integer> sentinel = new ArrayList<>();
        sentinel.add(0);
        return sentinel;
    }

    private static void logD(String message) {
        // Prefixes each debug line with the wall-clock time so the order of events across sources
        // can be read from the log.
        Log.d(TAG, "ts=" + System.currentTimeMillis() + ", " + message);
    }
}
