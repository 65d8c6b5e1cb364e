/*
 * Reports device facts as short strings: screen size from the display metrics, total RAM from
 * ActivityManager, and the kind of active network from ConnectivityManager. Each method reads the
 * system state afresh on every call and keeps nothing between calls.
 */
package com.zalsadex.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.Formatter;
import android.util.DisplayMetrics;

/**
 * Device figures for the telemetry, as text.
 */
public class NetUtil {
    /** Screen resolution, e.g. "1080*1920". */
    public static String getDeviceSolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width comes first in the current orientation, so the same device held in landscape gives
        // "1920*1080".
        return metrics.widthPixels + "*" + metrics.heightPixels;
    }

    /** Total memory, e.g. "3.90 GB". */
    public static String getRAMTotalMemorySize(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // formatFileSize picks the unit and formats for the context's locale, so the text is for
        // display and cannot be parsed back into bytes.
        return Formatter.formatFileSize(context, memoryInfo.totalMem);
    }

    /** Network type: "wifi", "mobile", another type's name, or "none". */
    public static String GetNetStateStr(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network and a network that is not yet connected both count as "none".
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return "mobile";
        }
        // Any other type comes back as its platform name in lower case, for example "ETHERNET"
        // becomes "ethernet".
        return info.getTypeName().toLowerCase();
    }
}
