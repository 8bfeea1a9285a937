/*
 * Gives Unity code static entry points. They hand a downloaded APK to the system installer,
 * restart the app, open a URL, and let the user pick an image whose copied path is sent back to a
 * named Unity object. Each finds the current activity by reading the Unity player's
 * currentActivity field through reflection and does nothing without it. For an image, pickImage
 * adds a view-less ImagePickerFragment on the UI thread and calls open. The fragment starts the
 * document picker, copies the chosen image into the cache directory in onActivityResult, reports
 * the path (or "") through UnitySendMessage, and removes itself.
 */
package com.brasatec.bootstrap;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

public final class RecoveredBootstrapBridge {
    /**
     * Lets pickImage find and replace a picker fragment left over from an earlier call.
     */
    private static final String IMAGE_PICKER_TAG =
        "RecoveredBootstrapImagePicker";

    private RecoveredBootstrapBridge() {}

    public static void installApk(final String apkPath) {
        final Activity activity = getUnityActivity();
        if (activity == null || apkPath == null || apkPath.length() == 0) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                File apk = new File(apkPath);
                Uri uri = getFileProviderUri(activity, apk);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                // The read-URI grant lets the package installer read the content URI produced by
                // getFileProviderUri.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * If there is no launch intent, returns without exiting. Otherwise it schedules the launch
     * intent 250 ms ahead, then finishes and kills the process. Without an alarm service the app
     * still exits, just without relaunching.
     */
    public static void restartApp() {
        Activity activity = getUnityActivity();
        if (activity == null) return;

        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (launch == null) return;

        PendingIntent pending = PendingIntent.getActivity(
            activity,
            0,
            launch,
            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarm = (AlarmManager)activity.getSystemService(Activity.ALARM_SERVICE);
        if (alarm != null) {
            alarm.set(AlarmManager.RTC, System.currentTimeMillis() + 250, pending);
        }

        activity.finish();
        // The alarm must already be registered here, because exit ends the process immediately.
        Runtime.getRuntime().exit(0);
    }

    public static void openUrl(String url) {
        Activity activity = getUnityActivity();
        if (activity == null || url == null || url.length() == 0) return;
        // Unlike installApk and pickImage, this starts the activity on the calling thread.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(intent);
    }

    public static void pickImage(final String objectName, final String methodName) {
        final Activity activity = getUnityActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentManager manager = activity.getFragmentManager();
                // Removing any old picker first, and running that removal now, means the tag
                // lookup finds only the new fragment afterwards.
                Fragment old = manager.findFragmentByTag(IMAGE_PICKER_TAG);
                if (old != null) {
                    manager.beginTransaction().remove(old).commitAllowingStateLoss();
                    manager.executePendingTransactions();
                }
                ImagePickerFragment fragment = new ImagePickerFragment();
                fragment.configure(objectName, methodName);
                manager.beginTransaction()
                    .add(fragment, IMAGE_PICKER_TAG)
                    .commitAllowingStateLoss();
                // Running the add now attaches the fragment before open calls
                // startActivityForResult.
                manager.executePendingTransactions();
                fragment.open();
            }
        });
    }

    private static Activity getUnityActivity() {
        try {
            Class<?> playerClass = Class.forName("com.unity3d.player.UnityPlayer");
            return (Activity)playerClass.getField("currentActivity").get(null);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Asks androidx FileProvider for a content URI under the authority "<package
     * name>.bootstrapfiles", e.g. "com.example.game.bootstrapfiles". If the class, method or call
     * fails, it falls back to a plain file URI.
     */
    private static Uri getFileProviderUri(Activity activity, File file) {
        try {
            Class<?> fileProviderClass = Class.forName("androidx.core.content.FileProvider");
            Method getUriForFile = fileProviderClass.getMethod(
                "getUriForFile",
                Context.class,
                String.class,
                File.class);
            return (Uri)getUriForFile.invoke(
                null,
                activity,
                activity.getPackageName() + ".bootstrapfiles",
                file);
        } catch (Exception ignored) {
            return Uri.fromFile(file);
        }
    }

    /**
     * Failures are swallowed, so the callback is simply not delivered when Unity's player class is
     * absent.
     */
    private static void sendUnityMessage(String objectName, String methodName, String payload) {
        try {
            Class<?> playerClass = Class.forName("com.unity3d.player.UnityPlayer");
            Method sendMessage = playerClass.getMethod(
                "UnitySendMessage",
                String.class,
                String.class,
                String.class);
            sendMessage.invoke(null, objectName, methodName, payload);
        } catch (Exception ignored) {
        }
    }

    /**
     * configure must run before open, since complete only reports back when both callback names
     * are set.
     */
    public static final class ImagePickerFragment extends Fragment {
        /**
         * Used to ignore results from other requests in onActivityResult.
         */
        private static final int REQUEST_IMAGE = 4172;

        private String callbackObject;
        private String callbackMethod;

        public void configure(String objectName, String methodName) {
            callbackObject = objectName;
            callbackMethod = methodName;
        }

        public void open() {
            try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_IMAGE);
            } catch (Exception ignored) {
                // Even if the picker cannot start, Unity still gets an empty-string callback and
                // the fragment removes itself.
                complete("");
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode != REQUEST_IMAGE) return;
            String payload = "";
            // A cancelled pick, or a result without a URI, reports "".
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                payload = copyToCache(data.getData());
            }
            complete(payload);
        }

        private String copyToCache(Uri source) {
            Activity activity = getActivity();
            if (activity == null || source == null) return "";
            String type = activity.getContentResolver().getType(source);
            // Only an exact "image/png" type gets ".png". Any other type, including null, gets
            // ".jpg".
            String extension = "image/png".equals(type) ? ".png" : ".jpg";
            File destination = new File(
                activity.getCacheDir(),
                "recovered_feedback_" + System.currentTimeMillis() + extension);
            try (InputStream input = activity.getContentResolver().openInputStream(source);
                 FileOutputStream output = new FileOutputStream(destination)) {
                if (input == null) return "";
                byte[] buffer = new byte[16384];
                int read;
                // Copies in 16 KB chunks until read returns -1 at end of stream (or 0).
                while ((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                }
                // This absolute path is the payload sent to Unity.
                return destination.getAbsolutePath();
            } catch (Exception ignored) {
                return "";
            }
        }

        /**
         * A null payload is sent as "". The fragment removes itself whether or not a callback was
         * sent, allowing state loss so removal works after the activity saved its state.
         */
        private void complete(String payload) {
            if (callbackObject != null && callbackMethod != null) {
                sendUnityMessage(callbackObject, callbackMethod, payload == null ? "" : payload);
            }
            FragmentManager manager = getFragmentManager();
            if (manager != null) {
                manager.beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }
}
