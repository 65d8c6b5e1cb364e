/*
 * Routes file-chooser requests from YouzanBrowser views through the current Activity and sends the
 * picked result back to the view that asked. startFileChooser gives each request a fresh request
 * code above 50000 and records the requesting browser and that browser's own code under it.
 * onActivityResult takes both entries out by that code and calls receiveFile on the browser with
 * the original code. One shared instance serves every view, and the plugin supplies its Activity
 * through setActivity and clears it through dispose.
 */
package com.example.cq_youzan_webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import com.youzan.androidsdkx5.YouzanBrowser;

import io.flutter.plugin.common.PluginRegistry;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 文件选择处理器（单例）
 */
public class FileChooserHandler implements PluginRegistry.ActivityResultListener {
    private static final String TAG = "FileChooserHandler";
    /**
     * The generator increments before use, so the first request gets 50001; onActivityResult
     * ignores any code below this base.
     */
    private static final int REQUEST_CODE_BASE = 50000;
    
    /**
     * Created lazily inside the synchronized getInstance, so all callers share one instance.
     */
    private static FileChooserHandler instance;
    private final AtomicInteger requestCodeGenerator = new AtomicInteger(REQUEST_CODE_BASE);
    /**
     * Maps our request code to the browser waiting for the result.
     */
    private final ConcurrentHashMap<Integer, YouzanBrowser> pendingRequests = new ConcurrentHashMap<>();
    /**
     * Maps our request code to the browser's own request code, which receiveFile expects back.
     */
    private final ConcurrentHashMap<Integer, Integer> requestCodeMapping = new ConcurrentHashMap<>();
    
    /**
     * Null before setActivity and after dispose; startFileChooser refuses to run then.
     */
    private Activity activity;
    
    private FileChooserHandler() {
    }
    
    public static synchronized FileChooserHandler getInstance() {
        if (instance == null) {
            instance = new FileChooserHandler();
        }
        return instance;
    }
    
    /**
     * 设置Activity，当插件attach到Activity时调用
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }
    
    /**
     * 启动文件选择器
     */
    public boolean startFileChooser(YouzanBrowser browser, Intent intent, int originalRequestCode) {
        if (activity == null) {
            Log.e(TAG, "Activity is null, cannot start file chooser");
            return false;
        }
        
        // 生成我们自己的请求码
        int ourRequestCode = requestCodeGenerator.incrementAndGet();
        try {
            
            // 存储映射关系
            pendingRequests.put(ourRequestCode, browser);
            // Both maps are cleared in onActivityResult or dispose, or below when the launch fails.
            requestCodeMapping.put(ourRequestCode, originalRequestCode);
            
            // 启动Activity
            activity.startActivityForResult(intent, ourRequestCode);
            
            Log.d(TAG, "Started file chooser with requestCode: " + ourRequestCode + 
                     ", originalRequestCode: " + originalRequestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Failed to start file chooser", e);
            pendingRequests.remove(ourRequestCode);
            requestCodeMapping.remove(ourRequestCode);
            return false;
        }
    }
    
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // 检查是否是我们的请求码
        if (requestCode < REQUEST_CODE_BASE) {
            // Returning false lets Flutter offer the result to other registered listeners.
            return false; // 不是我们的请求
        }
        
        // Removing the entries means each code is handled once; a repeated result finds nothing
        // and returns false.
        YouzanBrowser browser = pendingRequests.remove(requestCode);
        Integer originalRequestCode = requestCodeMapping.remove(requestCode);
        
        if (browser == null || originalRequestCode == null) {
            Log.w(TAG, "No pending request found for requestCode: " + requestCode);
            return false;
        }
        
        try {
            // In both branches the browser gets its original code and the returned data, which can
            // be null after a cancel.
            if (resultCode == Activity.RESULT_OK) {
                // 文件选择成功
                browser.receiveFile(originalRequestCode, data);
                Log.d(TAG, "File received successfully. Our requestCode: " + requestCode + 
                         ", original: " + originalRequestCode);
            } else {
                // 文件选择取消或失败
                browser.receiveFile(originalRequestCode, data);
                Log.d(TAG, "File chooser cancelled or failed. Our requestCode: " + requestCode + 
                         ", original: " + originalRequestCode);
            }
        } catch (Exception e) {
            // Failures inside receiveFile are only logged, and the result still counts as handled.
            Log.e(TAG, "Failed to call receiveFile", e);
        }
        
        return true;
    }
    
    /**
     * 清理资源
     */
    public void dispose() {
        // Results that arrive after this find no entry and are passed on with false.
        pendingRequests.clear();
        requestCodeMapping.clear();
        activity = null;
    }
}
