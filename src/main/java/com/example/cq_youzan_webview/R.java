package com.example.cq_youzan_webview;

public final class R {
    private R() {
        // 私有构造函数，防止实例化
    }
}
