/*
 * showDownloadDialog must run on the UI thread: it builds and shows the dialog, then runs download
 * on Cordova's thread pool. download streams the response into the app's external downloads folder
 * and updates the percentage. It stops early once the cancelled flag is set. The finish is posted
 * back to the UI thread, which either deletes the partial file or dismisses the dialog, reports
 * SUCCESS and installs. A status other than 200, or any I/O error, dismisses the dialog and sends
 * an error carrying the exception message.
 */
package com.plugin;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new version's package with a progress dialog (cancellable unless the update is forced),
 * answers AppVersionManager's callback (SUCCESS when done, CANCEL when cancelled) and hands the file
 * to the system installer.
 */
public class AppVersionUpdate {
    private final CordovaInterface cordova;
    private final Context context;
    private final String downloadUrl;
    private final String versionName;
    /**
     * 0 adds a cancel button; any other value leaves the dialog with no way to stop the download.
     */
    private final int isForeUpgrade;
    private final CallbackContext callbackContext;
    private ProgressDialog dialog;
    /**
     * Written by the cancel button on the UI thread and read by the download loop on a pool
     * thread; volatile makes the write visible to the loop without locking.
     */
    private volatile boolean cancelled;

    public AppVersionUpdate(CordovaInterface cordova, Context context, String downloadUrl,
                            String versionName, int isForeUpgrade, CallbackContext callbackContext) {
        this.cordova = cordova;
        this.context = context;
        this.downloadUrl = downloadUrl;
        this.versionName = versionName;
        this.isForeUpgrade = isForeUpgrade;
        this.callbackContext = callbackContext;
    }

    public void showDownloadDialog() {
        dialog = new ProgressDialog(context);
        dialog.setTitle("正在下载新版本:" + versionName);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        // The back key and outside taps never close the dialog, so the cancel button, when
        // present, is the only way out.
        dialog.setCancelable(false);
        if (isForeUpgrade == 0) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    cancelled = true;
                    // The caller gets CANCEL at once; the worker sees the flag before its next
                    // read, and the partial file is deleted afterwards on the UI thread.
                    AppVersionManager.answer(callbackContext, AppVersionManager.CANCEL);
                }
            });
        }
        dialog.show();
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                download();
            }
        });
    }

    private void download() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            int length = connection.getContentLength();
            // Named by version, so downloading the same version again overwrites the same file.
            final File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update-" + versionName + ".apk");
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long done = 0;
            // The flag is checked before each read, so at most one more chunk is written after a
            // cancel tap.
            for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                done += n;
                // Without a Content-Length, length is -1 and the bar stays at 0. With 4,000,000
                // bytes expected and 1,000,000 done, it shows 25. done is a long, so done * 100
                // cannot overflow on large files.
                if (length > 0) {
                    dialog.setProgress((int) (done * 100 / length));
                }
            }
            out.close();
            in.close();
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked on the UI thread. A cancelled download leaves no file and sends
                    // nothing further, because CANCEL was already answered.
                    if (cancelled) {
                        file.delete();
                        return;
                    }
                    dialog.dismiss();
                    AppVersionManager.answer(callbackContext, AppVersionManager.SUCCESS);
                    install(file);
                }
            });
        } catch (final IOException e) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                    callbackContext.error("下载失败:" + e.getMessage());
                }
            });
        }
    }

    private void install(File file) {
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file)
                : Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK is needed because context need not be an activity; the read grant lets the
        // installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
