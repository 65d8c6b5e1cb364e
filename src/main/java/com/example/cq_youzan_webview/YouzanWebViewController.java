/*
 * Gives each web view its own method channel, named with the view id, that handles loadUrl,
 * canGoBack and goBack on the browser it wraps. Every controller registers itself in a static map
 * keyed by view id and removes itself in dispose. The plugin's login path walks that map through
 * syncTokenToAllWebViews so every live view gets the new token.
 */
package com.example.cq_youzan_webview;

import androidx.annotation.NonNull;

import com.youzan.androidsdk.YouzanToken;
import com.youzan.androidsdkx5.YouzanBrowser;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * YouzanWebView控制器，包装MethodChannel实例并管理相关操作
 */
public class YouzanWebViewController implements MethodCallHandler {

  /**
   * Static, so it spans all views; registering a view id that is already present replaces the
   * older controller.
   */
  private static final ConcurrentHashMap<Integer, YouzanWebViewController> instances = new ConcurrentHashMap<>();
  private final MethodChannel methodChannel;
  private final YouzanBrowser youzanBrowser;
  private final int viewId;

  public YouzanWebViewController(int id, BinaryMessenger binaryMessenger, YouzanBrowser youzanBrowser) {
    this.viewId = id;
    this.youzanBrowser = youzanBrowser;

    // 初始化方法通道
    String channelName = "plugin.cq.youzan_webview_controller_channel_" + id;
    // For example, view id 3 listens on "plugin.cq.youzan_webview_controller_channel_3", and the
    // Dart side must use the same suffix.
    this.methodChannel = new MethodChannel(binaryMessenger, channelName);
    this.methodChannel.setMethodCallHandler(this);

    // 将实例添加到静态管理器中
    instances.put(id, this);
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    switch (call.method) {
      case "goBack":
        handleGoBack(result);
        break;
      case "canGoBack":
        handleCanGoBack(result);
        break;
      case "loadUrl":
        handleLoadUrl(call, result);
        break;
      default:
        result.notImplemented();
        break;
    }
  }

  private void handleLoadUrl(@NonNull MethodCall call, @NonNull Result result) {
    try {
      // Arguments that are not a map, or a url that is not a string, throw and are reported as
      // LOAD_URL_ERROR.
      String url = (String) ((Map<?, ?>) call.arguments).get("url");
      if (url != null && !url.isEmpty()) {
        youzanBrowser.loadUrl(url);
        result.success(null);
      } else {
        result.error("INVALID_URL", "URL cannot be null or empty", null);
      }
    } catch (Exception e) {
      result.error("LOAD_URL_ERROR", "Failed to load URL: " + e.getMessage(), null);
    }
  }

  private void handleCanGoBack(@NonNull Result result) {
    try {
      boolean canGoBack = youzanBrowser.canGoBack();
      result.success(canGoBack);
    } catch (Exception e) {
      result.error("CAN_GO_BACK_ERROR", "Failed to check canGoBack: " + e.getMessage(), null);
    }
  }

  private void handleGoBack(@NonNull Result result) {
    try {
      // With no history, the call returns CANNOT_GO_BACK instead of quietly doing nothing.
      if (youzanBrowser.canGoBack()) {
        youzanBrowser.goBack();
        result.success(null);
      } else {
        // 无法回退时返回错误
        result.error("CANNOT_GO_BACK", "Cannot go back", null);
      }
    } catch (Exception e) {
      result.error("GO_BACK_ERROR", "Failed to go back: " + e.getMessage(), null);
    }
  }


  /**
   * 清理资源
   */
  public void dispose() {
    // 从实例管理器中移除
    instances.remove(viewId);

    // 清理方法通道的监听器
    if (methodChannel != null) {
      methodChannel.setMethodCallHandler(null);
    }
  }

  /**
   * 将token同步到所有WebView实例
   */
  public static void syncTokenToAllWebViews(YouzanToken token) {
    // ConcurrentHashMap iteration does not throw if views are added or removed while this loop
    // runs.
    for (YouzanWebViewController controller : instances.values()) {
      if (controller.youzanBrowser != null) {
        // post queues the sync on the view's message queue, so it runs on the UI thread rather
        // than on the login callback's thread.
        controller.youzanBrowser.post(() -> controller.youzanBrowser.sync(token));
      }
    }
  }


}
