package cn.jpush.im.android.db;

import cn.jpush.im.android.internal.SingleTargetInfo;
import cn.jpush.im.android.tasks.Continuation;
import cn.jpush.im.android.tasks.Task;

/** Saves a user once it is known whether the user is stored: updated if so, else added. */
final class SaveUserContinuation implements Continuation<Boolean, Task<Boolean>> {
	private final SingleTargetInfo user;

	SaveUserContinuation(SingleTargetInfo user) {
		this.user = user;
	}

	@Override
	public Task<Boolean> then(Task<Boolean> exists) {
		if (Boolean.TRUE.equals(exists.getResult())) {
			return UserDao.updateUserAsync(user, true, false, false, false);
		}
		return UserDao.insertUser(user).continueWith(new Continuation<Long, Boolean>() {
			@Override
			public Boolean then(Task<Long> inserted) {
				return inserted.getResult() != null && inserted.getResult() > 0;
			}
		});
	}
}
