/* Stand-in for the Youzan SDK (no registry serves it): a sign-in service and a shop browser; called members only. */
package com.youzan.androidsdkx5;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.youzan.androidsdk.YouzanToken;
import com.youzan.androidsdk.event.AbsChooserEvent;

/**
 * The shop browser on the X5 WebView: a page's file request goes to the subscribed chooser event
 * with this browser's request code, and {@link #receiveFile} hands the chosen file to the page.
 */
public class YouzanBrowser extends WebView {
    public static final int FILE_CHOOSER_REQUEST_CODE = 0x1001;
    private AbsChooserEvent chooserEvent;
    private ValueCallback<Uri[]> pendingFiles;
    private YouzanToken token;

    public YouzanBrowser(Context context) {
        super(context);
        setWebChromeClient(new WebChromeClient());
    }

    public void subscribe(AbsChooserEvent event) {
        chooserEvent = event;
    }

    /** The app's client sees custom views; file requests stay with the browser. */
    @Override
    public void setWebChromeClient(WebChromeClient client) {
        super.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(android.view.View view, IX5WebChromeClient.CustomViewCallback callback) {
                client.onShowCustomView(view, callback);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> files, FileChooserParams params) {
                if (chooserEvent == null) {
                    return false;
                }
                pendingFiles = files;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                chooserEvent.call(getContext(), intent, FILE_CHOOSER_REQUEST_CODE);
                return true;
            }
        });
    }

    public void receiveFile(int requestCode, Intent data) {
        if (requestCode != FILE_CHOOSER_REQUEST_CODE || pendingFiles == null) {
            return;
        }
        pendingFiles.onReceiveValue(data == null || data.getData() == null ? null : new Uri[]{data.getData()});
        pendingFiles = null;
    }

    /** Takes the login token for the pages this browser shows. */
    public void sync(YouzanToken token) {
        this.token = token;
    }

    public YouzanToken getToken() {
        return token;
    }
}
