/*
 * Stores progress callbacks in a concurrent map under a key built from target id, app key and
 * message id, so FeatureFlags.reportProgress can find the one a caller set.
 */
package cn.jpush.im.android.utils;

import cn.jpush.im.android.api.callback.ProgressUpdateCallback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The progress callback a caller set on a message (by conversation and message id). */
public final class ProgressCallbacks {
	private static final Map<String, ProgressUpdateCallback> CALLBACKS = new ConcurrentHashMap<String, ProgressUpdateCallback>();

	private ProgressCallbacks() {
	}

	private static String key(String targetId, String appKey, int messageId) {
		// For example, ("u1", "k", 7) gives "u1/k/7"; a null app key becomes "null" in the key, so
		// put and get must pass the same value.
		return targetId + "/" + appKey + "/" + messageId;
	}

	public static void put(String targetId, String appKey, int messageId, ProgressUpdateCallback callback) {
		CALLBACKS.put(key(targetId, appKey, messageId), callback);
	}

	public static ProgressUpdateCallback get(String targetId, String appKey, int messageId) {
		return CALLBACKS.get(key(targetId, appKey, messageId));
	}
}
