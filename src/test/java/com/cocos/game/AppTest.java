/*
 * Runs the app under Robolectric. Usage access is set through the app-ops shadow, screen events go
 * out as real broadcasts, and time moves by idling the main looper, which runs MyService's handler
 * tasks as if seconds had passed. What the game's JS hears is read back from log lines under the
 * tag "CocosJavascriptJavaBridge", and timer restarts from MyService's own log lines. Each test
 * builds its own service through startService. tearDown destroys it, so its receiver and tasks
 * don't leak into the next test, and it resets the static Utils.isScreenLock.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents.Event;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.List;

/** The app's start and MyService's running parts, with Robolectric as the phone. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MyService> service;

    @After
    public void tearDown() {
        // Null when a test never called startService, as in the start-up test.
        if (service != null) {
            service.destroy();
        }
        // Static state outlives each test, and a lock flag left set would make the next test's
        // train timer skip its ticks.
        Utils.isScreenLock = false;
    }

    @Test
    public void startStartsServiceAndOpensUsageAccessPage() {
        // MODE_DEFAULT means no usage access, so the activity has to open the settings page to ask
        // for it.
        setUsageAccess(AppOpsManager.MODE_DEFAULT);
        AppActivity activity = Robolectric.setupActivity(AppActivity.class);
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, page.getAction());
        // The page is opened for this app's own package.
        assertEquals("package:com.cocos.game", page.getDataString());
    }

    @Test
    public void screenOffRecordsLockAndTellsJs() {
        startService();
        screen(Intent.ACTION_SCREEN_OFF);
        assertTrue(Utils.isScreenLock);
        // The clock does not move between broadcast and check, so the stored time equals now
        // exactly.
        assertEquals(ShadowSystem.currentTimeMillis(), Utils.lockTimeStamp);
        assertTrue(jsHeard("actionScreenOff"));
    }

    @Test
    public void screenOnAddsLockedSecondsToTrainTime() {
        startService();
        screen(Intent.ACTION_SCREEN_OFF);
        // Ninety locked seconds, which trainTask skips because isScreenLock is set.
        idle(90);
        screen(Intent.ACTION_SCREEN_ON);
        assertTrue(jsHeard("actionScreenOn"));
        screen(Intent.ACTION_USER_PRESENT);
        idle(1);
        // 90 locked seconds added on unlock plus one tick after idle(1) gives 91.
        assertTrue(jsHeard("\"trainTime\",\"91\""));
    }

    @Test
    public void unlockTellsJsRestartsQueryTimerAndAddsSecondsSinceScreenOn() {
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        startService();
        screen(Intent.ACTION_SCREEN_OFF);
        screen(Intent.ACTION_SCREEN_ON);
        idle(30);
        // Clearing first means the next assertion sees only the restart caused by the unlock, not
        // the one from onCreate.
        ShadowLog.clear();
        screen(Intent.ACTION_USER_PRESENT);
        assertTrue(jsHeard("actionScreenPresent"));
        assertTrue(ShadowLog.getLogsForTag("MyService").stream().anyMatch(l -> l.msg.equals("continueToQueryUsageStatsTimer: 1000")));
        idle(1);
        // No time passed between screen off and on, so only the 30 seconds since screen on count,
        // plus one tick: 31.
        assertTrue(jsHeard("\"trainTime\",\"31\""));
    }

    @Test
    public void backgroundAppHearsScreenEventsOnlyWithUsageAccessAndNoScreenOn() {
        startService();
        ActivityManager.RunningAppProcessInfo process =
                new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        // A cached process is not foreground, so Utils.checkIsInForeGround returns false for this
        // app.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
        setUsageAccess(AppOpsManager.MODE_DEFAULT);
        // Without usage access, this background app ignores screen off, and the lock flag stays
        // false.
        screen(Intent.ACTION_SCREEN_OFF);
        assertFalse(Utils.isScreenLock);
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        screen(Intent.ACTION_SCREEN_OFF);
        // With access, screen off is heard, but screen on from the background is not passed to JS.
        screen(Intent.ACTION_SCREEN_ON);
        assertTrue(Utils.isScreenLock);
        assertTrue(jsHeard("actionScreenOff"));
        assertFalse(jsHeard("actionScreenOn"));
    }

    @Test
    public void queryTimerShowsPopupForOtherAppAndLauncherHidesIt() {
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.launcher";
        // Registers a home activity so Utils.isHome recognizes this package as a launcher.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        startService();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // Used 500 ms ahead of now, so the check that runs one second later, looking back one
        // second, finds it inside its window.
        PhoneUsageStatsTest.used(app, "com.example.game", ShadowSystem.currentTimeMillis() + 500, Event.ACTIVITY_RESUMED);
        idle(1);
        // Another app in front adds one overlay view.
        assertEquals(1, windows.getViews().size());
        PhoneUsageStatsTest.used(app, "com.example.launcher", ShadowSystem.currentTimeMillis() + 500, Event.ACTIVITY_RESUMED);
        idle(1);
        // The launcher in front removes it again.
        assertEquals(0, windows.getViews().size());
    }

    /**
     * Package-visible so PhoneUsageStatsTest reuses it.
     */
    static void setUsageAccess(int mode) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), mode);
    }

    private void startService() {
        // Only onCreate runs, which is enough to register the receiver and post both timers.
        service = Robolectric.buildService(MyService.class).create();
    }

    private void screen(String action) {
        app.sendBroadcast(new Intent(action));
        // Delivers the broadcast at once without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle(int seconds) {
        // Moves the clock and runs every handler task due in that span, e.g. one trainTask tick
        // per second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static boolean jsHeard(String text) {
        // Matches a fragment of the logged script, e.g. "\"trainTime\",\"91\"" as JSONObject.quote
        // writes key and value.
        return ShadowLog.getLogsForTag("CocosJavascriptJavaBridge").stream().anyMatch(l -> l.msg.contains(text));
    }
}
