/*
 * Shows and closes blocking loading dialogs for the web page. Each "show" call opens a new dialog
 * with the given message and keeps it in a list. Each "hide" call dismisses every dialog in that
 * list and empties it. Both actions do their UI work on the activity's UI thread and answer the JS
 * callback only once that work is done; any other action gets an error and returns false.
 */
package com.plugin;

import com.android.LoadingProgressDialog;
import com.lorrabex.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 进度加载插件！
 */
public class Progress extends CordovaPlugin {
    private static final String ACTION_SHOW_EVENT = "show";
    private static final String ACTION_HIDE_EVENT = "hide";

    /**
     * Holds every dialog opened and not yet hidden, so several "show" calls without a "hide" stack
     * several dialogs here.
     */
    private List<LoadingProgressDialog> dialogs = new ArrayList<LoadingProgressDialog>();

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (ACTION_SHOW_EVENT.equals(action)) {
            // Throws JSONException when args has no first item, so no dialog is queued.
            final String message = args.getString(0);

            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoadingProgressDialog progressDialog = new LoadingProgressDialog(webView.getContext(), R.style.LoadingProgressTheme);
                    progressDialog.setMessage(message);
                    progressDialog.show();
                    progressDialog.setCanceledOnTouchOutside(false);
                    dialogs.add(progressDialog);
                    callbackContext.success();
                }
            });
            return true;
        } else if (ACTION_HIDE_EVENT.equals(action)) {
            // Run on the UI thread too, after any show still queued there, so its dialog is closed
            // as well and the list is only touched from one thread.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < dialogs.size(); i++) {
                        LoadingProgressDialog dialog = dialogs.get(i);
                        if (dialog != null) {
                            dialog.dismiss();
                            // Removing shifts the next dialog into index i, so i is stepped back
                            // to avoid skipping it; null entries are passed over and stay in the
                            // list.
                            dialogs.remove(dialog);
                            i--;
                        }
                    }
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
