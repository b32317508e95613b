/*
 * A Cordova host activity. It stores any page requested by its launching or later intents in
 * JPushPlugin.goPage, loads the start URL, and keeps its web view in a static field for other
 * code. getWebView returns null until onCreate has run.
 */
package com.lorrabex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.plugin.JPushPlugin;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;

public class MainActivity extends CordovaActivity {
    public static Handler mHandler = new Handler(Looper.getMainLooper());
    private static CordovaWebView currentWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Done before loadUrl, so the page is already stored when the loaded app asks for it.
        takePage(getIntent());
        loadUrl(launchUrl);
        currentWebView = appView;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        takePage(intent);
    }

    /** The page an opening intent asks for (a tapped notification sets it); JPushPlugin.get answers it. */
    private void takePage(Intent intent) {
        String page = intent.getStringExtra("page");
        // An intent without the extra leaves a previously stored page in place instead of clearing
        // it.
        if (page != null) {
            JPushPlugin.goPage = page;
        }
    }

    public static CordovaWebView getWebView() {
        return currentWebView;
    }
}
