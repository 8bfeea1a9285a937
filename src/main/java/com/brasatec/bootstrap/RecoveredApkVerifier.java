/*
 * Checks a downloaded APK file against an expected package name, version code and SHA-256 signer
 * fingerprint before installing it, and helps the user allow this app to install packages. Every
 * public method finds the current activity by reading the Unity player's static currentActivity
 * field through reflection, and gives up when that field is unavailable. verifyArchive does not
 * throw: it returns an empty string when all checks pass, and a readable message for the first
 * check that fails.
 */
package com.brasatec.bootstrap;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;

public final class RecoveredApkVerifier {
    private RecoveredApkVerifier() {}

    /**
     * Checks run in this order: parse, package name, version code, signer count, fingerprint. The
     * first failure returns its message at once. Any exception becomes a message naming the
     * exception's class.
     */
    public static String verifyArchive(
        String apkPath,
        String expectedPackage,
        long expectedVersionCode,
        String expectedSignerFingerprint) {
        Activity activity = getUnityActivity();
        if (activity == null) return "Android activity is unavailable.";
        if (apkPath == null || apkPath.length() == 0) return "APK path is empty.";

        try {
            PackageManager packageManager = activity.getPackageManager();
            // Android P and later report signers through SigningInfo, older releases through the
            // signatures array. The same split chooses where the signers are read from below.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
            PackageInfo info = packageManager.getPackageArchiveInfo(apkPath, flags);
            if (info == null) return "Android could not parse the downloaded APK.";
            if (expectedPackage == null || !expectedPackage.equals(info.packageName)) {
                return "Downloaded APK package identity is invalid.";
            }

            // From Android P the long version code is read. Older releases use the int versionCode
            // field.
            long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode()
                : info.versionCode;
            if (versionCode != expectedVersionCode) {
                return "Downloaded APK version does not match update policy.";
            }

            Signature[] signatures;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (info.signingInfo == null) return "Downloaded APK signing information is missing.";
                signatures = info.signingInfo.getApkContentsSigners();
            } else {
                signatures = info.signatures;
            }
            if (signatures == null || signatures.length == 0) {
                return "Downloaded APK has no signing certificate.";
            }
            // An APK with more than one content signer is rejected outright, not matched against
            // any one of them.
            if (signatures.length != 1) {
                return "Downloaded APK signer certificate is not trusted.";
            }

            // Colons and spaces are removed and the text is lowercased, so "AB:CD:…" becomes
            // "abcd…". A null fingerprint becomes "" and fails the 64-character check, since a
            // SHA-256 digest is 32 bytes, or 64 hex digits.
            String expected = normalizeHex(expectedSignerFingerprint);
            if (expected.length() != 64) return "Expected APK signer fingerprint is invalid.";
            // Compares against the lowercase hex SHA-256 of the signer certificate's encoded
            // bytes.
            if (!expected.equals(sha256(signatures[0].toByteArray()))) {
                return "Downloaded APK signer certificate is not trusted.";
            }
            return "";
        } catch (Exception exception) {
            return "APK identity verification failed: " + exception.getClass().getSimpleName();
        }
    }

    /**
     * Returns false only when there is no activity. Before Android O no per-app check is made and
     * true is returned.
     */
    public static boolean canRequestPackageInstalls() {
        Activity activity = getUnityActivity();
        if (activity == null) return false;
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
            || activity.getPackageManager().canRequestPackageInstalls();
    }

    public static void openUnknownSourcesSettings() {
        final Activity activity = getUnityActivity();
        // The per-app unknown-sources settings screen exists only from Android O, so older
        // releases do nothing.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        });
    }

    private static String sha256(byte[] data) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = digest.digest(data);
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // Masking to 0–255 makes each byte print as exactly two digits, e.g. -1 gives "ff".
            result.append(String.format("%02x", value & 0xff));
        }
        return result.toString();
    }

    private static String normalizeHex(String value) {
        return value == null ? "" : value.replace(":", "").replace(" ", "").trim().toLowerCase();
    }

    /**
     * Returns null when the Unity player class or its field cannot be read. Callers treat null as
     * "activity unavailable".
     */
    private static Activity getUnityActivity() {
        try {
            return (Activity) Class.forName("com.unity3d.player.UnityPlayer")
                .getField("currentActivity").get(null);
        } catch (Exception exception) {
            return null;
        }
    }
}
