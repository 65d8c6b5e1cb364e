/*
 * A daemon thread wakes about once a second and measures the wall-clock time since its previous
 * wake. A gap longer than duration sets GloabalConfig's background-duration flag to true and ends
 * the thread. Starting a thread first resets that flag to false. stopTimer interrupts the thread,
 * whose interrupt handler also sets the flag if the time since the last wake already exceeds the
 * threshold. The constructor is public, so separate instances can each run their own thread, but
 * all of them write the same global flag.
 */
package com.zalsadex.common;

import android.util.Log;

///监听两次检查之间的间隔是否超过阈值（如APP在后台被挂起）
public class BackgroundTimer {
    private final String TAG = "wm:BackgroundTimer:";
    private Thread timerThread;
    private boolean isRunning = false;
    /**
     * The threshold in milliseconds (3 s), compared against the gap between consecutive wakes.
     */
    private long duration = 3 * 1000 ;

    private static class Holder {
        static final BackgroundTimer INSTANCE = new BackgroundTimer();
    }
    public BackgroundTimer() {
    }
    public static BackgroundTimer getInstance() {
        return Holder.INSTANCE;
    }
    public void startTimer() {
        try {
            // Each instance keeps at most one thread; an earlier one is interrupted and dropped
            // before a new one starts.
            if (timerThread != null) {
                stopTimer(); // 停止现有的定时器线程
            }
            timerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    long startTime = System.currentTimeMillis();
                    GloabalConfig.getInstance().setBackgroundDurationLong(false);
                    isRunning = true;
                    while (isRunning) {
                        long currentTime = System.currentTimeMillis();
                        long currentDuration = currentTime - startTime;
                        // With a 1 s sleep the gap is normally about 1000 ms. If the process is
                        // frozen from 10.0 s to 14.5 s, the gap is 4500 ms, which exceeds 3000, so
                        // the flag is set.
                        if (currentDuration > duration) {
                            GloabalConfig.getInstance().setBackgroundDurationLong(true);
                            Log.d(TAG, " duration " +
                                    currentDuration);
                            break; // 停止定时器线程
                        }
                        try {
                            Thread.sleep(1000); // 每秒钟检查一次
                            // startTime takes the time read before the sleep, so the next check
                            // measures the sleep plus any suspension that occurred during it.
                            startTime = currentTime;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // An interrupt measures from the last pre-sleep timestamp, so a stop
                            // issued after a long suspension still records it.
                            long currentDuration2 = System.currentTimeMillis() - startTime;
                            if( currentDuration2 > duration){
                                GloabalConfig.getInstance().setBackgroundDurationLong(true);
                            }
                            Log.d(TAG, " interrupt duration " +
                                    currentDuration2);
                            break;
                        }
                    }
                }
            });
            // As a daemon, the thread does not keep the JVM alive on its own.
            timerThread.setDaemon(true); // 设置定时器线程为守护线程
            timerThread.start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void stopTimer() {
        if (timerThread != null) {
            timerThread.interrupt();
            isRunning = false;
            timerThread = null; // 释放定时器线程引用
        }
    }
}
