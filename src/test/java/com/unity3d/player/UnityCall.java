/*
 * Holds the helpers AndroidShareTest builds on, plus run(), which is driven by system properties.
 * run sets the locale before launch so the activity is created with it. It then adds a signature
 * and a TapTap install if asked, calls the named public method by reflection, and grants any
 * pending permission request so the result reaches the activity. Finally it prints every intent
 * the activity started, including intents nested inside extras.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the host's part for one call of AndroidShare, as Unity and Android do, and prints
 * what came back. Surefire runs it only when named: mvn -q test -Dtest=UnityCall -Dcall=onPress -Darg=hi
 */
@RunWith(RobolectricTestRunner.class)
public class UnityCall {

    static AndroidShare launch() {
        // setup() moves the activity through create, start and resume until it is visible, so
        // onCreate has already run when this returns.
        return Robolectric.buildActivity(AndroidShare.class).setup().get();
    }

    /** Makes the bytes the signing certificate of the app's own package, as on a device. */
    static void sign(Activity activity, byte[] certificate) {
        // This replaces the signatures in the package info that the shadow package manager returns
        // later, so GetSignMd5Str reads these bytes.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .signatures = new Signature[]{new Signature(certificate)};
    }

    static void installTaptap(Activity activity) {
        ComponentName main = new ComponentName("com.taptap", "com.taptap.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering the component together with a MAIN/LAUNCHER filter makes a launch-intent
        // lookup for com.taptap find it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** Gives each permission of the request just made the result, as Android does once the user chose. */
    static PermissionsRequest answer(Activity activity, int result) {
        // This must follow a permission request; with none, request is null and the next line
        // throws.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        // Consumes the permission intent the activity started, so run will not print it later.
        // Android then passes the names and results to onRequestPermissionsResult with the
        // original request code.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return request;
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        if (System.getProperty("locale") != null) {
            RuntimeEnvironment.setQualifiers(System.getProperty("locale"));
        }
        AndroidShare activity = launch();
        if (System.getProperty("cert") != null) {
            sign(activity, Files.readAllBytes(Paths.get(System.getProperty("cert"))));
        }
        // Boolean.getBoolean is true only when the property "taptap" equals "true", ignoring case.
        if (Boolean.getBoolean("taptap")) {
            installTaptap(activity);
        }
        String call = System.getProperty("call");
        String arg = System.getProperty("arg");
        // With -Darg set, the method must take one String; without it, the method must take no
        // arguments. getMethod finds only public methods, and void methods return null, so nothing
        // is printed for them.
        Object result = arg == null ? AndroidShare.class.getMethod(call).invoke(activity)
                : AndroidShare.class.getMethod(call, String.class).invoke(activity, arg);
        if (result != null) {
            System.out.println("returned: " + result);
        }
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            PermissionsRequest request = answer(activity, PackageManager.PERMISSION_GRANTED);
            System.out.println("user granted " + Arrays.toString(request.requestedPermissions));
        }
        // Drains the queue of started intents in the order they were started, until the queue is
        // empty.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.print("started: ");
            print("  ", started);
        }
    }

    /**
     * Recurses into extras that are themselves intents, such as a chooser's EXTRA_INTENT,
     * indenting two more spaces at each level.
     */
    private static void print(String indent, Intent intent) {
        System.out.println(intent);
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            System.out.print(indent + key + " = ");
            if (value instanceof Intent) {
                print(indent + "  ", (Intent) value);
            } else {
                System.out.println(value);
            }
        }
    }
}
