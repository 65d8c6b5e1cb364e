/*
 * Bridges Flutter to the YouzanSDK on Android. It registers one plugin-wide method channel and a
 * platform-view factory, then routes the calls "initYZSdk", "login", "logout" and
 * "getPlatformVersion" to the SDK. The context used by init and logout is the Activity, so those
 * calls fail with NO_CONTEXT until the plugin is attached to an Activity. A successful login
 * pushes the token into every open web view through YouzanWebViewController's static registry.
 * Activity attach and detach also hand the Activity to the FileChooserHandler singleton and
 * register it for activity results.
 */
package com.example.cq_youzan_webview;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.youzan.androidsdk.InitConfig;
import com.youzan.androidsdk.YouzanSDK;
import com.youzan.androidsdk.YouzanToken;
import com.youzan.androidsdk.YzLoginCallback;
import com.youzan.androidsdkx5.YouZanSDKX5Adapter;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class CqYouzanWebviewPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {
  private static final String TAG = "CqYouzanWebviewPlugin";
  /**
   * Flutter builds a view from the factory below only when the Dart side asks for this exact view
   * type string.
   */
  private static final String PLATFORM_VIEW_TYPE = "plugins.cq.platform_youzan_webview";

  /// The MethodChannel used for communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached
  private MethodChannel channel;
  /**
   * Holds the current Activity: set on attach and reattach, and set back to null on final detach.
   */
  private Context context;
  /**
   * Stays null until the first Activity attach, so the reattach path updates it only after an
   * attach has happened.
   */
  private FileChooserHandler fileChooserHandler;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    // The Dart side must use the same channel name, or its calls never reach onMethodCall.
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "plugin.cq.youzan_webview_native_channel");
    channel.setMethodCallHandler(this);

    // Each web view gets this messenger so its controller can open its own per-view channel.
    BinaryMessenger binaryMessenger = flutterPluginBinding.getBinaryMessenger();
    // FileChooserHandler会在Activity回调时设置
    flutterPluginBinding.getPlatformViewRegistry().registerViewFactory(
        PLATFORM_VIEW_TYPE, new YouzanWebViewFactory(binaryMessenger));
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    // Any method name not listed gets notImplemented, which the Dart side sees as a
    // MissingPluginException.
    switch (call.method) {
      case "getPlatformVersion":
        result.success("Android " + android.os.Build.VERSION.RELEASE);
        break;
      case "initYZSdk":
        handleInitYZSdk(call, result);
        break;
      case "login":
        handleLogin(call, result);
        break;
      case "logout":
        handleLogout(result);
        break;
      default:
        result.notImplemented();
        break;
    }
  }

  @SuppressWarnings("unchecked")
  private void handleInitYZSdk(@NonNull MethodCall call, @NonNull Result result) {
    try {
      // If the call has no arguments or they are not a map, the cast or the get below throws, and
      // the catch reports INIT_ERROR.
      Map<String, Object> arguments = (Map<String, Object>) call.arguments;
      String clientId = (String) arguments.get("clientId");
      String appKey = (String) arguments.get("appKey");

      if (clientId == null || appKey == null) {
        result.error("INVALID_PARAMS", "clientId and appKey cannot be null", null);
        return;
      }

      // init needs an Android context, so calling it before the plugin is attached to an Activity
      // fails here.
      if (context == null) {
        result.error("NO_CONTEXT", "Context is not available", null);
        return;
      }

      InitConfig initConfig = InitConfig.builder()
              .clientId(clientId)
              .appkey(appKey)
              .adapter(new YouZanSDKX5Adapter())
              .initCallBack((isSuccess, msg) -> {
                Log.e("CqYouzanWebviewPlugin", "onCreate: 初始化回调：" + isSuccess + " " + msg);
              })
              .advanceHideX5Loading(false)
              .build();

      YouzanSDK.init(this.context, initConfig);
      // Success is reported as soon as YouzanSDK.init returns, which can be before the init
      // callback above has run.
      result.success(null);
    } catch (Exception e) {
      Log.e(TAG, "initYZSdk error: " + e.getMessage());
      result.error("INIT_ERROR", "Failed to initialize YouzanSDK: " + e.getMessage(), null);
    }
  }

  @SuppressWarnings("unchecked")
  private void handleLogin(@NonNull MethodCall call, @NonNull Result result) {
    try {
      Map<String, Object> arguments = (Map<String, Object>) call.arguments;
      String userId = (String) arguments.get("userId");
      String avatar = (String) arguments.get("avatar");
      String extra = (String) arguments.get("extra");
      String nickName = (String) arguments.get("nickName");
      // A gender sent as anything other than an int throws ClassCastException, which is reported
      // as LOGIN_ERROR.
      Integer gender = (Integer) arguments.get("gender");

      if (userId == null) {
        result.error("INVALID_PARAMS", "userId cannot be null", null);
        return;
      }

      // 处理可选参数的默认值
      String avatarValue = avatar != null ? avatar : "";
      // Missing optional fields become empty strings, and gender defaults to 0; with no gender
      // sent, the SDK receives the string "0".
      String extraValue = extra != null ? extra : "";
      String nickNameValue = nickName != null ? nickName : "";
      Integer genderValue = gender != null ? gender : 0;

      // A Flutter Result may be answered only once, so the compare-and-set lets only the first
      // callback reply, even if the SDK fires several.
      AtomicBoolean resultCalled = new AtomicBoolean(false);

      // The reply is asynchronous: this method returns at once, and the Dart future completes only
      // when one of the callbacks runs.
      YouzanSDK.yzlogin(userId, avatarValue, extraValue, nickNameValue, genderValue.toString(), new YzLoginCallback() {
        @Override
        public void onSuccess(YouzanToken youzanToken) {
          Log.e(TAG, "login onSuccess: " + youzanToken.toString());

          // 同步token到所有WebView实例
          YouzanWebViewController.syncTokenToAllWebViews(youzanToken);

          if (resultCalled.compareAndSet(false, true)) {
            result.success(null);
          }
        }

        @Override
        public void onFail(String s) {
          Log.e(TAG, "login onFail: " + s);
          if (resultCalled.compareAndSet(false, true)) {
            result.error("LOGIN_FAILED", "Login failed: " + s, null);
          }
        }
      });
    } catch (Exception e) {
      Log.e(TAG, "login error: " + e.getMessage());
      result.error("LOGIN_ERROR", "Failed to login: " + e.getMessage(), null);
    }
  }

  private void handleLogout(@NonNull Result result) {
    try {
      if (context == null) {
        result.error("NO_CONTEXT", "Context is not available", null);
        return;
      }

      // Logout uses the same Activity context as init, so it has the same requirement that an
      // Activity be attached.
      YouzanSDK.userLogout(context);
      result.success(null);
    } catch (Exception e) {
      Log.e(TAG, "logout error: " + e.getMessage());
      result.error("LOGOUT_ERROR", "Failed to logout: " + e.getMessage(), null);
    }
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    context = binding.getActivity();
    
    // 初始化FileChooserHandler并设置到单例中
    fileChooserHandler = FileChooserHandler.getInstance();
    // Gives the singleton the Activity it launches choosers from; without it, startFileChooser
    // returns false.
    fileChooserHandler.setActivity(binding.getActivity());
    // Registering the handler makes chooser results for its request codes come back to
    // onActivityResult.
    binding.addActivityResultListener(fileChooserHandler);
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    context = binding.getActivity();
    
    // 重新附加时也需要更新FileChooserHandler
    if (fileChooserHandler != null) {
      fileChooserHandler.setActivity(binding.getActivity());
      binding.addActivityResultListener(fileChooserHandler);
    }
  }

  /**
   * The old context and handler Activity are left in place here;
   * onReattachedToActivityForConfigChanges replaces both.
   */
  @Override
  public void onDetachedFromActivityForConfigChanges() {
    // 这里不处理，因为onReattachedToActivityForConfigChanges会处理
  }

  @Override
  public void onDetachedFromActivity() {
    context = null;
    
    // 清理FileChooserHandler
    if (fileChooserHandler != null) {
      // dispose clears pending chooser requests and the Activity, so chooser requests fail until
      // the next attach.
      fileChooserHandler.dispose();
    }
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // Only the plugin-wide channel is unhooked; the per-view controller channels are released by
    // their views' dispose.
    channel.setMethodCallHandler(null);
  }
}
