/*
 * Runs two repeating tasks on a main-thread handler and a full-screen overlay for the training
 * app. The first task is a usage check that covers the screen when PhoneUsageStats finds another
 * app used. The second counts trained seconds while the screen is unlocked and reports each total
 * to the game's JS through Utils.InfoToJs. onCreate publishes the context and this service in
 * Utils' static fields, registers ScreenBroadcastReceiver for screen off, screen on and unlock,
 * and starts both timers. onDestroy cancels the tasks, the receiver and the overlay before
 * clearing Utils.myService.
 */
package com.cocos.game;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

/**
 * Holds the app's running parts while the player trains: the screen receiver, the usage query
 * timer, the popup window and the train timer.
 */
public class MyService extends Service {
    private static final String TAG = "MyService";
    /**
     * Bound to the main looper, so both tasks and every overlay change run one at a time on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ScreenBroadcastReceiver screenReceiver;
    private PhoneUsageStats phoneUsageStats;
    private View popupView;
    /**
     * Serves both as the delay between usage checks and as the span each check looks back over.
     */
    private int queryInterval;
    /** Seconds trained so far. */
    private int trainTime;

    private final Runnable queryTask = new Runnable() {
        @Override
        public void run() {
            // False means another app was found in the last queryInterval ms; showPopupWindow
            // ignores repeat calls, so a check failing every second still adds one view.
            if (!phoneUsageStats.handleQueryUsageStats(queryInterval)) {
                showPopupWindow();
            }
            // Reschedules itself whatever the result, so checks repeat until removeCallbacks stops
            // them.
            handler.postDelayed(this, queryInterval);
        }
    };

    private final Runnable trainTask = new Runnable() {
        @Override
        public void run() {
            // Locked seconds are skipped here; continueToStartTrainTimer adds them in one step,
            // e.g. 90 s locked plus one tick reports 91.
            if (!Utils.isScreenLock) {
                trainTime++;
                Utils.InfoToJs("trainTime", String.valueOf(trainTime));
            }
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.appContext = getApplicationContext();
        Utils.myService = this;
        phoneUsageStats = new PhoneUsageStats(this);
        screenReceiver = new ScreenBroadcastReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenReceiver, filter);
        // The first check runs one second from now and looks back one second.
        continueToQueryUsageStatsTimer(1000);
        // Zero adds nothing and just schedules the first tick one second out.
        continueToStartTrainTimer(0);
    }

    @Override
    public void onDestroy() {
        // Removed first so neither task re-posts itself after the service is gone.
        handler.removeCallbacks(queryTask);
        handler.removeCallbacks(trainTask);
        unregisterReceiver(screenReceiver);
        hidePopupWindow();
        Utils.myService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** (Re)starts the check of the apps used in the last ms milliseconds, every ms milliseconds. */
    public void continueToQueryUsageStatsTimer(int ms) {
        Log.d(TAG, "continueToQueryUsageStatsTimer: " + ms);
        // Set before posting because queryTask reads it for both its window and its next delay.
        queryInterval = ms;
        // Drops any pending run so only one check chain exists; otherwise each restart would add a
        // parallel chain.
        handler.removeCallbacks(queryTask);
        handler.postDelayed(queryTask, ms);
    }

    /** Adds the seconds that passed while the screen was locked and (re)starts the train timer. */
    public void continueToStartTrainTimer(int seconds) {
        Log.d(TAG, "continueToStartTrainTimer: " + seconds);
        // E.g. trainTime 100 plus 30 gives 130, and the tick a second later reports 131.
        trainTime += seconds;
        // Same reason as the query timer: one tick chain, so no second is counted twice.
        handler.removeCallbacks(trainTask);
        handler.postDelayed(trainTask, 1000);
    }

    private void showPopupWindow() {
        // At most one overlay; calls while it is shown do nothing.
        if (popupView != null) {
            return;
        }
        Log.d(TAG, "showPopupWindow");
        popupView = new View(this);
        popupView.setBackgroundColor(Color.DKGRAY);
        // TYPE_APPLICATION_OVERLAY from Android 8.0 on, TYPE_PHONE before it.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // Fills the screen opaquely and takes no key focus.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.OPAQUE);
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(popupView, params);
    }

    public void hidePopupWindow() {
        // Does nothing when no overlay is shown, so onDestroy can call it unconditionally.
        if (popupView == null) {
            return;
        }
        Log.d(TAG, "hidePopupWindow");
        ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(popupView);
        // Cleared so the next showPopupWindow builds a fresh view.
        popupView = null;
    }
}
