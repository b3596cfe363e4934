/*
 * Bridges a Unity game to Android features: it shares text or a stored PNG through the system
 * chooser, checks storage and location permissions, fingerprints the app's signing certificate and
 * reports the device language. Results go back to the Unity object "Canvas" through
 * UnityPlayer.UnitySendMessage. A permission check either replies at once or starts a request, and
 * onRequestPermissionsResult sends the same reply once that request completes. onCreate installs
 * the VM policy that onShareScore's file URIs rely on.
 */
package com.unity3d.player;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.internal.support.google.view.AbroadImageView;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AndroidShare extends UnityPlayerActivity {

    /**
     * These tell onRequestPermissionsResult which check started the request. As final fields set
     * to constants, they can serve as switch case labels.
     */
    private final int readRequestCode = 1;
    private final int localRequestCode = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This runs before super.onCreate and jkduv runs after it, so keep both calls on their own
        // side of the Unity setup.
        AbroadImageView.sbco(this);
        super.onCreate(savedInstanceState);
        Log.d("tk2048", "onCreate: main unity activity");
        // 允许严苛模式
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        // The policy is installed from a fresh builder, which replaces any earlier VM policy. The
        // later detectFileUriExposure call changes only the builder, not the installed policy.
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        AbroadImageView.jkduv(this);
    }

    // 分享文本
    public void onPress(String data) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "选择分享方式");
        intent.putExtra(Intent.EXTRA_TEXT, data);
        // The chooser title is taken from the activity title, not from the subject extra.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(intent, this.getTitle()));
    }

    // 分享图片
    public void onShareScore(String data) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The data is a bare file name: "score1" gives <external
        // storage>/Pictures/Ralvanor/score1.png.
        String path = Environment.getExternalStorageDirectory().getPath() + "/Pictures/Ralvanor/" + data + ".png";
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        intent.setType("image/*");
        startActivity(Intent.createChooser(intent, "分享战绩"));
    }

    // 检查读写权限
    public void onCheckWriteRequest() {
        // Three paths: already granted replies at once, rationale needed replies without asking,
        // and otherwise it requests write and read access under code 1 with the reply sent later.
        // Unity gets the same message in every path, so it signals that the check finished, not
        // that access was granted.
        if (ContextCompat.checkSelfPermission(AndroidShare.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(AndroidShare.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                UnityPlayer.UnitySendMessage("Canvas", "CheckSelfReadPermissionEnd", "");
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE},
                        readRequestCode);
            }
        } else {
            UnityPlayer.UnitySendMessage("Canvas", "CheckSelfReadPermissionEnd", "");
        }
    }

    // 检查定位权限
    public void onCheckLocalRequest() {
        // This follows the same three-path flow as the storage check, but for fine location under
        // code 2.
        if (ContextCompat.checkSelfPermission(AndroidShare.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(AndroidShare.this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                UnityPlayer.UnitySendMessage("Canvas", "CheckSelfLocalPermissionEnd", "");
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION},
                        localRequestCode);
            }
        } else {
            UnityPlayer.UnitySendMessage("Canvas", "CheckSelfLocalPermissionEnd", "");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // grantResults is never inspected, so Unity is notified whether the user granted or denied
        // access. Unknown codes only reach super.
        switch (requestCode) {
            case readRequestCode:
                Log.d("TK_2048", "onRequestPermissionsResult: Read success");
                UnityPlayer.UnitySendMessage("Canvas", "CheckSelfReadPermissionEnd", "");
                break;
            case localRequestCode:
                Log.d("TK_2048", "onRequestPermissionsResult: Local success");
                UnityPlayer.UnitySendMessage("Canvas", "CheckSelfLocalPermissionEnd", "");
                break;

        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //获取当前应用的MD5签名
    public String GetSignMd5Str() {
        try {
            PackageInfo packageinfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageinfo.signatures;
            // Only the first signing certificate is fingerprinted.
            byte[] certificate = signatures[0].toByteArray();
            String md5str = EncryptionMD5(certificate).toUpperCase();
            StringBuilder sBuilder = new StringBuilder();
            // A colon goes before every even index after zero, so "A1B2C3" becomes "A1:B2:C3". If
            // the package lookup fails, the method returns "".
            for (int i = 0; i < md5str.length(); i++) {
                if (i > 0 && i % 2 == 0)
                    sBuilder.append(':');
                sBuilder.append(md5str.charAt(i));
            }

            return sBuilder.toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return "";
    }

    public static String EncryptionMD5(byte[] bytes) {
        StringBuffer hex = new StringBuffer();
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update(bytes);
            byte[] digest = md5.digest();
            for (int i = 0; i < digest.length; i++) {
                // Masking turns a negative byte into 0–255. Single hex digits are zero-padded, so
                // 0x0A gives "0a", and the 16-byte digest becomes 32 lowercase characters. If MD5
                // is unavailable, the result is "".
                int c = digest[i] & 0xFF;

                if (Integer.toHexString(c).length() == 1) {
                    hex.append("0");
                    hex.append(Integer.toHexString(c));
                } else {
                    hex.append(Integer.toHexString(c));
                }
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return hex.toString();

    }

    // 启动Tap Tap
    public void StartLaunchTaptap() {
        // This returns null when that package is not installed, and then nothing is launched.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.taptap");
        if (launchIntent != null) {
            startActivity(launchIntent);
        }
    }

    // 获取关于oaid信息
    public void onGetOAID() {
    }

    // 获取本地语言类型
    public void onGetLocalLanguageType() {
        // getLanguage gives a code such as "en" without the region part.
        UnityPlayer.UnitySendMessage("Canvas", "GetLanguageType", getApplicationContext().getResources().getConfiguration().locale.getLanguage());
    }
}
