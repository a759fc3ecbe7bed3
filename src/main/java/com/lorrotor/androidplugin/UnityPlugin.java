/*
 * Prepares storage and the native layer at startup, and requests permissions. init chooses a
 * writable directory, swaps in a staged resource directory and wipes downloaded resources when the
 * build version changes. It then gives the APK and writable paths to the native library that the
 * static initializer loads. getVersionCode supplies the version for that check.
 */
package com.lorrotor.androidplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.lorrotor.thirdpart.ThirdPartManager;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class UnityPlugin {
    private static final int RESULT_CODE_SDCARD = 10001;
    /**
     * Set by init to the external app-data path, or to the internal files directory when no
     * external storage is reported.
     */
    public static String deletePath = null;
    public static String writablePath;

    private static native void nativeSetApkPath(String str, String str2, String str3);

    public static void init(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        try {
            File filesDir = context.getFilesDir();
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            if (externalStorageDirectory == null) {
                writablePath = filesDir.getAbsolutePath();
                deletePath = writablePath;
                Log.d("writablePath", "null == fExternalFilesDir: " + writablePath);
            } else {
                deletePath = externalStorageDirectory.getAbsolutePath() + "/Android/data/" + applicationInfo.packageName + "/";
                Log.d("writablePath", "sExternalDataDir: " + deletePath);
                File file = new File(deletePath);
                // Below Android 6.0 (M), a missing directory is created, and internal storage is
                // used if creation fails. On M and later the path is kept even when it does not
                // exist.
                if (!file.exists() && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    if (file.mkdirs()) {
                        Log.d("writablePath", "Created successfully : " + writablePath);
                        writablePath = file.getAbsolutePath();
                    } else {
                        Log.d("writablePath", "Created failed : " + writablePath);
                        writablePath = filesDir.getAbsolutePath();
                    }
                } else {
                    writablePath = file.getAbsolutePath();
                }
                Log.d("writablePath", "writablePath: " + writablePath);
            }
        } catch (Throwable th) {
            th.printStackTrace();
            // Any failure while choosing paths falls back to the package's internal data
            // directory.
            writablePath = "/data/data/" + applicationInfo.packageName;
            Log.d("writablePath", "Throwable: " + writablePath);
        }
        // A pending deploy_res_ directory replaces the current deploy_res
        File newDeployRes = new File(writablePath, "deploy_res_");
        File deployRes = new File(writablePath, "deploy_res");
        if (newDeployRes.exists()) {
            Log.d("tttt", "find new deploy_res_");
            if (deployRes.exists()) {
                Log.d("tttt", "delete deploy_res");
                deleteDir(deployRes);
            }
            // The old tree is deleted first so that the staged one can take its name.
            newDeployRes.renameTo(deployRes);
        }
        int versionCode = getVersionCode(context);
        SharedPreferences sharedPreferences = context.getSharedPreferences("version_info", Context.MODE_PRIVATE);
        // Resources from another build are dropped: a stored 120 and a current 121 wipe deploy_res
        // and record 121. With nothing stored, the default -1 differs from any real version.
        if (versionCode != sharedPreferences.getInt("opened_version", -1)) {
            try {
                Log.d("tttt", "first open delete deploy_res");
                deleteDir(new File(writablePath, "deploy_res"));
                sharedPreferences.edit().putInt("opened_version", versionCode).commit();
            } catch (Exception e) {
                Log.e("tttt", "", e);
            }
        }
        String apkPath = applicationInfo.sourceDir;
        Log.d("tttt", "UnityPlugin init apkPath=" + apkPath + " writablePath=" + writablePath);
        try {
            // If the library failed to load, this call throws UnsatisfiedLinkError, which is
            // swallowed here.
            nativeSetApkPath(apkPath, "", writablePath);
        } catch (Throwable unused) {
        }
    }

    /**
     * Deletes depth-first, children before their directory, because File.delete only removes empty
     * directories.
     */
    private static void deleteDir(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteDir(child);
            }
        }
        file.delete();
    }

    /**
     * Reads at most 1024 bytes of the version.txt asset as JSON and returns its build_version. Any
     * failure, such as a missing asset or key, falls back to the package versionCode, and to -1 if
     * the package is not found.
     */
    public static int getVersionCode(Context context) {
        try {
            InputStream input = context.getResources().getAssets().open("version.txt");
            byte[] buffer = new byte[1024];
            int length = 0;
            while (true) {
                // Each read fills the rest of the buffer. Once 1024 bytes are in, the requested
                // length is 0, read returns 0 and the loop ends.
                int read = input.read(buffer, length, 1024 - length);
                if (read <= 0) {
                    break;
                }
                length += read;
            }
            input.close();
            return new JSONObject(new String(buffer, 0, length)).getInt("build_version");
        } catch (Exception unused) {
            // Falls back to the package's versionCode
            PackageManager packageManager = context.getPackageManager();
            try {
                return packageManager.getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException unused2) {
                return -1;
            }
        }
    }

    /**
     * Asks, with request code 10001, for every permission the third-party manager lists. Nothing
     * is requested when the list is empty.
     */
    public static void RequestPermission(Context context) {
        ArrayList<String> permissions = new ArrayList<String>();
        String[] requested = ThirdPartManager.getInstance().PermissionsList(context);
        Log.d("tttt", "UnityPlugin RequestPermission" + requested.length);
        for (String permission : requested) {
            permissions.add(permission);
        }
        if (permissions.size() > 0) {
            ActivityCompat.requestPermissions(UnityPlayer.currentActivity, permissions.toArray(new String[0]), RESULT_CODE_SDCARD);
        }
    }

    static {
        try {
            System.loadLibrary("plugin");
        } catch (Throwable unused) {
        }
    }
}
