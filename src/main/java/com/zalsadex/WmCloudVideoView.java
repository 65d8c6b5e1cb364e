/*
 * A RelativeLayout that only passes its context to the superclass.
 */
package com.zalsadex;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * 播放承载 view：每条线路的画面 view 都加在这里
 */
public class WmCloudVideoView extends RelativeLayout {
    public WmCloudVideoView(Context context) {
        super(context);
    }
}
