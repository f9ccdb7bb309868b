/*
 * Checks PhoneUsageStats' decisions over a one-minute look-back, with Robolectric's usage stats,
 * app ops and package manager standing in for the phone. Tests record uses through used, which
 * adds a daily usage-stats entry and one event of a chosen type for a package. They set up system
 * apps and dialer or launcher intents through the package manager shadow. setUp sets
 * Utils.appContext, which the system-app and home checks read. The static white list is emptied
 * after each test so additions don't carry over.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents.Event;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;

/** The usage checks, with Robolectric's usage stats, app ops and package manager as the phone. */
@RunWith(RobolectricTestRunner.class)
public class PhoneUsageStatsTest {
    /**
     * Look-back span in ms passed to every check.
     */
    private static final long MINUTE = 60_000;
    private final Application app = RuntimeEnvironment.getApplication();
    /** Each use gets its own time: the checks keep one package per last-used time. */
    private long lastUse;

    @Before
    public void setUp() {
        // MyService sets this when the app starts.
        Utils.appContext = app;
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        // Half a minute back, so it lies inside the one-minute window with room for many
        // one-second steps before reaching now.
        lastUse = ShadowSystem.currentTimeMillis() - MINUTE / 2;
    }

    @After
    public void tearDown() {
        PhoneUsageStats.wList.clear();
    }

    @Test
    public void loginCheckPassesOverWhiteListedDialerOwnAndSystemAppsOnly() {
        // A white-listed package, one of four kinds the login check passes over.
        PhoneUsageStats.wList.add("com.example.white");
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.example.dialer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL), dialer);
        installSystemApp("com.example.settings");
        PhoneUsageStats stats = new PhoneUsageStats(app);
        // One use per package, a second apart, so each gets its own last-used time.
        for (String pkgName : new String[] {"com.example.white", "com.example.dialer", app.getPackageName(), "com.example.settings"}) {
            used(app, pkgName, lastUse += 1000, Event.ACTIVITY_RESUMED);
        }
        // Only passed-over apps used so far, so the check passes.
        assertTrue(stats.handleLoginQueryUsageStats(MINUTE));
        used(app, "com.example.game", lastUse += 1000, Event.ACTIVITY_RESUMED);
        // One ordinary app added makes it fail.
        assertFalse(stats.handleLoginQueryUsageStats(MINUTE));
    }

    @Test
    public void loginCheckCountsBlackListedSystemApp() {
        // A system app whose name contains "browser", a fragment in Utils.systemBlackList.
        installSystemApp("com.android.browser");
        used(app, "com.android.browser", lastUse, Event.ACTIVITY_RESUMED);
        // Despite being a system app, the black-listed fragment makes it count against the check.
        assertFalse(new PhoneUsageStats(app).handleLoginQueryUsageStats(MINUTE));
    }

    @Test
    public void loginCheckPassesOverAppSeenOnlyThroughItsNewestNotification() {
        // The only event for this package is of type 12, not ACTIVITY_RESUMED.
        used(app, "com.example.chat", lastUse, 12);
        assertTrue(new PhoneUsageStats(app).handleLoginQueryUsageStats(MINUTE));
    }

    @Test
    public void whiteListCheckNeedsAWhiteListedApp() {
        PhoneUsageStats stats = new PhoneUsageStats(app);
        used(app, "com.example.game", lastUse += 1000, Event.ACTIVITY_RESUMED);
        // No white-listed app has been used yet.
        assertFalse(stats.handleQueryUseWhiteList(MINUTE));
        PhoneUsageStats.wList.add("com.example.white");
        used(app, "com.example.white", lastUse += 1000, Event.ACTIVITY_RESUMED);
        // After a white-listed app is used, the check passes.
        assertTrue(stats.handleQueryUseWhiteList(MINUTE));
    }

    @Test
    public void queryCheckFailsOnlyForOtherAppInFront() {
        PhoneUsageStats stats = new PhoneUsageStats(app);
        // Nothing used in the window, so the check passes.
        assertTrue(stats.handleQueryUsageStats(MINUTE));
        used(app, "com.example.game", lastUse, Event.ACTIVITY_RESUMED);
        // Another app resumed inside the window fails it.
        assertFalse(stats.handleQueryUsageStats(MINUTE));
    }

    @Test
    public void permissionIsCheckedAndRequestedFromTheActivity() {
        AppTest.setUsageAccess(AppOpsManager.MODE_ALLOWED);
        // An activity context, so applyPermission can start the settings page from it.
        AppActivity activity = Robolectric.setupActivity(AppActivity.class);
        PhoneUsageStats stats = new PhoneUsageStats(activity);
        assertTrue(stats.checkForPermission());
        // With access granted, no page was opened at start-up.
        assertNull(shadowOf(activity).getNextStartedActivity());
        AppTest.setUsageAccess(AppOpsManager.MODE_DEFAULT);
        assertFalse(stats.checkForPermission());
        // The request code given is kept and returned by getRequestCode; 7 here.
        stats.applyPermission(7);
        assertEquals(7, stats.getRequestCode());
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** Records the package as used at the given time, with one event of the given type. */
    static void used(Context context, String pkgName, long time, int eventType) {
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE));
        // First time stamp 0 and last time at the use, so the entry ends at the given time.
        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(pkgName).setFirstTimeStamp(0).setLastTimeStamp(time).setLastTimeUsed(time).build());
        // The event goes in at the same time as the stats entry.
        usage.addEvent(pkgName, time, eventType);
    }

    private void installSystemApp(String pkgName) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkgName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkgName;
        // FLAG_SYSTEM makes Utils.isSystemApp true for this package.
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
