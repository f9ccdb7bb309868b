/*
 * Decides, from Android usage statistics, whether the apps the user opened within a recent time
 * window are acceptable, and can ask the service in Utils.myService to hide its popup window. The
 * three public query methods share one pipeline. They call queryUsageStats over [now - checkTime,
 * now], keep entries last used inside that window and order them by last-used time in a TreeMap.
 * On Android Q and later they also drain queryEvents into a list, which checkIsNotification and
 * checkNeedHidePopupWindow scan backwards per package. Packages are judged against the dialer
 * packages gathered at construction, the app's own package, Utils system-app checks with
 * Utils.systemBlackList, and the static wList. Below Lollipop the methods fall back to the two
 * most recent tasks from ActivityManager, and checkForPermission and applyPermission check and
 * request the usage access these queries need.
 */
package com.cocos.game;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageEvents.Event;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class PhoneUsageStats {
        private static final String TAG = "PhoneUsageStats";
        /**
         * Dialer app packages from Utils.getPackagesOfDialerApps, fetched once in the constructor.
         * They are skipped by the login and pre-Q checks, and as the latest app in
         * handleQueryUsageStats they end the check with true.
         */
        private List<String> phonePackageNames;
        private Context appContext;
        /**
         * Stored by applyPermission and returned by getRequestCode; it only becomes a real request
         * code on the startActivityForResult fallback path.
         */
        private int requestCode = 1000;
        /**
         * Shared static list of allowed packages, read by all three query methods; if it is set to
         * null, each of them logs and returns false before querying anything.
         */
        public static List<String> wList = new ArrayList<>();

        /**
         * The context must support getSystemService and startActivity; applyPermission's fallback
         * path also casts it to Activity.
         */
        public PhoneUsageStats(Context context) {
            appContext = context;
            phonePackageNames = Utils.getPackagesOfDialerApps(context);
        }

        /**
         * Returns true when the package's recent events look like notification activity only, so
         * it should not count as the user opening that app. The app's own package and "android"
         * always count as such. Other packages are scanned newest first. A type 10 or 12 event
         * sets find, and returns true if it is the package's oldest event. After such an event, a
         * resume, user interaction or standby-bucket change returns false, a stop or type 24
         * defers to checkNeedHidePopupWindow, a pause is passed over and anything else returns
         * false. A newest event of any other type returns false.
         */
        private boolean checkIsNotification(ArrayList<Event> list, String pkgName,long checkTime) {
            if (appContext.getPackageName().equals(pkgName) || "android".equals(pkgName)){
                return true;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                Log.i("Focus","checkIsNotification list.size() "+ list.size());
                // Filtering keeps the order of list, which is the order queryEvents yielded, so
                // index 0 is the package's oldest event in the window.
                ArrayList<Event> pkgEvents = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getPackageName().equals(pkgName)){
                        pkgEvents.add(list.get(i));
                    }
                }
                Log.i("Focus","checkIsNotification pkgEventList.size() "+ pkgEvents.size());
                boolean find = false;
                for (int i = pkgEvents.size()-1; i >= 0; i--) {
                    final Event event = pkgEvents.get(i);
                    int eventType = event.getEventType();
                    Log.i("Focus","checkIsNotification eventType:"+eventType+", className: "+event.getClassName());
                    // 10 与 12 为通知相关事件
                    if (eventType == 10 || eventType == 12){
                        Log.i("Focus","10 or 12 event");
                        // Example: the package's only event is type 12, so i is 0 at once and the
                        // result is true. With events [RESUMED, 12], i=1 sets find and i=0 then
                        // returns false.
                        if (i == 0){
                            return true;
                        }
                        find = true;
                    }else {
                        if (find){
                            if (eventType == Event.ACTIVITY_RESUMED || eventType == Event.USER_INTERACTION || eventType == Event.STANDBY_BUCKET_CHANGED){
                                Log.i("Focus","fore app");
                                return false;
                            }else if (eventType == Event.ACTIVITY_STOPPED || eventType == 24){
                                // If the hide check fails, the scan just moves on to older events
                                // instead of deciding.
                                boolean hide = checkNeedHidePopupWindow(list,pkgName);
                                Log.i("Focus","back notify hide: "+hide);
                                if (hide){
                                    return true;
                                }
                            } else if (eventType == Event.ACTIVITY_PAUSED){
                                Log.i("Focus","event 2 continue");
                            } else {
                                Log.i("Focus","not sure");
                                return false;
                            }
                        }else {
                            Log.i("Focus","other event");
                            return false;
                        }
                    }

               }
            }
            // Also reached below Lollipop, and when the scan runs out on pauses or undecided
            // stops, e.g. events [PAUSED, 10].
            return false;
        }

        /**
         * 是否需要隐藏弹窗提示
         */
        private boolean checkNeedHidePopupWindow(ArrayList<Event> eventList,String pkgName){
            // Walks eventList from newest to oldest and keeps the first event type seen for each
            // class of pkgName, so the map holds each class's newest type; a null class name is
            // grouped under "null". n counts the classes whose newest type looks like background
            // or notification activity.
            int n = 0;
            int sdkInt = Build.VERSION.SDK_INT;
            TreeMap<String, Integer> lastEventTypeMap = new TreeMap<>();
            if (sdkInt >= Build.VERSION_CODES.LOLLIPOP){
                for (int i = eventList.size()-1; i >= 0; i--) {
                    if (eventList.get(i).getPackageName().equals(pkgName)){
                        String appName;
                        if (eventList.get(i).getClassName() == null){
                            appName = "null";
                        }else {
                            appName = eventList.get(i).getClassName();
                        }
                        if (!lastEventTypeMap.containsKey(appName)){
                            lastEventTypeMap.put(appName, eventList.get(i).getEventType());
                        }
                    }
                }
            }
            Log.d(TAG, "lastEventTypeMap: "+lastEventTypeMap);

            // Example: class A newest STOPPED and class B newest RESUMED gives n=1 against size 2,
            // so the result is false.
            for (Map.Entry<String,Integer> ls : lastEventTypeMap.entrySet()) {
                // 24 为 ACTIVITY_DESTROYED，10 与 12 为通知相关事件
                if (ls.getValue() == Event.ACTIVITY_STOPPED || ls.getValue() == 24 || ls.getValue() == Event.ACTIVITY_PAUSED
                        || ls.getValue() == 10 || ls.getValue() == 12
                        || ls.getValue() == Event.FOREGROUND_SERVICE_START || ls.getValue() == Event.FOREGROUND_SERVICE_STOP){
                    n = n+1;
                }else if (ls.getValue() == Event.STANDBY_BUCKET_CHANGED){
                    // From P on, a standby-bucket change only counts when getAppStandbyBucket,
                    // which reports this app's own bucket and not pkgName's, is not ACTIVE.
                    if (sdkInt >= Build.VERSION_CODES.P){
                        UsageStatsManager usms = (UsageStatsManager) appContext.getSystemService(Context.USAGE_STATS_SERVICE);
                        // If the service is unavailable, this class is not counted, which forces
                        // the result to false.
                        if (usms == null)
                            continue;
                        int standbyBucket = usms.getAppStandbyBucket();
                        Log.d(TAG, "getAppStandbyBucket: "+standbyBucket);
                        if (standbyBucket != UsageStatsManager.STANDBY_BUCKET_ACTIVE){
                            n = n+1;
                        }
                    }else {
                        // Before P, a standby-bucket change always counts.
                        n = n+1;
                    }
                }
            }
            // True when every class qualified. This includes an empty map (0 == 0), for example
            // when pkgName has no events or the device is below Lollipop.
            return n == lastEventTypeMap.size();
        }

        /**
         * Newest event type of pkgName in list, or 0 when the list is empty, nothing matches, or
         * the device is below Lollipop. Its result is only compared to ACTIVITY_RESUMED in
         * checkHomeAndRecentApp.
         */
        private int getLastEventType(ArrayList<Event> list, String pkgName) {
            if (list.size() == 0){
                return 0;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                for (int i = list.size()-1; i >= 0; i--) {
                    if (list.get(i).getPackageName().equals(pkgName)){
                        return list.get(i).getEventType();
                    }
                }
            }
            return 0;
        }

        private ArrayList<Event> getAllEvents(UsageEvents usageEvents) {
          ArrayList<Event> queryEvent = new ArrayList<>();
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
              while (usageEvents.hasNextEvent()) {
                  // A fresh Event per step is needed because getNextEvent fills the object it is
                  // given; reusing one object would leave every list slot pointing at the same,
                  // last, event.
                  Event event = new Event();
                  usageEvents.getNextEvent(event);
                  queryEvent.add(event);
              }
          }
          return queryEvent;
        }

        private boolean checkHomeAndRecentApp(int lastEventType, String pkgName) {
            // True only on Q and later, for a package Utils.isHome accepts whose newest event was
            // a resume, meaning the home screen was brought forward.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Utils.isHome(pkgName) && lastEventType == Event.ACTIVITY_RESUMED;
        }

        /**
         * Returns false as soon as any recently used package that survives the filters is missing
         * from wList, otherwise true. The filters skip dialer packages, this app,
         * notification-only packages on Q and later, and system apps whose names contain no
         * systemBlackList entry. Unlike handleQueryUsageStats, every package used in the window is
         * checked, not just the latest.
         */
        public boolean handleLoginQueryUsageStats(long checkTime) {
            int sdkInt = Build.VERSION.SDK_INT;
            Log.i("Focus","handleQueryPopupWindowTime checkTime = " + checkTime);
            if (wList == null) {
                Log.e("Focus","handleLoginQueryUsageStats Fail: whitePackageNames nullReference");
                return false;
            }
            if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
                long time = System.currentTimeMillis();
                // Window start; for example checkTime 60000 covers the last minute.
                long startTime = time - checkTime;
                UsageStatsManager usageStatsManager = (UsageStatsManager) appContext.getSystemService(Context.USAGE_STATS_SERVICE);
                List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, startTime, time);
                Log.d(TAG, "stats = " + stats);
                if (stats != null) {
                // 按最后使用时间用TreeMap排序
                SortedMap<Long, UsageStats> recentUsage = new TreeMap<>();
                for (UsageStats usageStats : stats) {
                    // Daily buckets can report packages last used before the window, so each entry
                    // is filtered by its own last-used time; with a one-minute window, an app last
                    // used 90 s ago is ignored.
                    if (usageStats.getLastTimeUsed() < startTime){
                        continue;
                    }
                    // Keyed by last-used time in milliseconds, so two packages with the same time
                    // collide and the later put replaces the earlier one.
                    recentUsage.put(usageStats.getLastTimeUsed(), usageStats);
                }
                Log.d(TAG, "recentUsage = " + recentUsage);
                if (!recentUsage.isEmpty()) {
                    for (Map.Entry<Long,UsageStats> ls : recentUsage.entrySet()) {
                        String currentName = ls.getValue().getPackageName();
                       Log.i("Focus","recent open pkgName: "+ currentName);
                        if (phonePackageNames.contains(currentName)){
                            Log.i("Focus","phonePackageNames");
                            continue;
                        }
                        if (appContext.getPackageName().equals(currentName)) {
                            continue;
                        }
                        boolean isNotify = false;
                        if (sdkInt >= Build.VERSION_CODES.Q) {
                            // The events are queried and drained again for each package in the
                            // loop.
                            isNotify = checkIsNotification(getAllEvents(usageStatsManager.queryEvents(startTime,time)),currentName,time);
                            if (isNotify){
                                Log.i("Focus","isNotify");
                                continue;
                            }
                        }
                        if (Utils.isSystemApp(currentName)) {
                            Log.i("Focus","isSystemApp");
                            boolean isAllow = true;
                            for (String query : Utils.systemBlackList) {
                                // Substring match: a system package is only checked against wList
                                // if its name contains some black-list entry.
                                if (currentName.contains(query)) {
                                    Log.i("Focus","in systemBlackList");
                                    isAllow = false;
                                    break;
                                }
                            }
                            // 不在黑名单中的系统应用直接放行
                            if (isAllow){

                                continue;
                            }
                        }
                        if (!wList.contains(currentName)) {
                            Log.i("Focus","not whitePackageNames");
                            return false;
                        }
                        Log.i("Focus","in whiteList");
                    }
                }
                    }
            } else {
                ActivityManager am = (ActivityManager) appContext.getSystemService(Activity.ACTIVITY_SERVICE);
                // Below Lollipop, only the two most recent tasks (including ones excluded from
                // recents) are checked, with the same filters but no notification check.
                List<ActivityManager.RecentTaskInfo> ls = am.getRecentTasks(2, ActivityManager.RECENT_WITH_EXCLUDED);
                for (ActivityManager.RecentTaskInfo recentTaskInfo : ls) {
                  String currentName = recentTaskInfo.baseIntent.getComponent().getPackageName();
                  Log.i("Focus","recent open package name:"+ currentName);
                  if (phonePackageNames.contains(currentName)){
                      continue;
                  }
                  if (appContext.getPackageName().equals(currentName)) {
                      continue;
                  }
                  boolean isAllow = true;
                  if (Utils.isSystemApp(currentName)) {
                      for (String query : Utils.systemBlackList) {
                            if (currentName.contains(query)) {
                              Log.i("Focus","in blackList");
                                isAllow = false;
                                break;
                            }
                        }
                        if (isAllow){
                            continue;
                        }
                    }
                    if (!wList.contains(currentName)) {
                        return false;
                    }
                }
            }
        // Also reached when stats is null, nothing was used in the window, or every package was
        // filtered out.
        return true;
    }

        /**
         * Returns true when no app in the window needs to be flagged. On Q and later only the
         * latest non-notification package is judged, and the popup may be hidden along the way.
         * Before Q every package is checked as in handleLoginQueryUsageStats, and below Lollipop
         * the two most recent tasks are checked.
         */
        public boolean handleQueryUsageStats(long checkTime) {
            int sdkInt = Build.VERSION.SDK_INT;
            Log.i("Focus","handleQueryUsageStats checkTime:" + checkTime);
            if (wList == null){
                Log.e("Focus","applyQueryUsageStats Fail: whitePackageNames nullReference");
                return false;
            }
            if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
                long time = System.currentTimeMillis();
                long startTime = time - checkTime;
                UsageStatsManager usageStatsManager = (UsageStatsManager) appContext.getSystemService(Context.USAGE_STATS_SERVICE);
                List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, startTime, time);
                Log.d(TAG, "stats size = " + stats.size());
                // 按最后使用时间用TreeMap排序
                SortedMap<Long, UsageStats> recentUsage = new TreeMap<>();
                for (UsageStats usageStats : stats) {
                    if (usageStats.getLastTimeUsed() < startTime){
                        continue;
                    }
                    recentUsage.put(usageStats.getLastTimeUsed(), usageStats);
                }
                Log.d(TAG, "recentUsage = " + recentUsage);
                if (recentUsage.isEmpty()) {
                    // Nothing used within the window counts as acceptable.
                    return true;
                }
                if (sdkInt >= Build.VERSION_CODES.Q) {
                    // Holds the last-used time of the latest accepted package and starts at 0, so
                    // the first accepted entry is taken. The TreeMap iterates in ascending order,
                    // so the last accepted entry wins. homeInFore becomes true if any accepted
                    // package was a resumed home app, not only the last one.
                    long lastUsedTime = 0;
                    boolean homeInFore = false;
                    String lastPkgName = "";
                    // Events are drained once here and shared by every checkIsNotification and
                    // getLastEventType call below.
                    ArrayList<Event> eventArray = getAllEvents(usageStatsManager.queryEvents(startTime,time));
                    for (Map.Entry<Long,UsageStats> ls : recentUsage.entrySet()) {
                        Log.d(TAG, "startCheck appName: "+ls.getValue().getPackageName());
                        if (lastUsedTime < ls.getValue().getLastTimeUsed()){
                            String pkgName = ls.getValue().getPackageName();
                            boolean isNotification = checkIsNotification(eventArray,pkgName,time);
                            if (!isNotification){
                                int lastEventType = getLastEventType(eventArray,pkgName);
                                Log.d(TAG, "pkgName: "+pkgName +", lastEventType: "+lastEventType);
                                if (checkHomeAndRecentApp(lastEventType,pkgName)){
                                    homeInFore = true;
                                }
                                lastUsedTime = ls.getValue().getLastTimeUsed();
                                lastPkgName = ls.getValue().getPackageName();
                            }
                        }
                    }
                    Log.d(TAG, "lastPkgName: "+lastPkgName);
                    // Every package in the window was notification-only, so there is nothing to
                    // judge.
                    if (lastPkgName.isEmpty()){
                        return true;
                    }
                    // A home app as the latest package always sets hideWindow. Otherwise it is set
                    // when a resumed home app was among the accepted packages or all classes of
                    // the latest package look backgrounded, and then only if Utils.myService
                    // exists.
                    boolean hideWindow = false;
                    if (!Utils.isHome(lastPkgName)){
                        boolean hide = checkNeedHidePopupWindow(eventArray,lastPkgName);
                        Log.i("Focus","checkNeedHidePopupWindow hideWindow: "+hide+", homeInFore: "+homeInFore);
                        if (homeInFore || hide){
                            hideWindow = Utils.myService != null;
                        } else {
                            hideWindow = false;
                        }
                    }else {
                        hideWindow = true;
                    }
                    // A dialer app in front is acceptable; the popup is still hidden first if
                    // hideWindow says so.
                    if (phonePackageNames.contains(lastPkgName)){
                        Log.i("Focus","phonePackageNames");
                        if (hideWindow && Utils.myService != null){
                            Log.d(TAG, "phonePackageNames hidePopupWindow");
                            Utils.myService.hidePopupWindow();
                        }
                        return true;
                    }
                    // This app in front returns true without hiding anything.
                    if (appContext.getPackageName().equals(lastPkgName)) {
                        return true;
                    }
                    Log.i("Focus","checkNeedHidePopupWindow finalHideWindow: "+hideWindow);
                    // Hiding happens before the system-app and wList checks, so the popup can be
                    // hidden even when the method then returns true.
                    if (hideWindow && Utils.myService != null){
                        Log.i("Focus","checkNeedHidePopupWindow hidePopupWindow");
                        Utils.myService.hidePopupWindow();
                    }
                    if (Utils.isSystemApp(lastPkgName)) {
                        Log.i("Focus","isSystemApp");
                        boolean isAllow = true;
                        for (String query : Utils.systemBlackList) {
                            if (lastPkgName.contains(query)) {
                                Log.i("Focus","in systemBlackList");
                                isAllow = false;
                                break;
                            }
                        }
                        if (isAllow){
                            return true;
                        }
                    }
                    if (!wList.contains(lastPkgName)) {
                        Log.i("Focus","not whitePackageNames");
                        // For a latest package outside wList, the result equals hideWindow. A
                        // backgrounded or home app gives true after hiding, and an app clearly in
                        // front gives false.
                        return hideWindow;
                    }
                    Log.i("Focus","in whitePackageNames");
                } else {
                    // Before Q there are no event checks: any filtered package missing from wList
                    // gives false.
                    for (Map.Entry<Long,UsageStats> ls : recentUsage.entrySet()) {
                        String currentName = ls.getValue().getPackageName();
                        Log.i("Focus","recent open package name:" + currentName);
                        if (phonePackageNames.contains(currentName)){
                            Log.i("Focus","phonePackageNames");
                            continue;
                        }
                        if (appContext.getPackageName().equals(currentName)) {
                            continue;
                        }
                        if (Utils.isSystemApp(currentName)) {
                            Log.i("Focus","isSystemApp");
                            boolean isAllow = true;
                            for (String query : Utils.systemBlackList) {
                                if (currentName.contains(query)) {
                                    Log.i("Focus","in systemBlackList");
                                    isAllow = false;
                                    break;
                                }
                            }
                            if (isAllow){
                                continue;
                            }
                        }
                        if (!wList.contains(currentName)) {
                            Log.i("Focus","not whitePackageNames");
                            return false;
                        } else {
                            Log.i("Focus","in whitePackageNames");
                        }
                    }
                }
            } else {
                ActivityManager am = (ActivityManager) appContext.getSystemService(Activity.ACTIVITY_SERVICE);
                // Below Lollipop the same filters run over the two most recent tasks.
                List<ActivityManager.RecentTaskInfo> ls = am.getRecentTasks(2, ActivityManager.RECENT_WITH_EXCLUDED);
                for (ActivityManager.RecentTaskInfo recentTaskInfo : ls) {
                  String currentName = recentTaskInfo.baseIntent.getComponent().getPackageName();
                  Log.i("Focus","recent open package name:"+ currentName);
                  if (phonePackageNames.contains(currentName)){
                        continue;
                  }
                    if (appContext.getPackageName().equals(currentName)) {
                        continue;
                    }
                    boolean isAllow = true;
                    if (Utils.isSystemApp(currentName)) {
                        for (String query : Utils.systemBlackList) {
                            if (currentName.contains(query)) {
                                Log.i("Focus","in blackList");
                                isAllow = false;
                                break;
                            }
                        }
                        if (isAllow){
                            continue;
                        }
                    }
                    if (!wList.contains(currentName)) {
                        return false;
                    }
                }
            }
        return true;
    }

        /**
         * Reverses the other checks: returns true as soon as any package used in the window is in
         * wList, scanning in ascending last-used order. On Q and later, notification-only packages
         * are skipped; there are no dialer or system-app filters. Returns false when nothing
         * matches, stats is null, or the window is empty.
         */
        public boolean handleQueryUseWhiteList(long checkTime) {
            int sdkInt = Build.VERSION.SDK_INT;
            Log.i("Focus","handleQueryUseWhiteList checkTime = " + checkTime);
            if (wList == null){
                Log.e("Focus","applyQueryUsageStats Fail: whitePackageNames nullReference");
                return false;
            }
            if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
                long time = System.currentTimeMillis();
                long startTime = time - checkTime;
                UsageStatsManager usageStatsManager = (UsageStatsManager) appContext.getSystemService(Context.USAGE_STATS_SERVICE);
                List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, startTime, time);
                Log.d(TAG, "stats = " + stats);
                if (stats != null) {
                    // 按最后使用时间用TreeMap排序
                    SortedMap<Long, UsageStats> recentUsage = new TreeMap<>();
                    for (UsageStats usageStats : stats) {
                        if (usageStats.getLastTimeUsed() < startTime){
                            continue;
                        }
                        recentUsage.put(usageStats.getLastTimeUsed(), usageStats);
                    }
                    Log.d(TAG, "recentUsage = " + recentUsage);
                    if (!recentUsage.isEmpty()) {
                          if (sdkInt >= Build.VERSION_CODES.Q) {
                              ArrayList<Event> eventArray = getAllEvents(usageStatsManager.queryEvents(startTime,time));
                              for (Map.Entry<Long, UsageStats> ls : recentUsage.entrySet()) {
                                  String currentName = ls.getValue().getPackageName();
                                  Log.i("Focus", "recent open package name:" + currentName);
                                  if (checkIsNotification(eventArray, currentName, time)) {
                                      continue;
                                  } else {
                                      if (wList.contains(currentName)) {
                                          Log.i("Focus", "in whitePackageNames");
                                          return true;
                                      }
                                  }
                              }
                          }else {
                              for (Map.Entry<Long, UsageStats> ls : recentUsage.entrySet()) {
                                  String currentName = ls.getValue().getPackageName();
                                  Log.i("Focus", "recent open package name:" + currentName);
                                  if (wList.contains(currentName)) {
                                      Log.i("Focus", "in whitePackageNames");
                                      return true;
                                  }
                              }
                          }
                    }
                }
            } else {
                ActivityManager am = (ActivityManager) appContext.getSystemService(Activity.ACTIVITY_SERVICE);
                // Below Lollipop, the two most recent tasks are checked for a wList entry.
                List<ActivityManager.RecentTaskInfo> ls = am.getRecentTasks(2, ActivityManager.RECENT_WITH_EXCLUDED);
                for (ActivityManager.RecentTaskInfo recentTaskInfo : ls) {
                    String currentName = recentTaskInfo.baseIntent.getComponent().getPackageName();
                    Log.i("Focus","recent open package name:"+ currentName);
                    if (wList.contains(currentName)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Reads this uid's app-op mode for usage stats; only MODE_ALLOWED counts as granted, so
         * any other mode, including MODE_DEFAULT, gives false.
         */
        public boolean checkForPermission() {
            AppOpsManager appOps = (AppOpsManager) appContext.getSystemService(Context.APP_OPS_SERVICE);
            if (appOps == null){
                Log.e(TAG,"checkForPermission appOpsManager null");
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    int mode = 0;
                    // From Q on, unsafeCheckOpNoThrow is used, and checkOpNoThrow before that;
                    // both return a mode instead of throwing for a denied op.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        mode = appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                                appContext.getPackageName());
                    } else {
                        mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                                appContext.getPackageName());
                    }
                    boolean granted = mode == AppOpsManager.MODE_ALLOWED;
                    Log.e(TAG,"checkForPermission allow: "+granted);
                    return granted;
                } catch (Exception e) {
                    Log.e(TAG,"checkForPermission error: " + e);
                    // Any exception from the check is reported as not granted.
                    return false;
                }
            } else {
                Log.e(TAG,"checkForPermission below api 21");
                return false;
            }
        }

        /**
         * Only acts above API 21. It first opens the Usage Access settings scoped to this package
         * through a package: URI. If that start throws, it retries without the URI through
         * startActivityForResult with the stored request code, which needs appContext to be an
         * Activity.
         */
        public void applyPermission(int requestCode) {
            this.requestCode = requestCode;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                try {
                    Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                    intent.setData(Uri.fromParts("package", appContext.getPackageName(), null));
                    appContext.startActivity(intent);
                } catch (Exception e) {
                    Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    Activity activity = (Activity) appContext;
                    activity.startActivityForResult(intent, requestCode);
                }
            }
        }
        /**
         * Returns the last code given to applyPermission, or 1000 if it was never called.
         */
        public int getRequestCode(){
            return  requestCode;
        }
}
