/* Stand-in for the Youzan SDK (no registry serves it): a sign-in service and a shop browser; called members only. */
package com.youzan.androidsdk;

public interface YzLoginCallback {
    void onSuccess(YouzanToken token);

    void onFail(String message);
}
