/*
 * Exercises AndroidShare inside Robolectric and checks what it hands back to Android and to Unity:
 * started intents, permission requests, and messages logged under the Unity tag. Each test builds
 * a new activity through UnityCall.launch, drives one or more of its public methods, then reads
 * the result back from the shadows or from replies(). Permission answers and fake installs come
 * from the UnityCall helpers, so those helpers must run after the call that makes the request.
 */
package com.unity3d.player;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import com.Ralvanor.VWE.BuildConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AndroidShareTest {
    /**
     * The exact message the UnityPlayer stub logs for a reply: object "Canvas", the method name,
     * and an empty argument. This is what onCheckWriteRequest sends back, not onCheckLocalRequest.
     */
    private static final String READ_END = "Canvas.CheckSelfReadPermissionEnd()";
    private static final String LOCAL_END = "Canvas.CheckSelfLocalPermissionEnd()";

    /**
     * JUnit creates a new test instance for each test method, so every test starts with an
     * activity that is already set up and has no earlier requests or started intents.
     */
    private final AndroidShare activity = UnityCall.launch();

    /**
     * Every UnitySendMessage call becomes one entry here, kept in call order, so comparing against
     * a list checks both how many replies came back and their order.
     */
    private static List<String> replies() {
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /**
     * Takes the next started intent, which must be a chooser with the given title, and returns the
     * ACTION_SEND intent it wraps. This throws a NullPointerException if nothing was started.
     */
    private Intent shared(CharSequence title) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(title, chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void startLogsOnCreate() {
        assertEquals("onCreate: main unity activity", ShadowLog.getLogsForTag("tk2048").get(0).msg);
    }

    @Test
    public void onPressSharesText() {
        activity.onPress("hello");
        Intent send = shared(activity.getTitle());
        assertEquals("text/plain", send.getType());
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("选择分享方式", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Masking with the flag checks that NEW_TASK is set, whatever other flags are also
        // present.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, send.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void onShareScoreSharesPicture() {
        activity.onShareScore("score1");
        Intent send = shared("分享战绩");
        assertEquals("image/*", send.getType());
        File picture = new File(Environment.getExternalStorageDirectory(), "Pictures/Ralvanor/score1.png");
        assertEquals(Uri.fromFile(picture), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void permissionRequestsReplyOnceAnsweredEvenIfDenied() {
        activity.onCheckWriteRequest();
        // A result carrying a request code the activity never used must produce no reply.
        activity.onRequestPermissionsResult(3, new String[0], new int[0]);
        assertTrue(replies().isEmpty());
        // The first request uses code 1 and asks for write and read storage together. A denial
        // still produces exactly one reply.
        PermissionsRequest request = UnityCall.answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(1, request.requestCode);
        assertEquals(List.of(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE), List.of(request.requestedPermissions));
        activity.onCheckLocalRequest();
        request = UnityCall.answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(2, request.requestCode);
        assertEquals(List.of(ACCESS_FINE_LOCATION), List.of(request.requestedPermissions));
        assertEquals(List.of(READ_END, LOCAL_END), replies());
    }

    @Test
    public void permissionChecksReplyAtOnceWhenGrantedOrRationaleIsShown() {
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        activity.onCheckWriteRequest();
        activity.onCheckLocalRequest();
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        shadowOf(activity.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        activity.onCheckWriteRequest();
        activity.onCheckLocalRequest();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(List.of(READ_END, LOCAL_END, READ_END, LOCAL_END), replies());
    }

    @Test
    public void signMd5OfFirstCertificateOrEmptyWithoutPackage() {
        UnityCall.sign(activity, "abc".getBytes());
        // This is the MD5 of "abc", written as uppercase hex pairs joined by colons, while
        // EncryptionMD5 returns plain lowercase hex. The second value is the MD5 of empty input.
        assertEquals("90:01:50:98:3C:D2:4F:B0:D6:96:3F:7D:28:E1:7F:72", activity.GetSignMd5Str());
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", AndroidShare.EncryptionMD5(new byte[0]));
        shadowOf(activity.getPackageManager()).removePackage(activity.getPackageName());
        // Once the package can no longer be found, the result is an empty string rather than an
        // exception.
        assertEquals("", activity.GetSignMd5Str());
    }

    @Test
    public void startLaunchTaptapOnlyWhenInstalled() {
        activity.StartLaunchTaptap();
        // Without an activity that handles the launcher intent for com.taptap, nothing is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        UnityCall.installTaptap(activity);
        activity.StartLaunchTaptap();
        assertEquals("com.taptap", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void languageTypeIsPrimaryLocale() {
        activity.onGetLocalLanguageType();
        // Robolectric's default configuration gives "en". Changing the qualifiers to "zh" makes
        // the next call report "zh".
        RuntimeEnvironment.setQualifiers("zh");
        activity.onGetLocalLanguageType();
        assertEquals(List.of("Canvas.GetLanguageType(en)", "Canvas.GetLanguageType(zh)"), replies());
    }

    @Test
    public void manifestAgreesWithBuildConfig() throws Exception {
        // The relative path resolves against the working directory, so this test expects to be run
        // from the module root.
        String manifest = Files.readString(Paths.get("src/main/AndroidManifest.xml"));
        assertTrue(manifest.contains("package=\"" + BuildConfig.APPLICATION_ID + "\""));
        assertTrue(manifest.contains("versionCode=\"" + BuildConfig.VERSION_CODE + "\""));
        assertTrue(manifest.contains("versionName=\"" + BuildConfig.VERSION_NAME + "\""));
    }
}
