/*
 * Gates library calls on ConversationManager.appContext being set, and delivers results to
 * BasicCallback instances either directly or through Task executors. isEnabled and checkPermission
 * share one check and answer NOT_INITIALIZED through invokeCallback, while notifyCallback picks
 * the thread the callback runs on. reportProgress looks up a message's progress callback and sends
 * it the progress through notifyCallback. The class also holds the one shared AsyncHttpClient.
 */
package cn.jpush.im.android.utils;

import cn.jpush.im.android.ConversationManager;
import cn.jpush.im.android.api.callback.BasicCallback;
import cn.jpush.im.android.tasks.Task;

import com.loopj.android.jpush.http.AsyncHttpClient;

import java.util.concurrent.Callable;

/** Whether the library's operations may run (once it is initialized), and the answers to callers' callbacks. */
public final class FeatureFlags {
	private static final String TAG = "FeatureFlags";
	/** The status a callback gets when the library is used before it is initialized. */
	public static final int NOT_INITIALIZED = 871300;

	private FeatureFlags() {
	}

	public static boolean isEnabled(String operation) {
		return isEnabled(operation, null);
	}

	/** True once the library is initialized; else the callback (if any) gets NOT_INITIALIZED. */
	public static boolean isEnabled(String operation, BasicCallback callback) {
		if (ConversationManager.appContext != null) {
			return true;
		}
		Logger.warn(TAG, operation + ": the library is not initialized");
		invokeCallback(callback, NOT_INITIALIZED, "not initialized");
		return false;
	}

	public static boolean checkPermission(String operation, BasicCallback callback) {
		// Makes the same initialization check as isEnabled and looks at no other permission.
		return isEnabled(operation, callback);
	}

	/** Answers the callback on the calling thread. */
	public static void invokeCallback(BasicCallback callback, int status, String desc, Object... result) {
		if (callback != null) {
			callback.gotResult(status, desc, result);
		}
	}

	/** Answers the callback; posted to the thread it asks for when async, else on the calling thread. */
	public static void notifyCallback(boolean async, final BasicCallback callback, final int status,
			final String desc, final Object[] result) {
		// A null callback or a synchronous call goes to invokeCallback, which does nothing for
		// null.
		if (callback == null || !async) {
			invokeCallback(callback, status, desc, result);
			return;
		}
		Task.call(new Callable<Void>() {
			@Override
			public Void call() {
				callback.gotResult(status, desc, result);
				return null;
			}
		}, callback.isRunInUIThread() ? Task.UI_EXECUTOR : Task.BACKGROUND_EXECUTOR);
	}

	private static final AsyncHttpClient HTTP_CLIENT = new AsyncHttpClient();

	/** The client that downloads the media. */
	public static AsyncHttpClient getHttpClient() {
		return HTTP_CLIENT;
	}

	/** Hands the progress of a message's media to the progress callback set on it, if any. */
	public static void reportProgress(String targetId, String appKey, int messageId, double progress) {
		// With no callback stored, notifyCallback drops the report. Otherwise the callback gets
		// status 0, an empty description, and the progress as its only result.
		notifyCallback(true, ProgressCallbacks.get(targetId, appKey, messageId), 0, "", new Object[] { progress });
	}
}
