/* Stand-in for the Tencent player SDK (no registry serves it): a renderer/decoder that decodes nothing; called members only. */
package com.tencent.rtmp;

public abstract class TXLiveBaseListener {
    public void onLicenceLoaded(int result, String reason) {
    }
}
