/*
 * Checks the calls the game makes into RecoveredBootstrapBridge: opening a URL, handing an APK to
 * the installer, restarting the app and picking an image. Each test builds a UnityPlayerActivity,
 * which becomes UnityPlayer.currentActivity, calls a static bridge method, idles the main looper
 * so posted work runs, and reads what the shadows recorded: started activities, alarms or messages
 * sent to Unity. UnityPlayer.messages and FileProvider's root cache are static, so setUp clears
 * both before every test.
 */
package com.brasatec.bootstrap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RecoveredBootstrapBridgeTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Without this, messages from an earlier test would break answerPicker's expectation of
        // exactly one message.
        UnityPlayer.messages.clear();
        // FileProvider keeps each authority's roots in a static cache, but each test gets new dirs.
        Field cache = Class.forName("androidx.core.content.FileProvider").getDeclaredField("sCache");
        // setAccessible lets the reflective read of the cache field succeed whatever its access
        // modifier.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void tearDown() {
        UnityPlayer.currentActivity = null;
    }

    /**
     * The bridge's work shows up only once the main looper has run, so this idles first; null
     * means nothing was started.
     */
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
        // A path inside the files dir maps under the provider's "files" root, so filesDir/game.apk
        // becomes .../files/game.apk, and the read-grant flag lets the installer open that content
        // URI.
        assertEquals("content://com.brasatec.bootstrap.bootstrapfiles/files/game.apk", started.getDataString());
        assertEquals("application/vnd.android.package-archive", started.getType());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, started.getFlags());

        RecoveredBootstrapBridge.installApk("/outside/game.apk");
        // A path outside any provider root is expected to fall back to a plain file URI.
        assertEquals("file:///outside/game.apk", nextStarted().getDataString());

        RecoveredBootstrapBridge.installApk("");
        assertNull(nextStarted());
    }

    @Test
    public void restartAppSchedulesTheLauncherFinishesAndExitsWithZero() {
        // A one-element array lets the anonymous SecurityManager record the exit status for the
        // assertion below.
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
        // Read before the call, this is the lower bound for how far ahead the alarm was set.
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
        // Exactly one alarm is expected: a second read must find none.
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals(AlarmManager.RTC, alarm.type);
        long ahead = alarm.triggerAtTime - before;
        // For example, an alarm set 500 ms after before gives ahead = 500, inside the accepted
        // range of 250 to 1999 ms.
        assertTrue("alarm " + ahead + " ms ahead", ahead >= 250 && ahead < 2000);
        assertEquals(new ComponentName(activity, UnityPlayerActivity.class),
            shadowOf(alarm.operation).getSavedIntent().getComponent());
    }

    /** A file in the app's files dir, as the document picker would hand it over. */
    private Intent picked(String name, byte[] bytes) throws IOException {
        // Writing into the files dir puts the file under the provider's "files" root, so the
        // content URI resolves to it.
        Files.write(new File(activity.getFilesDir(), name).toPath(), bytes);
        return new Intent().setData(Uri.parse("content://com.brasatec.bootstrap.bootstrapfiles/files/" + name));
    }

    /** Answers the open image picker and returns what reached the game object. */
    private String answerPicker(int resultCode, Intent data) {
        shadowOf(Looper.getMainLooper()).idle();
        // The picker is started for a result, so it is read from the for-result queue, not through
        // nextStarted.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
        // The picker fragment, found by this tag, must be gone once its result has been handled.
        assertNull(activity.getFragmentManager().findFragmentByTag("RecoveredBootstrapImagePicker"));
        assertEquals(1, UnityPlayer.messages.size());
        // Removing the message lets a test open a second picker and again expect exactly one
        // message.
        String[] message = UnityPlayer.messages.remove(0);
        assertEquals("Feedback", message[0]);
        assertEquals("OnImagePicked", message[1]);
        return message[2];
    }

    @Test
    public void aPickedPngIsCopiedIntoTheCacheAndItsPathSentToUnity() throws IOException {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 1, 2};
        RecoveredBootstrapBridge.pickImage("Feedback", "OnImagePicked");
        String path = answerPicker(Activity.RESULT_OK, picked("photo.png", png));
        // The copy goes to the cache dir under a recovered_feedback_ prefix, and its bytes must
        // equal those of the picked file.
        assertTrue(path, path.startsWith(new File(activity.getCacheDir(), "recovered_feedback_").getPath()));
        assertTrue(path, path.endsWith(".png"));
        assertArrayEquals(png, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void anotherTypeGetsAJpgNameAndACancelSendsEmpty() throws IOException {
        RecoveredBootstrapBridge.pickImage("Feedback", "OnImagePicked");
        String path = answerPicker(Activity.RESULT_OK, picked("photo.jpeg", new byte[] {(byte) 0xff, (byte) 0xd8}));
        // A picked .jpeg file is expected to get a .jpg name for its copy.
        assertTrue(path, path.endsWith(".jpg"));

        RecoveredBootstrapBridge.pickImage("Feedback", "OnImagePicked");
        // A cancel still sends a message, with an empty string as the path.
        assertEquals("", answerPicker(Activity.RESULT_CANCELED, null));
    }

    @Test
    public void aSecondPickLeavesOnePickerOnly() {
        RecoveredBootstrapBridge.pickImage("Feedback", "OnImagePicked");
        RecoveredBootstrapBridge.pickImage("Feedback", "OnImagePicked");
        shadowOf(Looper.getMainLooper()).idle();
        // Two calls made before the looper runs must still leave a single picker fragment.
        assertEquals(1, activity.getFragmentManager().getFragments().size());
    }

    @Test
    public void withoutAUnityActivityNothingHappens() {
        // Cleared after setup, so every call below finds no Unity activity: nothing may start, no
        // picker may open, no message may reach Unity and the activity must not finish.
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
