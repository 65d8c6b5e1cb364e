/* Stand-in for the Tencent player SDK (no registry serves it): a renderer/decoder that decodes nothing; called members only. */
package com.tencent.rtmp.ui;

import android.content.Context;
import android.widget.FrameLayout;

/** The view a player renders into. */
public class TXCloudVideoView extends FrameLayout {
    public TXCloudVideoView(Context context) {
        super(context);
    }
}
