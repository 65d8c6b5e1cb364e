/* Stand-in for the Youzan SDK (no registry serves it): a sign-in service and a shop browser; called members only. */
package com.youzan.androidsdk;

import com.youzan.androidsdkx5.YouZanSDKX5Adapter;

public class InitConfig {
    public interface InitCallBack {
        void readyCallBack(boolean isSuccess, String msg);
    }

    final String clientId;
    final String appKey;
    final InitCallBack initCallBack;

    private InitConfig(Builder builder) {
        clientId = builder.clientId;
        appKey = builder.appKey;
        initCallBack = builder.initCallBack;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String clientId;
        private String appKey;
        private InitCallBack initCallBack;

        public Builder clientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder appkey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        /** The browser engine the SDK runs on; the stand-in's browser is always the X5 WebView. */
        public Builder adapter(YouZanSDKX5Adapter adapter) {
            return this;
        }

        public Builder initCallBack(InitCallBack initCallBack) {
            this.initCallBack = initCallBack;
            return this;
        }

        public Builder advanceHideX5Loading(boolean hide) {
            return this;
        }

        public InitConfig build() {
            return new InitConfig(this);
        }
    }
}
