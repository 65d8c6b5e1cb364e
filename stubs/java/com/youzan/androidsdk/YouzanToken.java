/* Stand-in for the Youzan SDK (no registry serves it): a sign-in service and a shop browser; called members only. */
package com.youzan.androidsdk;

public class YouzanToken {
    private final String userId;
    private final String accessToken;

    YouzanToken(String userId, String accessToken) {
        this.userId = userId;
        this.accessToken = accessToken;
    }

    @Override
    public String toString() {
        return "YouzanToken{userId=" + userId + ", accessToken=" + accessToken + "}";
    }
}
