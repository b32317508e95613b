/*
 * A Cordova plugin that handles five actions: moving the task to the background, opening a video
 * or PDF activity with a URL extra, returning a device identifier, and measuring a media file's
 * duration. Only the device action can be asynchronous. When permissions are missing it requests
 * them, and the stored callbackContext is answered from onRequestPermissionResult. The identifier
 * is the telephony device ID when it is non-empty, and otherwise the UUID from DeviceUuidFactory.
 */
package com.plugin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.activity.NewPlayActivity;
import com.activity.PdfActivity;
import com.uuid.DeviceUuidFactory;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Exit extends CordovaPlugin {
    private static final String ACTION_EXIT = "exit";
    private static final String ACTION_VIDEO = "video";
    private static final String ACTION_DEVICE = "getDevice";
    private static final String ACTION_PDF = "pdf";
    private static final String ACTION_DUR = "duration";

    /**
     * Used only by the permission path, and overwritten on every call.
     */
    private CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;

        if (ACTION_EXIT.equals(action)) {
            // Moves the whole task to the background instead of finishing the activity.
            cordova.getActivity().moveTaskToBack(true);
            callbackContext.success();
            return true;
        } else if (ACTION_VIDEO.equals(action)) {
            String url = args.getString(0);

            Intent intent = new Intent(cordova.getActivity(), NewPlayActivity.class);
            intent.putExtra("videoUrl", url);
            // success is sent as soon as the activity launches; its result is not awaited.
            cordova.startActivityForResult(this, intent, 0);

            callbackContext.success();
            return true;
        } else if (ACTION_DEVICE.equals(action)) {
            // All seven permissions must be held. If any one is missing, the whole set is
            // requested with code 100.
            String[] permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

            if (hasPermissions(permissions)) {
                TelephonyManager tm = (TelephonyManager) webView.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                // A null or empty device ID falls back to the UUID string from DeviceUuidFactory.
                String uuid = (tm.getDeviceId() != null && !tm.getDeviceId().equals("")) ? tm.getDeviceId() : new DeviceUuidFactory(webView.getContext()).getUuid().toString();
                callbackContext.success(uuid);
            } else {
                cordova.requestPermissions(this, 100, permissions);
            }
            return true;
        } else if (ACTION_PDF.equals(action)) {
            String url = args.getString(0);

            Intent intent = new Intent(cordova.getActivity(), PdfActivity.class);
            intent.putExtra("pdfUrl", url);
            cordova.startActivityForResult(this, intent, 0);

            callbackContext.success();
            return true;
        } else if (ACTION_DUR.equals(action)) {
            String path = args.getString(0);
            // MediaPlayer.create returns null when the source cannot be prepared, which is
            // answered as an error.
            MediaPlayer player = MediaPlayer.create(cordova.getActivity(), Uri.parse(path));
            if (player == null) {
                callbackContext.error("获取时长失败");
                return true;
            }
            // The duration is in milliseconds and is sent as a string, so a 90-second clip gives
            // "90000". It is read before release frees the player.
            int duration = player.getDuration();
            player.release();
            callbackContext.success(String.valueOf(duration));
            return true;
        }

        callbackContext.error("方法无效！");
        // Unknown actions get an error and false.
        return false;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // One denied entry answers with an error and stops here.
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                callbackContext.error("获取权限失败");
                return;
            }
        }

        // Repeats the identifier lookup from execute once the permissions are granted.
        if (requestCode == 100) {
            TelephonyManager tm = (TelephonyManager) webView.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String uuid = (tm.getDeviceId() != null && !tm.getDeviceId().equals("")) ? tm.getDeviceId() : new DeviceUuidFactory(webView.getContext()).getUuid().toString();
            callbackContext.success(uuid);
        }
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
