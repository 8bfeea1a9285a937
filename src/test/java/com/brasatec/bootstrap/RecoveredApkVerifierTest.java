package com.brasatec.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecoveredApkVerifierTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        UnityPlayer.currentActivity = null;
    }

    @Test
    public void canRequestPackageInstallsFollowsTheDeviceSetting() {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(RecoveredApkVerifier.canRequestPackageInstalls());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertFalse(RecoveredApkVerifier.canRequestPackageInstalls());
    }

    @Test
    public void openUnknownSourcesSettingsOpensThisPackagesPage() {
        RecoveredApkVerifier.openUnknownSourcesSettings();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.getAction());
        assertEquals("package:com.brasatec.bootstrap", started.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
    }

    @Test
    public void withoutAUnityActivityNothingHappens() {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        UnityPlayer.currentActivity = null;
        assertEquals("Android activity is unavailable.",
            RecoveredApkVerifier.verifyArchive("/data/game.apk", "com.example.game", 7, ""));
        assertFalse(RecoveredApkVerifier.canRequestPackageInstalls());
        RecoveredApkVerifier.openUnknownSourcesSettings();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
