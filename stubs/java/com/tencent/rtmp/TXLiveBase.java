/* Stand-in for the Tencent player SDK (no registry serves it): a renderer/decoder that decodes nothing; called members only. */
package com.tencent.rtmp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Its licence server always refuses: the listener hears a non-zero code after setLicence has returned. */
public class TXLiveBase {
    public static final int LICENCE_REFUSED = -1;
    private static final TXLiveBase INSTANCE = new TXLiveBase();
    private static TXLiveBaseListener listener;

    public static TXLiveBase getInstance() {
        return INSTANCE;
    }

    public static void setListener(TXLiveBaseListener l) {
        listener = l;
    }

    public void setLicence(Context context, String url, String key) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onLicenceLoaded(LICENCE_REFUSED, "licence refused: " + url);
            }
        });
    }
}
