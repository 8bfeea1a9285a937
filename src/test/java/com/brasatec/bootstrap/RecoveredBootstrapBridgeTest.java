package com.brasatec.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
    public void withoutAUnityActivityNothingHappens() {
        UnityPlayer.currentActivity = null;
        RecoveredBootstrapBridge.openUrl("https://example.com/news");
        RecoveredBootstrapBridge.installApk(activity.getFilesDir() + "/game.apk");
        RecoveredBootstrapBridge.restartApp();
        RecoveredBootstrapBridge.pickImage("Feedback", "OnImagePicked");
        assertNull(nextStarted());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(UnityPlayer.messages.isEmpty());
        assertEquals(false, activity.isFinishing());
    }
}
