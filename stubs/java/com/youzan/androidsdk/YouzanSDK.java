/* Stand-in for the Youzan SDK (no registry serves it): a sign-in service and a shop browser; called members only. */
package com.youzan.androidsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/** Sign-in service: a login answers, on the main looper, with a new token for the user once init has run. */
public class YouzanSDK {
    private static InitConfig config;
    private static YouzanToken token;

    public static void init(Context context, InitConfig initConfig) {
        boolean ok = !initConfig.clientId.isEmpty() && !initConfig.appKey.isEmpty();
        config = ok ? initConfig : null;
        if (initConfig.initCallBack != null) {
            initConfig.initCallBack.readyCallBack(ok, ok ? "ready" : "clientId and appKey are required");
        }
    }

    public static void yzlogin(String userId, String avatar, String extra, String nickName, String gender,
                               YzLoginCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (config == null) {
                callback.onFail("sdk is not initialised");
            } else {
                token = new YouzanToken(userId, UUID.randomUUID().toString());
                callback.onSuccess(token);
            }
        });
    }

    public static void userLogout(Context context) {
        token = null;
    }
}
