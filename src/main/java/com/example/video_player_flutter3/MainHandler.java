package com.example.video_player_flutter3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main looper, the platform thread on which Flutter channels are called.
 */
public class MainHandler extends Handler {
    private static MainHandler instance;

    private MainHandler() {
        super(Looper.getMainLooper());
    }

    public static synchronized MainHandler getInstance() {
        if (instance == null) {
            instance = new MainHandler();
        }
        return instance;
    }
}
