package cn.jpush.im.android.db;

import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.internal.SingleTargetInfo;

import java.util.ArrayList;
import java.util.List;

/** The library's users, read from and saved to the user store (UserDao). */
public final class UserInfoManager {
	private UserInfoManager() {
	}

	/** The stored users among the ids (those with the given flag value unless it is -1). */
	public static List<UserInfo> loadUsers(List<Long> userIds, int conditionValue) {
		return new ArrayList<UserInfo>(UserDao.getUsersByIds(userIds, conditionValue));
	}

	public static UserInfo getUserInfo(String userName, String appKey) {
		return UserDao.getUser(userName, appKey);
	}

	/** Saves the users in one transaction, adding the new ones and updating the others. */
	public static boolean saveUsers(List<SingleTargetInfo> users, boolean notify, boolean withBlacklist,
			boolean withNoDisturb, boolean withNoteInfo) {
		return DbExecutor.runInTransaction(new UserBatchSaver(users, notify, withBlacklist, withNoDisturb,
				withNoteInfo));
	}
}
