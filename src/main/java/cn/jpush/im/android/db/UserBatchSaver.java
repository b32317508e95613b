/*
 * Saves a list of users in one database callback. execute logs once before the loop and once after
 * it. It passes each entry, with the same four flags, to UserDao.insertOrUpdateUser, which decides
 * per user whether to update or insert. The flags are fixed at construction and apply to every
 * user in the batch. execute returns null rather than a task.
 */
package cn.jpush.im.android.db;

import cn.jpush.im.android.tasks.Task;
import cn.jpush.im.android.internal.SingleTargetInfo;
import cn.jpush.im.android.utils.Logger;

import java.util.List;

final class UserBatchSaver
	implements DbExecutor.DbCallback
{
	private static final String[] STRINGS;

	// String table, decoded once when the class is loaded
	static
	{
		String[] encoded = new String[ ]
		{
			"", "", ""
		};
		STRINGS = new String[encoded.length];

		for (int index = 0; index < encoded.length; index++)
		{
			STRINGS[index] = decode(encoded[index]);
		}
	}

	final List<SingleTargetInfo> users;
	final boolean notify;
	final boolean withBlacklist;
	final boolean withNoDisturb;
	final boolean withNoteInfo;

	UserBatchSaver (List<SingleTargetInfo> users, boolean notify, boolean withBlacklist, boolean withNoDisturb, boolean withNoteInfo)
	{
		this.users = users;
		this.notify = notify;
		this.withBlacklist = withBlacklist;
		this.withNoDisturb = withNoDisturb;
		this.withNoteInfo = withNoteInfo;
	}

	// Removes the XOR mask from a string table entry
	private static String decode (String encoded)
	{
		char[] chars = encoded.toCharArray();
		int position = 0;

		while (position < chars.length)
		{
			int keyIndex = position % 5;
			chars[position] = (char)(chars[position] ^ (keyIndex == 0 ? 49 : keyIndex == 1 ? 114 : keyIndex == 2 ? 53 : keyIndex == 3 ? 31 : 123));
			position++;
		}

		return new String(chars).intern();
	}

	@Override
	public final Task<Void> execute ()
	{
		Logger.debug(STRINGS[0], STRINGS[2]);

		for (SingleTargetInfo user : this.users)
		{
			// The boolean result is ignored, so a user that fails to save does not stop the rest
			// of the batch; a user listed twice is written once for each occurrence.
			UserDao.insertOrUpdateUser(user, this.notify, this.withBlacklist, this.withNoDisturb, this.withNoteInfo);
		}

		Logger.debug(STRINGS[0], STRINGS[1]);
		return null;
	}
}
