/*
 * Registers the SDK licence through TXLiveBase and relays its licence-loaded result to a
 * caller-supplied WmBaseListener.
 */
package com.zalsadex.license;

import android.content.Context;

import com.tencent.rtmp.TXLiveBase;
import com.tencent.rtmp.TXLiveBaseListener;

public class WmLicense {

    public static String TAG = "wm:WmLicense";
    /**
     * Being static, each initLicense call replaces the listener for every later callback.
     */
    public static WmBaseListener mWmBaseListener;

    public static void initLicense(Context appCon, String licenceURL, String licenceKey, WmBaseListener wmBaseListener){
        mWmBaseListener = wmBaseListener;
        TXLiveBase.getInstance().setLicence(appCon, licenceURL, licenceKey);
        TXLiveBase.setListener(new TXLiveBaseListener() {
            @Override
            public void onLicenceLoaded(int result, String reason) {
                // The listener must be non-null, since it is called without a check.
                mWmBaseListener.onLicenceLoaded(result, reason);
            }
        });
    }
}
