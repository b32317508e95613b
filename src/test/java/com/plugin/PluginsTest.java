/*
 * Each test sets up a fresh MainActivity, wraps its web view in a JsBridge and calls a plugin by
 * service, action and JSON argument array. It then checks the answer string for the "S01 " success
 * or "F09 " error marker, and checks the Android side through Robolectric's shadows or the
 * activity's shared preferences. The last test skips the bridge and calls the Progress plugin from
 * a worker thread.
 */
package com.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;

import com.lorrabex.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.JsBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Toast, Progress and JPushPlugin called from the web page through the started MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    private ActivityController<MainActivity> app;
    private JsBridge js;

    @Before
    public void start() {
        // setup() must run first: it takes the activity through create, start and resume, and the
        // JsBridge constructor reads the web view's engine at once.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        js = new JsBridge(MainActivity.getWebView());
    }

    @After
    public void stop() {
        app.destroy();
    }

    @Test
    public void toastShowsAtPositionAndRejectsBadPosition() {
        // Arguments are text, duration and position; the checks below read the toast Robolectric
        // recorded last.
        assertTrue(js.exec("Toast", "show", "[\"hi\",\"long\",\"top\"]").contains("S01 "));
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ShadowToast.getLatestToast().getGravity());
        assertEquals(android.widget.Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        // "left" is outside top, center and bottom, so an error must come back; the answer doubles
        // as the assertion message, so a failure shows what the plugin sent.
        String answer = js.exec("Toast", "show", "[\"hi\",\"short\",\"left\"]");
        assertTrue(answer, answer.contains("F09 ") && answer.contains("只能设置为上(top)、中(center)、下(bottom)"));
    }

    @Test
    public void progressStacksDialogsAndHideClosesAll() {
        // Two shows with no hide between them must leave two dialogs up, the second not replacing
        // the first.
        js.exec("Progress", "show", "[\"loading\"]");
        js.exec("Progress", "show", "[\"still loading\"]");
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertEquals(2, shown.size());
        assertTrue(shown.get(0).isShowing() && shown.get(1).isShowing());

        assertTrue(js.exec("Progress", "hide", "[]").contains("S01 "));
        assertFalse(shown.get(0).isShowing() || shown.get(1).isShowing());
    }

    @Test
    public void jpushSetsAliasDeletesEmptyAndRejectsUnknownAction() {
        // Hyphens must come back as underscores, both in the answer and in the preferences that
        // JPushInterface.setAlias writes.
        String answer = js.exec("JPushPlugin", "setAlias", "[\"user-12-a\"]");
        assertTrue(answer, answer.contains("S01 ") && answer.contains("user_12_a"));
        assertEquals("user_12_a", app.get().getSharedPreferences("push_stand_in", Context.MODE_PRIVATE).getString("alias", null));

        // An empty alias must remove the stored key, so the lookup falls back to its null default.
        js.exec("JPushPlugin", "setAlias", "[\"\"]");
        assertNull(app.get().getSharedPreferences("push_stand_in", Context.MODE_PRIVATE).getString("alias", null));

        answer = js.exec("JPushPlugin", "nope", "[]");
        assertTrue(answer, answer.contains("F09 ") && answer.contains("方法无效！"));
    }

    @Test
    public void progressHideRightAfterShowLeavesNoDialog() throws Exception {
        CordovaWebView web = MainActivity.getWebView();
        // Called directly, without JsBridge, so show and hide run back to back on one thread with
        // no main-looper idling between them.
        CordovaPlugin progress = web.getPluginManager().getPlugin("Progress");
        // the bridge calls plugins off the UI thread: hide comes before show's UI task has run
        Thread bridge = new Thread(() -> {
            try {
                progress.execute("show", new JSONArray("[\"loading\"]"), new CallbackContext("show", web));
                progress.execute("hide", new JSONArray(), new CallbackContext("hide", web));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        });
        bridge.start();
        // After join, whatever both calls posted to the main thread is queued, and poll then runs
        // it in order.
        bridge.join();
        js.poll();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
