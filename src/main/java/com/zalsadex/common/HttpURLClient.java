/*
 * Queues every request on one daemon thread, so requests run one at a time in submission order and
 * callbacks run on that thread. get and postJson both go through request, which sends an optional
 * JSON body, reads the reply and picks onSuccess or onError by status. requestWSHttpDns stores the
 * first address in GloabalConfig.
 */
package com.zalsadex.common;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs every request in turn on one background thread, so telemetry posts keep their order. The
 * callback runs on that thread; callers post to the main looper themselves.
 */
public class HttpURLClient {
    private static final String TAG = "wm:HttpURLClient:";
    /**
     * Applied to both connect and read, so a request may wait 10 s to connect and 10 s more on a
     * read.
     */
    private static final int TIMEOUT_MS = 10 * 1000;

    public interface OnHttpCallback {
        void onSuccess(String result);

        void onError(String error);
    }

    /**
     * The JVM initializes Holder once, on the first getInstance, so all callers share one client
     * and one queue.
     */
    private static class Holder {
        static final HttpURLClient instance = new HttpURLClient();
    }

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "wm-http");
        thread.setDaemon(true);
        return thread;
    });

    public static HttpURLClient getInstance() {
        return Holder.instance;
    }

    public void get(String url, OnHttpCallback callback) {
        request("GET", url, null, callback);
    }

    public void postJson(String url, String json, OnHttpCallback callback) {
        request("POST", url, json, callback);
    }

    /** 获取 SDK 参数（是否开启 httpdns） */
    public void requestHttpDns(String url, OnHttpCallback callback) {
        get(url, callback);
    }

    /** 外网灾备线路：解析得到的第一个地址存入 GloabalConfig */
    public void requestWSHttpDns(String url) {
        get(url, new OnHttpCallback() {
            @Override
            public void onSuccess(String result) {
                // Takes the first token split on whitespace, commas, semicolons or bars: "a,b"
                // stores a; a body starting with a separator after trimming stores an empty
                // string.
                String ip = result.trim().split("[\\s,;|]+")[0];
                GloabalConfig.getInstance().setIpFromWsHttpDns(ip);
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "requestWSHttpDns:" + error);
            }
        });
    }

    private void request(String method, String url, String body, OnHttpCallback callback) {
        mExecutor.execute(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                conn.setRequestMethod(method);
                // Only a non-null body opens output, so postJson with null json sends a bodiless
                // POST.
                if (body != null) {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = conn.getResponseCode();
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                // Status 400 and up reads the error stream, which may be null and then gives empty
                // text.
                try (InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                    if (in != null) {
                        in.transferTo(result);
                    }
                }
                String text = result.toString(StandardCharsets.UTF_8.name());
                // Below 300 is success; anything else reaches onError as the code, a space and the
                // body, e.g. "404 " plus the body.
                if (code < 300) {
                    callback.onSuccess(text);
                } else {
                    callback.onError(code + " " + text);
                }
            } catch (Exception e) {
                Log.e(TAG, method + " " + url + ":" + e);
                callback.onError(e.toString());
            }
        });
    }
}
