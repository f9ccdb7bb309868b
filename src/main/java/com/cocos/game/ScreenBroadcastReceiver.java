/*
 * Reacts to screen-on, screen-off and user-present broadcasts by updating lock state and
 * timestamps in Utils, telling the JS side through Utils.InfoToJs, and resuming the service
 * timers. The timers are given the whole seconds elapsed since the last recorded timestamp.
 * Broadcasts are ignored unless the app is in the foreground or holds usage access.
 */
package com.cocos.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ScreenBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d("ScreenBroadcastReceiver", "onReceive: "+action);
        // An empty action matches no case, so it is dropped before any Utils checks run.
        if (action.isEmpty()){
            return;
        }
        boolean isInForeGround = Utils.checkIsInForeGround();
        boolean haveAuth = Utils.checkUsageStatsPermission();
        Log.d("ScreenBroadcastReceiver", "isInForeGround: "+isInForeGround +", haveAuth: "+haveAuth+", intent: "+intent);
        if (!isInForeGround && !haveAuth) {
            return;
        }
        switch (action) {
            case Intent.ACTION_SCREEN_ON:
                Log.d("Focus","actionScreenOn");
                if(isInForeGround) Utils.InfoToJs("actionScreenOn","");
                try {
                    long now = System.currentTimeMillis();
                    // Example: screen off at t and on at t+90500 ms gives 90 seconds. Resetting
                    // lockTimeStamp makes a later user-present measure from screen-on rather than
                    // from the lock.
                    long lockedSeconds = (now - Utils.lockTimeStamp) / 1000L;
                    Utils.lockTimeStamp = now;
                    // Clamped before the int cast so a very long gap cannot wrap to a negative
                    // value.
                    long clampedSeconds = lockedSeconds > Integer.MAX_VALUE ? Integer.MAX_VALUE : lockedSeconds;
                    if (Utils.myService != null){
                        Utils.myService.continueToStartTrainTimer((int)clampedSeconds);
                    }
                } catch (Exception e) {
                    Log.d("Focus","actionScreenOn continueToStartTrainTimer err = ",e);
                }
                break;
            case Intent.ACTION_SCREEN_OFF:
                Log.d("Focus","actionScreenOff");
                Utils.isScreenLock = true;
                Utils.InfoToJs("actionScreenOff","");
                Utils.lockTimeStamp = System.currentTimeMillis();//記錄鎖屏時的時間戳
                break;
            case Intent.ACTION_USER_PRESENT:
                Log.d("Focus","actionScreenPresent");
                Utils.isScreenLock = false;
                Utils.InfoToJs("actionScreenPresent","");
                try {
                    if (haveAuth && Utils.myService != null){
                        // The usage query timer is restarted with 1000 only when usage access is
                        // granted.
                        Utils.myService.continueToQueryUsageStatsTimer(1000);
                    }
                    long now = System.currentTimeMillis();
                    // Seconds since screen-on, or since screen-off if no screen-on was recorded in
                    // between, clamped the same way before being handed to the train timer.
                    long elapsedSeconds = (now - Utils.lockTimeStamp) / 1000L;
                    Utils.lockTimeStamp = now;
                    if (elapsedSeconds > Integer.MAX_VALUE){
                        elapsedSeconds = Integer.MAX_VALUE;
                    }
                    Utils.myService.continueToStartTrainTimer((int)elapsedSeconds);
                } catch (Exception e) {
                    Log.d("Focus","after actionScreenPresent error : "+e);
                }
                break;
        }
    }

}
