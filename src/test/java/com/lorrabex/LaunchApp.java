/*
 * Builds the launcher intent for the app's own package, runs MainActivity through setup on
 * Robolectric, and prints the started class, the URL its WebView last loaded and each registered
 * plugin's service and class, then destroys the activity.
 */
package com.lorrabex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app on its host here (Robolectric) as a tap on the launcher icon would, and prints
 * what it shows. Not part of the test run: `mvn -q test -Dtest=LaunchApp` (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() {
        // The package manager builds this from the manifest's launcher entry, so a missing or
        // changed launcher activity fails here.
        Intent tap = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, tap).setup();
        System.out.println("started: " + app.get().getComponentName().getClassName());
        System.out.println("page: " + shadowOf((WebView) MainActivity.getWebView().getView()).getLastLoadedUrl());
        for (PluginEntry entry : MainActivity.getWebView().getPluginManager().getPluginEntries()) {
            System.out.println("plugin: " + entry.service + " -> " + entry.pluginClass);
        }
        app.destroy();
    }
}
