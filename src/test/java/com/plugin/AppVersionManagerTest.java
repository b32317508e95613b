/*
 * Drives the AppVersionManager plugin through the JS bridge against a local HTTP server that
 * serves a fixed-size package, checking its dialogs, answers and the hand-off to the installer.
 * Setup grants storage permissions, allows package installs and roots external storage at the
 * app's external files tree; each test sets the storage state it needs. The gate latch lets a test
 * hold back the package body so a download can be cancelled while still in flight; tests that
 * raise it count it down again so the server thread is released.
 */
package com.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.lorrabex.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.engine.JsBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppVersionManagerTest {
    /**
     * 300 KiB, 307200 bytes; declared as the response length so the download knows its total, and
     * compared with the saved file's size.
     */
    private static final int SIZE = 300 * 1024;
    private HttpServer server;
    private ActivityController<MainActivity> app;
    private JsBridge js;
    /** The package's body waits for it. */
    private CountDownLatch gate = new CountDownLatch(0);

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                // Each request reads the gate field when it runs: a count of zero lets the body go
                // at once, a count of one holds it until countDown or five seconds pass, whichever
                // comes first.
                gate.await(5, TimeUnit.SECONDS);
                out.write(new byte[SIZE]);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(app.get().getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.get().getPackageManager()).setCanRequestPackageInstalls(true);
        js = new JsBridge(MainActivity.getWebView());
        // as on a device, the app's external files lie under the external storage root
        File files = app.get().getExternalFilesDir(null);
        ShadowEnvironment.setExternalStorageDirectory(files.getParentFile().getParentFile().getParentFile().toPath());
    }

    @After
    public void stop() {
        app.destroy();
        server.stop(0);
    }

    /** versionCode, versionName, forced (1) or not (0), change log, package URL; the app is versionCode 1. */
    private String check(int versionCode, int forced) {
        // For example check(2, 1) sends [2,"2.0.0",1,<change log>,<local package URL>] and returns
        // the bridge's direct answer.
        return js.exec("AppVersionManager", "checkAppVersion", "[" + versionCode + ",\"2.0.0\"," + forced
                + ",\"新功能\",\"http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk\"]");
    }

    @Test
    public void equalVersionAnswersNoUpdateAndCancelledUpdatesAnswerCancel() throws Exception {
        // Version code 1 equals the app's own, so the answer is result 0.
        assertTrue(check(1, 0).contains("{\"result\":\"0\"}"));

        check(2, 0);
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        // For an unforced update the cancel button is shown, and clicking it answers result -1.
        assertEquals(View.VISIBLE, asked.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        asked.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(js.poll().contains("{\"result\":\"-1\"}"));

        // The download needs mounted storage; the forced-update test shows that without it
        // confirming only answers a storage message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        gate = new CountDownLatch(1);
        check(2, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog download = (ProgressDialog) ShadowDialog.getLatestDialog();
        download.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The cancel happens while the server still holds the body; the gate is released only
        // afterwards, so the request finishes after the cancel.
        gate.countDown();
        String answer = js.poll();
        assertTrue(answer, answer.contains("{\"result\":\"-1\"}"));
        // Waits for any late answer from the cancelled download: after number-and-space tokens and
        // asterisks are stripped, nothing may remain, and no installer activity may have started.
        Thread.sleep(300);
        assertEquals("", js.poll().replaceAll("\\d+ |\\*", ""));
        assertNull(shadowOf(app.get().getApplication()).getNextStartedActivity());
    }

    @Test
    public void forcedUpdateDownloadsAndHandsThePackageToTheInstaller() throws Exception {
        check(2, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Storage has not been set to mounted yet, so confirming answers this message instead of
        // downloading.
        assertTrue(js.poll().contains("SD卡不可用"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        check(2, 1);
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        // A forced update hides the cancel button on both the question and the progress dialog.
        assertEquals(View.GONE, asked.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog download = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, download.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        String answer = "";
        // The download runs on another thread; this polls every 10 ms for up to about 5 s,
        // appending, until an answer with a result arrives.
        for (int i = 0; i < 500 && !answer.contains("result"); i++) {
            Thread.sleep(10);
            answer += js.poll();
        }
        assertTrue(answer, answer.contains("{\"result\":\"1\"}"));
        assertEquals(100, download.getProgress());
        Intent install = shadowOf(app.get().getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.lorrabex.fileprovider", install.getData().getAuthority());
        // The installer gets a content URI from the app's file provider naming
        // update-<versionName>.apk, and the file in the external downloads directory holds all
        // SIZE bytes.
        assertEquals("update-2.0.0.apk", install.getData().getLastPathSegment());
        File apk = new File(app.get().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update-2.0.0.apk");
        assertEquals(SIZE, apk.length());
    }

    @Test
    public void unknownSourcesSettingsAnswerCancelWhenRefusedAndDownloadWhenAllowed() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.get().getPackageManager()).setCanRequestPackageInstalls(false);
        gate = new CountDownLatch(1);
        // Two rounds with the gate held, first refused, then allowed; each confirm opens the
        // unknown-sources settings for a result whose code is always cancelled, so only the
        // install permission set just before decides the path.
        for (boolean allowed : new boolean[] {false, true}) {
            check(2, 0);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent settings = shadowOf(app.get()).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
            shadowOf(app.get().getPackageManager()).setCanRequestPackageInstalls(allowed);
            shadowOf(app.get()).receiveResult(settings, Activity.RESULT_CANCELED, null);
            // When allowed, the download starts and its progress dialog is cancelled, so both
            // rounds end with result -1.
            if (allowed) {
                ProgressDialog download = (ProgressDialog) ShadowDialog.getLatestDialog();
                download.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            }
            String answer = js.poll();
            assertTrue(answer, answer.contains("{\"result\":\"-1\"}"));
        }
        // Releases the server thread still waiting on the held body.
        gate.countDown();
    }
}
