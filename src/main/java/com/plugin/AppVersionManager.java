/*
 * A Cordova plugin that compares a published version code passed from JavaScript with the
 * installed versionCode and, when the published one is newer, shows an update dialog that hands
 * off to AppVersionUpdate. The control path is: execute, then an optional storage permission
 * request (code 100), then goCheckVersion on the UI thread, then showUpdateDialog, then on Android
 * O and later an optional trip to the unknown-sources settings (code 10012), then goVersionUpdate.
 * execute stores the published values and the callback in fields so each asynchronous step can
 * resume with them. Answers are {"result": code} objects built by answer, or error strings.
 */
package com.plugin;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppVersionManager extends CordovaPlugin {
    /**
     * Both fields are overwritten on every execute call, so a second call made before the first
     * finishes sends all later answers to the newer callback.
     */
    private Context context;
    private CallbackContext callbackContext;

    /**
     * The codes placed in the "result" field by answer.
     */
    public static final String SUCCESS = "1"; // 成功
    public static final String CANCEL = "-1"; // 取消
    public static final String NOUPDATE = "0"; // 无更新

    /**
     * The published release as sent by JavaScript, kept so the permission and settings callbacks
     * can resume with it.
     */
    private int pubVersionCode;
    private String pubVersionName;
    /**
     * 0 means optional; any other value hides the cancel button in the dialog.
     */
    private int pubIsForeUpgrade;
    private String pubChangeLog;
    private String pubDownLoadPath;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        context = this.webView.getContext();
        this.callbackContext = callbackContext;

        if (action.equals("checkAppVersion")) {
            String[] permissions = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

            // The argument order is code, name, force flag, change log, download path. A missing
            // or mistyped argument throws JSONException before any permission request.
            pubVersionCode = args.getInt(0);
            pubVersionName = args.getString(1);
            pubIsForeUpgrade = args.getInt(2);
            pubChangeLog = args.getString(3);
            pubDownLoadPath = args.getString(4);

            if (hasPermissions(permissions)) {
                goCheckVersion();
            } else {
                // The outcome arrives in onRequestPermissionResult with request code 100.
                cordova.requestPermissions(this, 100, permissions);
            }


            // True is returned in both branches; the answer is sent later.
            return true;
        }

        callbackContext.error("对不起!您调用的函数不存在!");
        // Unknown actions get an error message and false.
        return false;
    }

    private void goCheckVersion() {
        // Runs on the UI thread because it may show a dialog.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 当前应用版本
                int version = 0;

                // 获取packagemanager的实例
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packInfo = null;
                try {
                    packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                version = packInfo.versionCode;

                // Example: published 12 against installed 11 shows the dialog; a published 11 or
                // lower answers "0".
                if (pubVersionCode > version) {
                    showUpdateDialog(pubVersionName, pubIsForeUpgrade, pubChangeLog, pubDownLoadPath);
                } else {
                    answer(callbackContext, NOUPDATE);
                }
            }
        });
    }

    private void showUpdateDialog(final String versionName, final int isForeUpgrade, String changeLog, final String downloadUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle("发现新版本:" + versionName);
        builder.setMessage(changeLog);
        // With cancel disabled, the dialog can only end through its buttons.
        builder.setCancelable(false);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // External storage must be mounted before the download starts; otherwise the call
                // is answered with an error.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    // From Android O, installing packages needs the per-app install permission.
                    // When it is missing, the settings screen is opened, and the flow resumes in
                    // onActivityResult with code 10012.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (context.getPackageManager().canRequestPackageInstalls()) {
                            goVersionUpdate(downloadUrl, versionName, isForeUpgrade);
                        } else {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                            cordova.startActivityForResult(AppVersionManager.this, intent, 10012);
                        }
                    } else {
                        goVersionUpdate(downloadUrl, versionName, isForeUpgrade);
                    }
                } else {
                    callbackContext.error("SD卡不可用,请确认具有读写权限以及SD卡已插入");
                }
            }
        });

        // Only optional upgrades get a cancel button, which answers "-1".
        if (isForeUpgrade == 0) {
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    answer(callbackContext, CANCEL);
                }
            });
        }

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void goVersionUpdate(String downloadUrl, String versionName, int isForeUpgrade) {
        // The update helper receives the same callbackContext as the rest of this flow.
        AppVersionUpdate appVer = new AppVersionUpdate(cordova, context, downloadUrl, versionName, isForeUpgrade, callbackContext);
        appVer.showDownloadDialog();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 从"安装未知应用"设置返回
        if (requestCode == 10012) {
            // The permission is read again instead of relying on resultCode. If granted, the
            // download resumes with the stored values; otherwise the call answers "-1".
            if (context.getPackageManager().canRequestPackageInstalls()) {
                goVersionUpdate(pubDownLoadPath, pubVersionName, pubIsForeUpgrade);
            } else {
                answer(callbackContext, CANCEL);
            }
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // One denied entry fails the whole call. An empty grantResults array passes this loop.
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                callbackContext.error("获取权限失败");
                return;
            }
        }

        // Only the storage request resumes the version check.
        if (requestCode == 100) {
            goCheckVersion();
        }
    }

    /** Answers the call with {"result": result}. */
    static void answer(CallbackContext callbackContext, String result) {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("result", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // success is still sent even if put threw. For example, answer(cb, "0") sends
        // {"result":"0"}.
        callbackContext.success(jObj);
    }

    /**
     * Stops at the first permission that is not held. An empty array returns true.
     */
    public boolean hasPermissions(String[] permissions) {
        for (String p : permissions) {
            if (!cordova.hasPermission(p)) {
                return false;
            }
        }

        return true;
    }
}
