package com.brasatec.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class RecoveredBootstrapBridgeTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        UnityPlayer.messages.clear();
    }

    @After
    public void tearDown() {
        UnityPlayer.currentActivity = null;
    }

    private Intent nextStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void openUrlViewsTheUrlAndIgnoresAnEmptyOne() {
        RecoveredBootstrapBridge.openUrl("https://example.com/news");
        Intent started = nextStarted();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/news", started.getDataString());

        RecoveredBootstrapBridge.openUrl("");
        assertNull(nextStarted());
    }

    @Test
    public void installApkHandsTheInstallerAProviderUriOrElseAFileUri() {
        RecoveredBootstrapBridge.installApk(new File(activity.getFilesDir(), "game.apk").getPath());
        Intent started = nextStarted();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("content://com.brasatec.bootstrap.bootstrapfiles/files/game.apk", started.getDataString());
        assertEquals("application/vnd.android.package-archive", started.getType());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, started.getFlags());

        RecoveredBootstrapBridge.installApk("/outside/game.apk");
        assertEquals("file:///outside/game.apk", nextStarted().getDataString());

        RecoveredBootstrapBridge.installApk("");
        assertNull(nextStarted());
    }

    @Test
    public void restartAppSchedulesTheLauncherFinishesAndExitsWithZero() {
        final int[] status = {-1};
        SecurityManager previous = System.getSecurityManager();
        // Runtime.exit would end the test JVM: the exit is refused after its status is noted.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {}

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        long before = System.currentTimeMillis();
        try {
            RecoveredBootstrapBridge.restartApp();
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(previous);
        }
        assertEquals(0, status[0]);
        assertTrue(activity.isFinishing());

        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals(AlarmManager.RTC, alarm.type);
        long ahead = alarm.triggerAtTime - before;
        assertTrue("alarm " + ahead + " ms ahead", ahead >= 250 && ahead < 2000);
        assertEquals(new ComponentName(activity, UnityPlayerActivity.class),
            shadowOf(alarm.operation).getSavedIntent().getComponent());
    }

    @Test
    public void withoutAUnityActivityNothingHappens() {
        UnityPlayer.currentActivity = null;
        RecoveredBootstrapBridge.openUrl("https://example.com/news");
        RecoveredBootstrapBridge.installApk(activity.getFilesDir() + "/game.apk");
        RecoveredBootstrapBridge.restartApp();
        RecoveredBootstrapBridge.pickImage("Feedback", "OnImagePicked");
        assertNull(nextStarted());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(UnityPlayer.messages.isEmpty());
        assertFalse(activity.isFinishing());
    }
}
