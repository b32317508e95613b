/*
 * Builds a getGroupInfo request whose params are the group id, then the sync flag, sent by
 * ServerRequestTask.execute.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.callback.BasicCallback;

/** Asks the IM server for a group's info. */
public class GetGroupInfoTask extends ServerRequestTask {
	public GetGroupInfoTask(long groupId, BasicCallback callback, boolean sync) {
		super("getGroupInfo", callback, groupId, sync);
	}
}
