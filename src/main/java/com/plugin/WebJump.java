/*
 * Opens a separate in-app web page screen for the "jump" action, passing the title and URL from
 * the first two arguments as intent extras. The callback succeeds as soon as the screen is
 * started, not when it closes.
 */
package com.plugin;

import android.content.Intent;

import com.activity.WebViewActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * webview插件！(此插件只能另开窗口！)
 */
public class WebJump extends CordovaPlugin {
    private static final String ACTION_JUMP_EVENT = "jump";

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

        if (ACTION_JUMP_EVENT.equals(action)) {
            final String title = args.getString(0);
            final String url = args.getString(1);

            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(cordova.getActivity(), WebViewActivity.class);
                    intent.putExtra("titleName", title);
                    // Fixed value for the screen's clientType extra, sent with every jump.
                    intent.putExtra("clientType", "chrom");
                    intent.putExtra("httpUrl", url);
                    // Uses request code 0, with this plugin as the receiver of any result.
                    cordova.startActivityForResult(WebJump.this, intent, 0);
                    callbackContext.success();
                }
            });

            return true;
        } else {
            callbackContext.error("方法无效！");
            return false;
        }
    }
}
