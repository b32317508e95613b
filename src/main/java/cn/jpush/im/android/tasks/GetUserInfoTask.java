/*
 * Builds a getUserInfo request in one of two param layouts, (userName, appKey, refresh, sync) or
 * (userId, refresh, sync), passed to ServerRequestTask in that order.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.callback.BasicCallback;

/** Asks the IM server for a user's info, by user name and app key or by user id. */
public class GetUserInfoTask extends ServerRequestTask {
	public GetUserInfoTask(String userName, String appKey, BasicCallback callback, boolean refresh, boolean sync) {
		super("getUserInfo", callback, userName, appKey, refresh, sync);
	}

	public GetUserInfoTask(long userId, BasicCallback callback, boolean refresh, boolean sync) {
		super("getUserInfo", callback, userId, refresh, sync);
	}
}
