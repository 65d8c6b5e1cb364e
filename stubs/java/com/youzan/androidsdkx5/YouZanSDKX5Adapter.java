/* Stand-in for the Youzan SDK (no registry serves it): a sign-in service and a shop browser; called members only. */
package com.youzan.androidsdkx5;

/** Tells the SDK to run its pages in the X5 web engine. */
public class YouZanSDKX5Adapter {
}
