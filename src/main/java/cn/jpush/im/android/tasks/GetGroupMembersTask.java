/*
 * Builds a getGroupMembers request with params in the order group id, sync, refresh; here sync
 * comes before refresh.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.callback.BasicCallback;

/** Asks the IM server for a group's member list. */
public class GetGroupMembersTask extends ServerRequestTask {
	public GetGroupMembersTask(long groupId, BasicCallback callback, boolean sync, boolean refresh) {
		super("getGroupMembers", callback, groupId, sync, refresh);
	}
}
