/*
 * Shows a native Android toast for the "show" action, taking message, duration and position from
 * the first three arguments. The toast is built and shown on the UI thread, where each setting is
 * checked; a bad position or duration ends the run with an error and nothing is shown. dip2px
 * turns the bottom offset from dp into pixels for the screen's density.
 */
package com.plugin;

import android.content.Context;
import android.view.Gravity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Toast extends CordovaPlugin {
    private static final String ACTION_SHOW_EVENT = "show";

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (ACTION_SHOW_EVENT.equals(action)) {

            // Missing arguments make getString throw before anything is queued on the UI thread.
            final String message = args.getString(0);
            final String duration = args.getString(1);
            final String position = args.getString(2);

            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The short length set here is replaced once the duration is checked below.
                    android.widget.Toast toast = android.widget.Toast.makeText(webView.getContext(), message, android.widget.Toast.LENGTH_SHORT);
                    if ("top".equals(position)) {
                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 20);
                    } else if ("bottom".equals(position)) {
                        // Lifts the toast 70 dp off the bottom; at a density of 2.0 that is 140
                        // px.
                        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, dip2px(webView.getContext(), 70));
                    } else if ("center".equals(position)) {
                        toast.setGravity(Gravity.CENTER, 0, 0);
                    } else {
                        callbackContext.error("“提示消息~位置”设定错误！只能设置为上(top)、中(center)、下(bottom)！");
                        return;
                    }

                    // Only "short" and "long" are accepted. Any other value is reported as an
                    // error and no toast is shown, as for a wrong position.
                    if ("short".equals(duration)) {
                        toast.setDuration(android.widget.Toast.LENGTH_SHORT);
                    } else if ("long".equals(duration)) {
                        toast.setDuration(android.widget.Toast.LENGTH_LONG);
                    } else {
                        callbackContext.error("“提示消息~持续时间”设定错误！只能设置为较短(short)、较长(long)时间！");
                        return;
                    }
                    toast.show();
                    callbackContext.success();
                }
            });
            return true;
        } else {
            callbackContext.error("“show”方法无效！");
            return false;
        }
    }

    /**
     * 将DP转换成PX
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating: 70 dp
        // at density 2.625 is 183.75, plus 0.5 is 184.25, cast to 184, where plain truncation
        // would give 183.
        return (int) (dpValue * scale + 0.5f);
    }
}
