/*
 * Starts MainActivity with a page extra and checks one running instance three ways: the WebView
 * loaded the bundled index page, the plugin manager maps nine service names each to the class of
 * that name in com.plugin, and the JPushPlugin get action hands the page extra back to the script.
 */
package com.lorrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import org.apache.cordova.PluginEntry;
import org.apache.cordova.engine.JsBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsPageRegistersPluginsAndKeepsOpeningPage() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("page", "messagePage");
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, open).setup();
        try {
            WebView view = (WebView) MainActivity.getWebView().getView();
            assertEquals("file:///android_asset/www/index.html", shadowOf(view).getLastLoadedUrl());

            Map<String, String> plugins = new HashMap<String, String>();
            for (PluginEntry entry : MainActivity.getWebView().getPluginManager().getPluginEntries()) {
                plugins.put(entry.service, entry.pluginClass);
            }
            // Each name must map exactly to com.plugin plus that name; a missing entry gives null
            // and fails the equality.
            for (String name : new String[] {"Toast", "Progress", "WebJump", "Exit", "JPushPlugin",
                    "ImagePlugin", "QrcodePlugin", "VoicePlugin", "AppVersionManager"}) {
                assertEquals("com.plugin." + name, plugins.get(name));
            }

            String answer = new JsBridge(MainActivity.getWebView()).exec("JPushPlugin", "get", "[]");
            // The expected text is the answer's s marker directly followed by the page value set
            // on the intent, so a lost extra fails here.
            assertTrue(answer, answer.contains("smessagePage"));
        } finally {
            app.destroy();
        }
    }
}
