/*
 * Wires the plugin into the Flutter engine: on engine attach it opens the "live_main_channel"
 * method channel and registers a player view factory under "plugins.platform_live_view", and both
 * share the engine's binary messenger. The channel serves one command, "hide_keyboard". That
 * command relies on the InputMethodManager and Activity captured in onAttachedToActivity. Until
 * that callback runs, the command still replies but hides nothing.
 */
package com.example.cq_flutter_live_room;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;

import com.example.cq_flutter_live_room.live.PlayerPlatformViewFactory;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** CqFlutterLiveRoomPlugin */
public class CqFlutterLiveRoomPlugin implements FlutterPlugin , MethodChannel.MethodCallHandler,
        ActivityAware {
  final String TAG = CqFlutterLiveRoomPlugin.class.getSimpleName();
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private MethodChannel channel;
  /**
   * Set only in onAttachedToActivity; none of the detach callbacks clear it, so it keeps pointing
   * at the last attached activity's service.
   */
  private InputMethodManager imm;
  private Activity activity;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "live_main_channel");
    channel.setMethodCallHandler(this);
    flutterPluginBinding.getPlatformViewRegistry().registerViewFactory("plugins.platform_live_view",
            new PlayerPlatformViewFactory(flutterPluginBinding.getBinaryMessenger()));
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    if (call.method.equals("hide_keyboard")) {
      if(imm != null){
        // The decor view's window token identifies the activity window whose soft keyboard is
        // closed; flag 0 asks for no special hide behaviour.
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
      }
      // The reply is -1 whether or not a keyboard was hidden, including when imm is still null.
      result.success(-1);
    }
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // Removing the handler stops further channel messages from reaching this plugin after the
    // engine lets it go.
    channel.setMethodCallHandler(null);
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    final Context context = binding.getActivity();
    activity = binding.getActivity();
    imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    _initLicense(context);
  }


  private void _initLicense(Context context){
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {

  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {

  }

  @Override
  public void onDetachedFromActivity() {

  }
}
