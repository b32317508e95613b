/*
 * A Cordova plugin that sets or clears the push alias through JPushInterface, and returns the
 * static goPage value on "get".
 */
package com.plugin;

import cn.jpush.android.api.JPushInterface;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class JPushPlugin extends CordovaPlugin {
    private static final String ACTION_SETALIAS = "setAlias";
    private static final String ACTION_GET = "get";
    /**
     * Static, so all instances share it; "get" returns it as it is.
     */
    public static String goPage = "";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (ACTION_SETALIAS.equals(action)) {
            String value = args.getString(0);
            // Hyphens become underscores, so "a-b-1" becomes "a_b_1". An empty value deletes the
            // alias instead of setting it, and both calls use sequence 1.
            String alias = value.replace('-', '_');

            if (alias.equals("")) {
                JPushInterface.deleteAlias(webView.getContext(), 1);
                callbackContext.success("");
            } else {
                JPushInterface.setAlias(webView.getContext(), 1, alias);
                callbackContext.success(alias);
            }
            return true;
        } else if (ACTION_GET.equals(action)) {
            callbackContext.success(goPage);
            return true;
        } else {
            callbackContext.error("方法无效！");
            return false;
        }
    }
}
