/*
 * Each create call builds a new YouzanWebView for the view id with the shared messenger; the
 * creation args Dart sends, decoded by the standard codec, are not passed on.
 */
package com.example.cq_youzan_webview;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

/**
 * Makes one browser view for each platform view id.
 */
public class YouzanWebViewFactory extends PlatformViewFactory {
  private final BinaryMessenger binaryMessenger;

  public YouzanWebViewFactory(BinaryMessenger binaryMessenger) {
    super(StandardMessageCodec.INSTANCE);
    this.binaryMessenger = binaryMessenger;
  }

  @Override
  public PlatformView create(Context context, int viewId, Object args) {
    return new YouzanWebView(context, viewId, binaryMessenger);
  }
}
