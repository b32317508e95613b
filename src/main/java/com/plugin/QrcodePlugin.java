/*
 * Opens a QR code scanning screen for the "sao" action and later answers that same call with the
 * scanned text, or with an error when the screen returns no data. The callback is kept in a field
 * between execute and onActivityResult.
 */
package com.plugin;

import android.content.Intent;

import io.github.xudaojie.qrcodelib.CaptureActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 扫一扫插件！
 */
public class QrcodePlugin extends CordovaPlugin {
    private static final String ACTION_SAO = "sao";
    private static final int REQUEST_QR_CODE = 0x01;

    private CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (ACTION_SAO.equals(action)) {
            // Kept for onActivityResult; a second scan started before the first returns replaces
            // it.
            this.callbackContext = callbackContext;

            Intent intent = new Intent(cordova.getActivity(), CaptureActivity.class);
            cordova.startActivityForResult(this, intent, REQUEST_QR_CODE);
            return true;
        } else {
            callbackContext.error("方法无效！");
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (intent != null) {
            // Request code and result code are not checked; only whether data came back decides
            // between success and error.
            String ret = intent.getStringExtra("result");
            callbackContext.success(ret);
        } else {
            callbackContext.error("您已取消");
        }
    }
}
