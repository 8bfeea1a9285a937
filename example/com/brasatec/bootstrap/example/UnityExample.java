// Plays Unity's part for one call of the plug-in, under Robolectric: example/run starts it.
package com.brasatec.bootstrap.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;

import com.brasatec.bootstrap.RecoveredApkVerifier;
import com.brasatec.bootstrap.RecoveredBootstrapBridge;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.CodeSigner;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Runs under Robolectric so that android.* calls work off a device; main drives this class through
 * JUnitCore rather than a build's test task.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    private static final String ARGS = "unity.example.args";

    /** Usage: [--installs-allowed] METHOD [ARGS...] */
    public static void main(String[] args) {
        // The sandbox loads this class again, so the arguments travel as a system property.
        System.setProperty(ARGS, String.join("\0", args));
        // Android takes v1 signatures with SHA-1 digests (apksigner's for minSdkVersion < 18);
        // the JDK would treat such an archive as unsigned.
        String disabled = "jdk.jar.disabledAlgorithms";
        // Drops each SHA1 entry with the comma before it, so "MD2, SHA1 jdkCA, RSA" becomes "MD2,
        // RSA".
        Security.setProperty(disabled, Security.getProperty(disabled).replaceAll(",\\s*SHA1[^,]*", ""));
        // Both properties are set before the run starts, so the reloaded test class sees them.
        Result result = new JUnitCore().run(UnityExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Status is 0 only when the single test passed, and any traces have gone to stderr first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void call() throws Exception {
        // A limit of -1 keeps trailing empty strings, so an empty last argument still counts:
        // "m\0" splits to ["m", ""].
        List<String> args = new ArrayList<>(Arrays.asList(System.getProperty(ARGS).split("\0", -1)));
        // The flag is recognised only in first place; with no arguments at all, find("") throws.
        boolean installsAllowed = args.get(0).equals("--installs-allowed");
        if (installsAllowed) args.remove(0);
        // The first remaining argument names the method, and the rest are its arguments in order.
        Method method = find(args.remove(0));

        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Without the flag, the package manager reports that installs are not allowed.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(installsAllowed);
        // An empty path goes through as it is, so the plug-in answers it as it would on a device.
        boolean takesApk = method.getName().equals("installApk") || method.getName().equals("verifyArchive");
        if (takesApk && !args.get(0).isEmpty()) {
            // The plug-in gets the copy's path under the files dir. A source that doesn't exist
            // still gives that path, with no file behind it.
            args.set(0, copyToFilesDir(activity, args.get(0)).getPath());
        }
        if (method.getName().equals("verifyArchive")) {
            // Registers the copied archive before the call, so verifyArchive sees what Android
            // would read from it.
            readArchive(activity, args.get(0));
        }
        if (method.getName().equals("restartApp")) {
            // restartApp ends the process itself: what it left behind is printed on the way out.
            AlarmManager alarms = activity.getSystemService(AlarmManager.class);
            // The hook is the only code that still runs once restartApp has exited, because
            // nothing after invoke is reached.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                    // Shows the time left until the trigger at the moment of exit, not the time
                    // since scheduling.
                    System.out.println("alarm: in " + (alarm.triggerAtTime - System.currentTimeMillis())
                        + " ms: " + shadowOf(alarm.operation).getSavedIntent());
                }
                System.out.println("finishing: " + activity.isFinishing());
            }));
        }

        // As Unity's AndroidJavaClass.CallStatic does, each argument takes the parameter's type.
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // Only long parameters are parsed, and a non-number throws NumberFormatException.
            // Extra arguments beyond the parameters are left for the picker.
            values[i] = types[i] == long.class ? (Object) Long.parseLong(args.get(i)) : args.get(i);
        }
        Object returned = method.invoke(null, values);
        // Runs work the plug-in posted to the main thread, such as starting activities or adding
        // fragments, before the results are read.
        shadowOf(Looper.getMainLooper()).idle();

        if (method.getReturnType() == String.class) {
            // The quotes make an empty answer visible as "".
            System.out.println("returned: \"" + returned + "\"");
        } else if (method.getReturnType() != void.class) {
            System.out.println("returned: " + returned);
        }
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        if (picker != null) {
            // Plays the document picker: the chosen file, served by the app's own FileProvider
            // under the root that bootstrap_file_paths names "files", or a cancel.
            Intent picked = null;
            // One argument beyond the method's parameters names the file to pick. Without it, the
            // picker is cancelled.
            if (args.size() > types.length) {
                picked = new Intent().setData(Uri.parse("content://com.brasatec.bootstrap.bootstrapfiles/files/"
                    + copyToFilesDir(activity, args.get(types.length)).getName()));
            }
            shadowOf(activity).receiveResult(
                picker.intent, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, picked);
            // Lets the result's handling run, so its message to Unity is already recorded below.
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent started;
        // Drains every started activity, oldest first.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("started: " + describe(started));
        }
        for (String[] message : UnityPlayer.messages) {
            File payload = new File(message[2]);
            // The message may be a path. When a file exists there, its size is shown.
            System.out.println("unity: " + message[0] + "." + message[1] + "(\"" + message[2] + "\")"
                + (payload.isFile() ? " " + payload.length() + " bytes" : ""));
        }
    }

    private static Method find(String name) {
        // The bridge is searched first, and the first public method with that name wins; overloads
        // are not told apart.
        for (Class<?> owner : new Class<?>[] {RecoveredBootstrapBridge.class, RecoveredApkVerifier.class}) {
            for (Method method : owner.getMethods()) {
                if (method.getName().equals(name)) return method;
            }
        }
        throw new IllegalArgumentException("No public static method " + name);
    }

    /** Plays the game's download, or the picker's copy: the file lands in the app's files dir. */
    private static File copyToFilesDir(Activity activity, String path) throws IOException {
        File source = new File(path);
        // Only the file name is kept, so sources with the same name overwrite one copy.
        File copy = new File(activity.getFilesDir(), source.getName());
        if (source.isFile()) {
            Files.copy(source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return copy;
    }

    /**
     * Plays Android's reading of an archive, as Robolectric can't read signatures: the package and
     * version through the package manager, the certificates of its v1 (JAR) signers through
     * JarFile. An archive that Android can't parse, or that no one signed, stays unregistered.
     */
    private static void readArchive(Activity activity, String path) throws Exception {
        PackageInfo info = activity.getPackageManager().getPackageArchiveInfo(path, 0);
        // Null means Android can't parse the archive, so nothing is registered and the plug-in
        // gets Android's own answer.
        if (info == null) return;
        List<Signature> signers = new ArrayList<>();
        try (JarFile jar = new JarFile(path)) {
            JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
            // An entry's signers are known once its bytes have been read through.
            try (InputStream input = jar.getInputStream(manifest)) {
                input.readAllBytes();
            }
            CodeSigner[] codeSigners = manifest.getCodeSigners();
            // An unsigned entry gives null code signers, which the loop treats as none.
            for (int i = 0; codeSigners != null && i < codeSigners.length; i++) {
                signers.add(new Signature(
                    codeSigners[i].getSignerCertPath().getCertificates().get(0).getEncoded()));
            }
        }
        // An unsigned archive keeps no signing info, as Android would report for it.
        if (signers.isEmpty()) return;
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(signers.toArray(new Signature[0]));
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(path, info);
    }

    private static String describe(Intent intent) {
        StringBuilder line = new StringBuilder("action=" + intent.getAction());
        if (intent.getDataString() != null) line.append(" data=").append(intent.getDataString());
        if (intent.getType() != null) line.append(" type=").append(intent.getType());
        // For example, NEW_TASK with GRANT_READ_URI_PERMISSION prints as flags=0x10000001.
        return line.append(" flags=0x").append(Integer.toHexString(intent.getFlags())).toString();
    }
}
