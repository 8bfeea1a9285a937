/*
 * Checks RecoveredApkVerifier under Robolectric. Each test builds a UnityPlayerActivity, whose
 * onCreate makes it UnityPlayer.currentActivity, and the verifier is expected to answer through
 * that activity's shadowed package manager. The archive helper registers what that package manager
 * reports for the fixed APK path, so a test can change the package, version or signers between
 * calls and then read the returned string, where an empty string means the archive passed.
 * tearDown clears the static activity so that one test's activity cannot reach the next test.
 */
package com.brasatec.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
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
    private static final String APK = "/downloads/game.apk";
    /** SHA-256 of the certificate bytes {1, 2, 3}. */
    private static final String FINGERPRINT =
        "039058c6f2c0cb492c533b0a4d14ef77cc0f78abccced5287d84a1a2011cfb81";

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        UnityPlayer.currentActivity = null;
    }

    /** Says what Android reads from the archive at APK; null signers: no signing info at all. */
    private void archive(String packageName, long versionCode, Signature... signers) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        // A null varargs array leaves signingInfo unset, which the tests expect to read as missing
        // signing information; an empty array still sets a SigningInfo, only with no signatures.
        if (signers != null) {
            info.signingInfo = new SigningInfo();
            shadowOf(info.signingInfo).setSignatures(signers);
        }
        // Each call replaces the registration for APK, so every later assertion sees only the
        // latest archive.
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(APK, info);
    }

    private static String verify(String apkPath, String fingerprint) {
        // Every check expects the same package and version 7, so only the registered archive and
        // the fingerprint vary between assertions.
        return RecoveredApkVerifier.verifyArchive(apkPath, "com.example.game", 7, fingerprint);
    }

    @Test
    public void aMatchingArchivePassesHoweverTheFingerprintIsWritten() {
        archive("com.example.game", 7, new Signature(new byte[] {1, 2, 3}));
        assertEquals("", verify(APK, FINGERPRINT));
        // The same fingerprint in upper case with colons between byte pairs (ab12 becomes AB:12)
        // must also match; the lookahead keeps a separator from being added after the last pair.
        assertEquals("", verify(APK, FINGERPRINT.toUpperCase().replaceAll("(..)(?!$)", "$1:")));
        assertEquals("", verify(APK, FINGERPRINT.replaceAll("(..)(?!$)", "$1 ")));
    }

    @Test
    public void eachFailedCheckGivesItsOwnReason() {
        Signature signer = new Signature(new byte[] {1, 2, 3});
        Signature other = new Signature(new byte[] {4, 5, 6});
        assertEquals("APK path is empty.", verify("", FINGERPRINT));
        // Nothing is registered for this path, so the package manager has no archive info to give
        // back and the parse failure is expected.
        assertEquals("Android could not parse the downloaded APK.", verify("/downloads/none.apk", FINGERPRINT));
        archive("com.example.other", 7, signer);
        assertEquals("Downloaded APK package identity is invalid.", verify(APK, FINGERPRINT));
        archive("com.example.game", 8, signer);
        assertEquals("Downloaded APK version does not match update policy.", verify(APK, FINGERPRINT));
        archive("com.example.game", 7, (Signature[]) null);
        assertEquals("Downloaded APK signing information is missing.", verify(APK, FINGERPRINT));
        archive("com.example.game", 7);
        assertEquals("Downloaded APK has no signing certificate.", verify(APK, FINGERPRINT));
        // A matching signer next to a second, unknown one is still expected to be untrusted.
        archive("com.example.game", 7, signer, other);
        assertEquals("Downloaded APK signer certificate is not trusted.", verify(APK, FINGERPRINT));
        archive("com.example.game", 7, other);
        // Dropping two hex digits leaves 62 characters, and the format error is expected ahead of
        // the untrusted signer registered just above.
        assertEquals("Expected APK signer fingerprint is invalid.", verify(APK, FINGERPRINT.substring(2)));
        assertEquals("Downloaded APK signer certificate is not trusted.", verify(APK, FINGERPRINT));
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
        // The page is expected for the app's own package, not the game's package under test.
        assertEquals("package:com.brasatec.bootstrap", started.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
    }

    @Test
    public void withoutAUnityActivityNothingHappens() {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Clearing the activity after setup leaves the package manager's permission in place, so
        // the false answer and the absent start come from the missing Unity activity alone.
        UnityPlayer.currentActivity = null;
        assertEquals("Android activity is unavailable.",
            RecoveredApkVerifier.verifyArchive("/data/game.apk", "com.example.game", 7, ""));
        assertFalse(RecoveredApkVerifier.canRequestPackageInstalls());
        RecoveredApkVerifier.openUnknownSourcesSettings();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
