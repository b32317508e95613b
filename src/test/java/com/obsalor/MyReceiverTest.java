/*
 * Fakes which activity the ActivityManager reports on top, sends a push broadcast through the
 * application context and idles the main looper so the manifest-registered receiver runs. With
 * MainActivity on top, a received notification must start PushService, show an alert with the push
 * text and call the page. With another screen on top, or no task at all, an opened notification
 * must start MainActivity on the message page. The tests rely on Robolectric resetting dialogs and
 * started intents between tests.
 */
package com.obsalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.service.PushService;

import com.activity.WebViewActivity;
import com.lorrabex.MainActivity;

import org.apache.cordova.engine.JsBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

/** Push broadcasts delivered to the receiver the manifest registers. */
@RunWith(RobolectricTestRunner.class)
public class MyReceiverTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Replaces the shadow's task list with a single task whose top activity is the given class, so
     * any running-task query in the test sees only that.
     */
    private void onTop(Class<?> activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(context, activity);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    private void broadcast(String action) {
        // Every broadcast carries the same alert text and an extra JSON of type reply and id 7;
        // the first test expects these two values back in msgCallNew('reply','7').
        context.sendBroadcast(new Intent(action).putExtra(JPushInterface.EXTRA_ALERT, "New reply")
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"type\":\"reply\",\"id\":\"7\"}"));
        // Robolectric delivers the broadcast on the main looper, so without idling the asserts
        // would run before any dialog or start is recorded.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notificationReceivedOnMainShowsDialogAndCallsPage() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            // Made before the broadcast so it can poll the script calls the notification triggers.
            JsBridge js = new JsBridge(MainActivity.getWebView());
            onTop(MainActivity.class);
            broadcast(JPushInterface.ACTION_NOTIFICATION_RECEIVED);

            assertEquals(PushService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("New reply", shadowOf(dialog).getMessage().toString());
            assertTrue(js.poll().contains("refreshNotice()"));

            // The click sends a second script call, built from the extra's type and id.
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            String sent = js.poll();
            assertTrue(sent, sent.contains("msgCallNew('reply','7')"));
        } finally {
            app.destroy();
        }
    }

    @Test
    public void notificationOpenedElsewhereStartsMainOnMessagePage() {
        onTop(WebViewActivity.class);
        broadcast(JPushInterface.ACTION_NOTIFICATION_OPENED);

        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("messagePage", started.getStringExtra("page"));
        // NEW_TASK is required because the start comes from a receiver's context, not from an
        // activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void notificationWhileAppHasNoTaskOpensMainOnMessagePage() {
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
        broadcast(JPushInterface.ACTION_NOTIFICATION_RECEIVED);
        // With no task, nothing is in front, so a received notification must not show an alert.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        broadcast(JPushInterface.ACTION_NOTIFICATION_OPENED);
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("messagePage", started.getStringExtra("page"));
    }
}
