/*
 * Keeps a concurrent map from user id to a {userName, appKey} pair. A later update for the same id
 * replaces the pair, and both getters return null for an id that was never updated.
 */
package cn.jpush.im.android.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The user names and app keys of the user ids seen, as the user store reports them. */
public final class UserSync {
	private static final Map<Long, String[]> USERS = new ConcurrentHashMap<Long, String[]>();

	private UserSync() {
	}

	public static void updateUserId(String userName, String appKey, long userId) {
		USERS.put(userId, new String[] { userName, appKey });
	}

	public static String getUserName(long userId) {
		String[] user = USERS.get(userId);
		return user == null ? null : user[0];
	}

	public static String getAppKey(long userId) {
		String[] user = USERS.get(userId);
		return user == null ? null : user[1];
	}
}
