package com.cocos.game;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.cocos.lib.CocosJavascriptJavaBridge;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * State and helpers shared by the service, the screen receiver and the usage checks.
 */
public class Utils {
    private static final String TAG = "Utils";
    /** The application context, set by MyService when the app starts. */
    public static Context appContext;
    public static MyService myService;
    /** When the screen was last locked, or last came on or was unlocked, in milliseconds. */
    public static long lockTimeStamp;
    public static boolean isScreenLock;
    /** Name fragments of system apps that still count as leaving the training. */
    public static String[] systemBlackList = {"browser", "video", "music", "vending", "market"};

    public static List<String> getPackagesOfDialerApps(Context context) {
        List<String> packageNames = new ArrayList<>();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_DIAL), 0)) {
            packageNames.add(info.activityInfo.packageName);
        }
        return packageNames;
    }

    /** True when the package has a launcher (home) activity. */
    public static boolean isHome(String pkgName) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        for (ResolveInfo info : appContext.getPackageManager().queryIntentActivities(intent, 0)) {
            if (info.activityInfo.packageName.equals(pkgName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSystemApp(String pkgName) {
        try {
            ApplicationInfo info = appContext.getPackageManager().getApplicationInfo(pkgName, 0);
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** True when this app's process is in the foreground. */
    public static boolean checkIsInForeGround() {
        ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(appContext.getPackageName())) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    public static boolean checkUsageStatsPermission() {
        return new PhoneUsageStats(appContext).checkForPermission();
    }

    /** Tells the game's JS an event and its value. */
    public static void InfoToJs(String key, String value) {
        Log.d(TAG, "InfoToJs: " + key + " " + value);
        CocosJavascriptJavaBridge.evalString("cc.game.emit(" + JSONObject.quote(key) + "," + JSONObject.quote(value) + ");");
    }
}
