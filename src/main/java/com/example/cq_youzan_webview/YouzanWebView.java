/*
 * Android platform view that shows one YouzanBrowser. On creation it sends the browser's
 * file-chooser events to the shared FileChooserHandler and creates a YouzanWebViewController keyed
 * by the view id for per-view channel calls. dispose tears down the controller before destroying
 * the browser.
 */
package com.example.cq_youzan_webview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;

import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.sdk.WebChromeClient;
import com.youzan.androidsdk.event.AbsChooserEvent;
import com.youzan.androidsdkx5.YouzanBrowser;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformView;

public class YouzanWebView implements PlatformView {
  
  private final YouzanBrowser youzanBrowser;
  private final YouzanWebViewController controller;

  public YouzanWebView(@NonNull Context context, int id, BinaryMessenger binaryMessenger) {
    youzanBrowser = new YouzanBrowser(context);
    
    // 在WebView创建时立即订阅文件选择事件
    youzanBrowser.subscribe(new AbsChooserEvent() {
            @Override
            public void call(Context context, Intent intent, int requestCode) throws ActivityNotFoundException {
                // 使用单例FileChooserHandler处理文件选择
                FileChooserHandler.getInstance().startFileChooser(youzanBrowser, intent, requestCode);
            }
        });

    youzanBrowser.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
        // Right after the custom view is shown, the callback is told it is hidden again, so the
        // page does not keep a custom view open.
        callback.onCustomViewHidden();
      }
    });

    // 创建控制器实例，管理方法通道
    controller = new YouzanWebViewController(id, binaryMessenger, youzanBrowser);
  }

  @Override
  public View getView() {
    return youzanBrowser;
  }

  @Override
  public void dispose() {
    // 清理控制器和方法通道
    if (controller != null) {
      // Unhooking the channel first stops Dart calls from reaching a browser that is being
      // destroyed.
      controller.dispose();
    }

    // 清理YouzanBrowser
    if (youzanBrowser != null) {
      try {
        youzanBrowser.destroy();
      } catch (Exception e) {
        // 捕获可能的清理异常
        e.printStackTrace();
      }
    }
  }

}
