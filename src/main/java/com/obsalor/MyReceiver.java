/*
 * Handles push broadcasts by branching on the intent action, and starts PushService first for
 * every broadcast. For a received notification it looks up the top activity of the front task.
 * When that is MainActivity, it posts refreshNotice() to the web view and shows a dialog whose
 * neutral button posts msgCallNew with a type and id taken from the notification's JSON extra. For
 * an opened notification while MainActivity is not in front, it launches MainActivity with the
 * notification extras plus page=messagePage. Both web view calls are posted through
 * MainActivity.mHandler rather than run directly. Every other action is only logged.
 */
package com.obsalor;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import java.util.List;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.service.PushService;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorrabex.MainActivity;

public class MyReceiver extends BroadcastReceiver {
	private static final String TAG = "JPush";

	@Override
	public void onReceive(Context context, Intent intent) {
		// This runs before any action is checked, so even unhandled broadcasts start the service.
		context.startService(new Intent(context, PushService.class));
		Bundle bundle = intent.getExtras();
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 接收Registration Id : " + bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID));

		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));


		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知");
			// Bundle.getInt gives 0 when the extra is absent.
			int notificationId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notificationId);

			final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Asks for at most one task, the one in front.
			List<RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
			// empty when the app has no task (the process was started only for the push)
			ActivityManager.RunningTaskInfo runningTaskInfo = runningTaskInfos.isEmpty() ? null : runningTaskInfos.get(0);
			final ComponentName componentName = runningTaskInfo == null ? null : runningTaskInfo.topActivity;
			Log.d(TAG, "[MyReceiver] runningActivity：" + componentName);
			// Stays null when there is no task or no top activity, so the MainActivity check below
			// fails and no dialog is shown.
			final String runningActivity = componentName == null ? null : componentName.getClassName();

			final String content = bundle.getString(JPushInterface.EXTRA_ALERT);
			final String jsonExtra = bundle.getString(JPushInterface.EXTRA_EXTRA);

			// These defaults are kept when the extra is null, empty or exactly "{}", or when it
			// has no "type" key.
			String type = "push_message",id = "";
			if (jsonExtra != null && !jsonExtra.equals("") && !jsonExtra.equals("{}")) {
				final JsonParser parser = new JsonParser();
				// A JSON value that is not an object, such as "[1]", makes getAsJsonObject throw,
				// which ends onReceive.
				final JsonObject obj = parser.parse(jsonExtra).getAsJsonObject();
				// "id" is read only inside this branch, so {"id":"7"} without a "type" leaves id
				// as "". {"type":"course","id":"42"} gives type "course" and id "42".
				if (obj.get("type") != null) {
					final String elementType = obj.get("type").getAsString();
					if (elementType != null && !"".equals(elementType)) {
						type = elementType;
					}
					if (obj.get("id") != null) {
						final String elementId = obj.get("id").getAsString();
						if (elementId != null && !"".equals(elementId)) {
							id = elementId;
						}
					}
				}
			}

			// The full class name is compared, so only MainActivity in front gets the dialog.
			if ("com.lorrabex.MainActivity".equals(runningActivity)) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getWebView().getContext(), AlertDialog.THEME_HOLO_LIGHT);
				MainActivity.mHandler.post(new Runnable() {
					@Override
					public void run() {
						// This refresh is posted as soon as the notification arrives, before the
						// user answers the dialog.
						MainActivity.getWebView().sendJavascript("refreshNotice()");

					}
				});

				// escaped for use inside single-quoted JavaScript string literals
				final String finalType = type.replace("\\", "\\\\").replace("'", "\\'");
				// Backslashes are escaped before quotes so the backslashes added for quotes are
				// not doubled. For example, the id a'b becomes a\'b, which keeps
				// msgCallNew('x','a\'b') at two arguments.
				final String finalId = id.replace("\\", "\\\\").replace("'", "\\'");
				// The positive button has a null listener and only closes the dialog. The neutral
				// button posts msgCallNew with the escaped type and id.
				builder.setTitle("您有一个新通知").setMessage(content).setPositiveButton("取消",null).setNeutralButton("去看看",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.mHandler.post(new Runnable() {
							@Override
							public void run() {
								MainActivity.getWebView().sendJavascript("msgCallNew('" + finalType + "','" + finalId + "')");
							}
						});
					}
				});
				builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						android.util.Log.v("onJsAlert", "keyCode==" + keyCode + "event=" + event);
						// Returning true consumes every key, including Back, so the dialog closes
						// only through its buttons.
						return true;
					}
				});
				AlertDialog alertDialog  = builder.create();
				alertDialog.show();
			}

		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户点击打开了通知");

			final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
			// empty when the app has no task (the process was started only for the push)
			ActivityManager.RunningTaskInfo runningTaskInfo = runningTaskInfos.isEmpty() ? null : runningTaskInfos.get(0);
			final ComponentName componentName = runningTaskInfo == null ? null : runningTaskInfo.topActivity;
			Log.d(TAG, "[MyReceiver] runningActivity：" + componentName);
			String runningActivity = componentName == null ? null : componentName.getClassName();


			// This also covers the case with no task at all, where runningActivity is null.
			if (!"com.lorrabex.MainActivity".equals(runningActivity)) {
				Intent in = new Intent(context, MainActivity.class);
				// The page marker is added to the notification's own bundle, and the whole bundle
				// is forwarded as extras.
				bundle.putString("page", "messagePage");
				in.putExtras(bundle);
				in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// This call replaces the flags set on the line above, so the final flags are
				// NEW_TASK|CLEAR_TOP. NEW_TASK is required when starting an activity from a
				// non-activity context such as a receiver.
				in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(in);

			} else {
				MainActivity.mHandler.post(new Runnable() {
					@Override
					public void run() {
					}
				});
			}


		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));

		} else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
			// Defaults to false when the extra is missing.
			boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
			Log.w(TAG, "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
		} else {
			Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
		}
	}
}
