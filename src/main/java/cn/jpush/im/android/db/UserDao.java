/*
 * Reads and writes rows of the user table. Most lookups and writes first check a feature flag and
 * return a neutral value when it is off: 0, null, false or an empty list. The cursor readers share
 * one pattern: read only when the cursor has rows, close it in a finally block, and close an empty
 * cursor as well. Writes build their columns with toContentValues. After a successful write,
 * notifyUserUpdated pushes the values into ConversationCache, refreshes the single-conversation
 * title and records the id in UserSync. Synchronous and Task-based variants exist for the same
 * operations.
 */
package cn.jpush.im.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.tasks.Continuation;
import cn.jpush.im.android.tasks.Task;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.internal.SingleTargetInfo;
import cn.jpush.im.android.utils.FeatureFlags;
import cn.jpush.im.android.utils.Logger;
import cn.jpush.im.android.utils.SqlUtils;
import cn.jpush.im.android.utils.UserSync;

import java.util.ArrayList;
import java.util.List;

public final class UserDao
{
	private static final String[] STRINGS;

	// String table, decoded once when the class is loaded
	static
	{
		String[] encoded = new String[ ]
		{
			"", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", ""
		};
		STRINGS = new String[encoded.length];

		for (int index = 0; index < encoded.length; index++)
		{
			STRINGS[index] = decode(encoded[index]);
		}
	}

	// Removes the XOR mask from a string table entry
	private static String decode (String encoded)
	{
		char[] chars = encoded.toCharArray();
		int position = 0;

		while (position < chars.length)
		{
			int keyIndex = position % 5;
			chars[position] = (char)(chars[position] ^ (keyIndex == 0 ? 125 : keyIndex == 1 ? 84 : keyIndex == 2 ? 16 : keyIndex == 3 ? 97 : 120));
			position++;
		}

		return new String(chars).intern();
	}

	/**
	 * Reads the named column from the first row only. Returns 0 when the cursor is null or empty,
	 * or when moveToNext fails. The cursor is closed on every path, so callers must not use it
	 * afterwards.
	 */
	private static int queryInt (Cursor cursor, String columnName)
	{
		int result = 0;

		if (cursor != null && cursor.getCount() > 0)
		{
			try
			{
				if (cursor.moveToNext())
				{
					result = cursor.getInt(cursor.getColumnIndex(columnName));
				}
			}
			finally
			{
				cursor.close();
			}
		}
		else if (cursor != null)
		{
			cursor.close();
		}

		return result;
	}

	/**
	 * Selects only neededCol, with the condition formed from whereColumn plus a fixed suffix, and
	 * reads the first row through queryInt. Unlike most lookups here, it checks no feature flag.
	 */
	private static int queryIntWhere (String whereColumn, String[] selectionArgs, String neededCol)
	{
		return queryInt(DbExecutor.query(STRINGS[2], new String[ ]
		{
			neededCol
				}, new StringBuilder(whereColumn).append(STRINGS[34]).toString(), selectionArgs, null, null), neededCol);
	}

	/**
	 * Queries the database passed in rather than going through DbExecutor. Returns 0 when the flag
	 * is off or no row matches, which a caller cannot tell apart from a stored id of 0.
	 */
	protected static long queryUserId (SQLiteDatabase db, String userName)
	{
		if (!FeatureFlags.isEnabled(STRINGS[41]))
		{
			return 0L;
		}

		long result = 0L;

		Cursor cursor = db.query(STRINGS[2], new String[ ]
		{
			STRINGS[21]
			}, SqlUtils.buildSelection(new String[ ]
			{
				STRINGS[10]
			}), new String[ ]
			{
				userName
			}, null, null, null);

		if (cursor != null && cursor.getCount() > 0)
		{
			try
			{
				if (cursor.moveToNext())
				{
					result = cursor.getLong(cursor.getColumnIndex(STRINGS[21]));
				}
			}
			finally
			{
				cursor.close();
			}
		}
		else if (cursor != null)
		{
			cursor.close();
		}

		return result;
	}

	/**
	 * The twelve base columns are always put. The three flags add the blacklist column, the
	 * no-disturb column, and the friend and note columns only when set, so an update with a flag
	 * false leaves those stored columns untouched. isFriend is stored as 1 or 0, and readUser
	 * treats only 1 as a friend.
	 */
	private static ContentValues toContentValues (SingleTargetInfo user, boolean hasBlacklist, boolean hasNoDisturb, boolean hasNoteInfo)
	{
		ContentValues result = new ContentValues();
		result.put(STRINGS[21], Long.valueOf(user.getUserID()));
		result.put(STRINGS[10], user.getUserName());
		result.put(STRINGS[26], user.getNickname());
		result.put(STRINGS[24], user.getSignature());
		result.put(STRINGS[27], user.getGenderString());
		result.put(STRINGS[18], user.getBirthdayString());
		result.put(STRINGS[23], user.getRegion());
		result.put(STRINGS[16], user.getAvatar());
		result.put(STRINGS[9], user.getAppKey());
		result.put(STRINGS[28], Integer.valueOf(user.getStar()));
		result.put(STRINGS[19], user.getAddress());
		result.put(STRINGS[17], Integer.valueOf(user.getmTime()));

		if (hasBlacklist)
		{
			result.put(STRINGS[25], Integer.valueOf(user.getBlacklist()));
		}

		if (hasNoDisturb)
		{
			result.put(STRINGS[15], Integer.valueOf(user.getNoDisturb()));
		}

		if (hasNoteInfo)
		{
			result.put(STRINGS[29], Integer.valueOf(user.isFriend() ? 1 : 0));
			result.put(STRINGS[20], user.getNotename());
			result.put(STRINGS[22], user.getNoteText());
		}

		return result;
	}

	/**
	 * Updates by user id. Only when the update reports success does the continuation fetch the
	 * name and app key from UserSync and refresh the cached user info and the conversation title.
	 * Unlike notifyUserUpdated, this path leaves the avatar path and the UserSync id mapping
	 * alone.
	 */
	static Task<Boolean> updateById (final ContentValues values, final long userId)
	{
		if (!FeatureFlags.isEnabled(STRINGS[12]))
		{
			return Task.forResult(Boolean.valueOf(false));
		}

		return DbExecutor.updateAsync(STRINGS[2], values, SqlUtils.buildSelection(new String[ ]
		{
			STRINGS[21]
		}), new String[ ]
			{
				String.valueOf(userId)
			}).continueWith(new Continuation()
		{
			@Override
			public final Object then (Task updateTask) throws Exception
			{
				boolean updated = ((Boolean)updateTask.getResult()).booleanValue();

				if (updated)
				{
					String userName = UserSync.getUserName(userId);
					String appKey = UserSync.getAppKey(userId);
					ConversationCache.getInstance().updateUserInfo(userName, appKey, values);
					updateConversationTitle(userId, userName, appKey, values);
				}

				return Boolean.valueOf(updated);
			}
		});
	}

	/**
	 * A null user resolves to false without touching the database. Otherwise a raw count query on
	 * user name and app key feeds its Boolean into SaveUserContinuation. With the flag off, that
	 * continuation receives false.
	 */
	public static Task<Boolean> saveUserAsync (SingleTargetInfo user)
	{
		if (user == null)
		{
			Logger.error(STRINGS[0], STRINGS[13]);
			return Task.forResult(Boolean.valueOf(false));
		}

		normalizeGender(user);
		String userName = user.getUserName();
		String appKey = user.getAppKey();
		Task task;

		if (!FeatureFlags.isEnabled(STRINGS[6]))
		{
			task = Task.forResult(Boolean.valueOf(false));
		}
		else
		{
			String sql = new StringBuilder(STRINGS[14]).append(SqlUtils.buildSelection(new String[ ]
				{
					STRINGS[10], STRINGS[9]
				})).toString();
			task = DbExecutor.rawQueryAsync(sql, new String[ ]
			{
				userName, appKey
			}).continueWith(new Continuation()
			{
				@Override
				public final Object then (Task cursorTask) throws Exception
				{
					return Boolean.valueOf(hasCount((Cursor)cursorTask.getResult()));
				}
			});
		}

		return task.continueWithTask(new SaveUserContinuation(user));
	}

	protected static SingleTargetInfo getUserById (long userId)
	{
		return findUser(SqlUtils.buildSelection(new String[ ]
		{
			STRINGS[21]
		}), new String[ ]
			{
				String.valueOf(userId)
			});
	}

	protected static SingleTargetInfo getUser (String userName, String appKey)
	{
		return findUser(SqlUtils.buildSelection(new String[ ]
		{
			STRINGS[10], STRINGS[9]
		}), new String[ ]
			{
				userName, appKey
			});
	}

	/**
	 * Returns the last matching row through readLastUser, or null when the flag is off or nothing
	 * matches. getUserById and getUser differ only in the selection and arguments they pass here.
	 */
	private static SingleTargetInfo findUser (String selection, String[] whereArgs)
	{
		if (!FeatureFlags.isEnabled(STRINGS[6]))
		{
			return null;
		}

		Cursor cursor = DbExecutor.query(STRINGS[2], null, selection, whereArgs, null, null);
		return readLastUser(cursor);
	}

	/**
	 * Returns null for a null or empty list, which getUsersByIds treats as nothing to query.
	 * Otherwise the result is a fixed prefix followed by each id in list order.
	 */
	private static String joinIds (List<Long> ids)
	{
		String result = null;

		if (ids != null && ids.size() > 0)
		{
			StringBuilder sb = new StringBuilder();
			sb.append(STRINGS[5]);
			int length = ids.size();

			for (int i = 0; i < length; i++)
			{
				if (i == length - 1)
				{
					sb.append(ids.get(i)).append("");
				}
				else
				{
					sb.append(ids.get(i)).append("");
				}
			}

			result = sb.toString();
		}

		return result;
	}

	/**
	 * A disabled flag yields null here, while getUsersByIds returns an empty list in the same
	 * case.
	 */
	public static List<UserInfo> getAllUsers ()
	{
		if (!FeatureFlags.isEnabled(STRINGS[4]))
		{
			return null;
		}

		Cursor cursor = DbExecutor.query(STRINGS[2], null, STRINGS[3], null, null, null);
		return readUsers(cursor);
	}

	/**
	 * Keeps a row only if its id can still be removed from userIds. That drops rows for ids nobody
	 * asked for, and drops a repeated id once it is used up. Example: asking for [5, 7] with rows
	 * 5, 5, 9 returns one user 5 and leaves userIds as [7].
	 */
	private static List<SingleTargetInfo> collectUsers (Cursor cursor, List<SingleTargetInfo> users, List<Long> userIds)
	{
		if (cursor != null && cursor.getCount() > 0)
		{
			try
			{
				while (cursor.moveToNext())
				{
					SingleTargetInfo user = readUser(cursor);

					if (userIds.remove(Long.valueOf(user.getUserID())))
					{
						users.add(user);
					}
				}
			}
			finally
			{
				cursor.close();
			}
		}
		else if (cursor != null)
		{
			cursor.close();
		}

		return users;
	}

	protected static List<SingleTargetInfo> getUsersByIds (List<Long> userIds, int conditionValue)
	{
		List users = new ArrayList();

		if (!FeatureFlags.isEnabled(STRINGS[31]))
		{
			return users;
		}

		// A copy, so that collectUsers can consume ids without changing the caller's list.
		List tempUids = new ArrayList();
		tempUids.addAll(userIds);

		String userIdString = joinIds(userIds);
		String sql = null;

		if (TextUtils.isEmpty(userIdString))
		{
			Logger.debug(STRINGS[0], STRINGS[33]);
		}
		else
		{
			StringBuilder sb = new StringBuilder(STRINGS[32]);
			sb.append(userIdString);

			// -1 means no extra condition; any other value is appended after a fixed suffix.
			if (-1 != conditionValue)
			{
				sb.append(STRINGS[30]).append(conditionValue);
			}

			sql = sb.toString();
		}

		if (sql == null)
		{
			return users;
		}

		Cursor cursor = DbExecutor.rawQuery(sql, null);
		return collectUsers(cursor, users, tempUids);
	}

	/**
	 * Rows are matched on user name and app key. An existing row is updated with only the flagged
	 * optional columns and notifies only when notify is true. A new row is inserted with every
	 * column and notifies on any positive row id, regardless of notify. Returns true only when the
	 * update reports success or the insert yields an id above 0.
	 */
	public static boolean insertOrUpdateUser (SingleTargetInfo user, boolean notify, boolean hasBlacklist, boolean hasNoDisturb, boolean hasNoteInfo){
        if (user == null) {
            Logger.error(STRINGS[0], STRINGS[11]);
            return false;
        }
        normalizeGender(user);
        boolean result = false;
        if (existsUser(user.getUserName(), user.getAppKey())) {
            if (FeatureFlags.isEnabled(STRINGS[12]) && user != null) {
                ContentValues values = toContentValues(user, hasBlacklist, hasNoDisturb, hasNoteInfo);
                String selection = SqlUtils.buildSelection(new String[]{STRINGS[10], STRINGS[9]});
                result = DbExecutor.update(STRINGS[2], values, selection, new String[]{user.getUserName(), user.getAppKey()});
                if (result && notify) {
                    notifyUserUpdated(user, values);
                }
            }
        } else {
            // Inserts pass true for all three flags, so the caller's flags limit only updates.
            ContentValues values = toContentValues(user, true, true, true);
            long id = DbExecutor.insert(STRINGS[2], values);
            if (id > 0) {
                notifyUserUpdated(user, values);
            }
            if (id > 0) {
                result = true;
            }
        }
        return result;
    }

	/**
	 * Continues with the insert task itself, so callers receive the row id. Notification runs only
	 * for ids above 0, and no feature flag is checked here.
	 */
	protected static Task<Long> insertUser (final SingleTargetInfo user)
	{
		final ContentValues values = toContentValues(user, true, true, true);
		return DbExecutor.insertAsync(STRINGS[2], values).continueWithTask(new Continuation()
		{
			@Override
			public final Object then (Task task) throws Exception
			{
				if (((Long)task.getResult()).longValue() > 0L)
				{
					UserDao.notifyUserUpdated(user, values);
				}

				return task;
			}
		});
	}

	/**
	 * Resolves to false at once when the flag is off or user is null. Otherwise it matches on user
	 * name and app key, as the synchronous update does.
	 */
	protected static Task<Boolean> updateUserAsync (final SingleTargetInfo user, final boolean notify, boolean hasBlacklist, boolean hasNoDisturb, boolean hasNoteInfo)
	{
		if (FeatureFlags.isEnabled(STRINGS[12]) && user != null)
		{
			final ContentValues values = toContentValues(user, hasBlacklist, hasNoDisturb, hasNoteInfo);
			String selection = SqlUtils.buildSelection(new String[ ]
			{
				STRINGS[10], STRINGS[9]
			});

			return DbExecutor.updateAsync(STRINGS[2], values, selection, new String[ ]
			{
				user.getUserName(), user.getAppKey()
			}).continueWith(new Continuation()
			{
				@Override
				public final Object then (Task task) throws Exception
				{
					boolean result = ((Boolean)task.getResult()).booleanValue();

					if (result && notify)
					{
						UserDao.notifyUserUpdated(user, values);
					}

					return Boolean.valueOf(result);
				}
			});
		}

		return Task.forResult(Boolean.valueOf(false));
	}

	/**
	 * The cursor must already be on a row, since every column is read from the current position.
	 * Gender is stored as a string, and normalizeGender then sets the enum from it.
	 */
	private static SingleTargetInfo readUser (Cursor cursor)
	{
		if (cursor == null)
		{
			return null;
		}

		SingleTargetInfo user = new SingleTargetInfo();
		user.setUserID(cursor.getLong(cursor.getColumnIndex(STRINGS[21])));
		user.setUserName(cursor.getString(cursor.getColumnIndex(STRINGS[10])));
		user.setNickname(cursor.getString(cursor.getColumnIndex(STRINGS[26])));
		user.setNotename(cursor.getString(cursor.getColumnIndex(STRINGS[20])));
		user.setNoteText(cursor.getString(cursor.getColumnIndex(STRINGS[22])));
		user.setSignature(cursor.getString(cursor.getColumnIndex(STRINGS[24])));
		user.setBirthdayString(cursor.getString(cursor.getColumnIndex(STRINGS[18])));
		user.setRegion(cursor.getString(cursor.getColumnIndex(STRINGS[23])));
		user.setAddress(cursor.getString(cursor.getColumnIndex(STRINGS[19])));
		user.setStar(cursor.getInt(cursor.getColumnIndex(STRINGS[28])));
		user.setBlacklist(cursor.getInt(cursor.getColumnIndex(STRINGS[25])));
		user.setNoDisturb(cursor.getInt(cursor.getColumnIndex(STRINGS[15])));
		String gender = cursor.getString(cursor.getColumnIndex(STRINGS[27]));
		user.setFriend(cursor.getInt(cursor.getColumnIndex(STRINGS[29])) == 1);
		user.setGenderString(gender);
		normalizeGender(user);
		user.setAvatar(cursor.getString(cursor.getColumnIndex(STRINGS[16])));
		user.setmTime(cursor.getInt(cursor.getColumnIndex(STRINGS[17])));
		String appKey = cursor.getString(cursor.getColumnIndex(STRINGS[9]));

		if (TextUtils.isEmpty(appKey))
		{
			// Rows stored without an app key get the current one, written back to the table
			user.setAppKey(JCoreInterface.getAppKey());
			String userName = user.getUserName();

			// The write-back is not awaited, so the returned user already carries the current app
			// key even if the update later fails. A null user name skips the write-back and only
			// logs a warning.
			if (FeatureFlags.isEnabled(STRINGS[42]))
			{
				if (userName != null)
				{
					ContentValues values = new ContentValues();
					values.put(STRINGS[9], JCoreInterface.getAppKey());
					// Matches on user name alone, so every row with that name receives the current
					// app key, including rows that already had one.
					String where = SqlUtils.buildSelection(new String[ ]
					{
						STRINGS[10]
					});
					DbExecutor.updateAsync(STRINGS[2], values, where, new String[ ]
					{
						userName
					});
					return user;
				}
				else
				{
					Logger.warn(STRINGS[0], STRINGS[43]);
				}
			}
		}
		else
		{
			user.setAppKey(appKey);
		}

		return user;
	}

	/**
	 * Same shape as queryInt, but the default is an empty string. A stored null still comes back
	 * as null from getString.
	 */
	private static String queryString (Cursor cursor, String columnName)
	{
		String result = "";

		if (cursor != null && cursor.getCount() > 0)
		{
			try
			{
				if (cursor.moveToNext())
				{
					result = cursor.getString(cursor.getColumnIndex(columnName));
				}
			}
			finally
			{
				cursor.close();
			}
		}
		else if (cursor != null)
		{
			cursor.close();
		}

		return result;
	}

	private static String queryStringWhere (String whereColumn, String[] selectionArgs, String neededCol)
	{
		return queryString(DbExecutor.query(STRINGS[2], new String[ ]
		{
			neededCol
				}, new StringBuilder(whereColumn).append(STRINGS[34]).toString(), selectionArgs, null, null), neededCol);
	}

	// Refreshes the single conversation's title from the note name, falling back to the nickname
	private static void updateConversationTitle (long userId, String userName, String appKey, ContentValues values)
	{
		String nickname = values.getAsString(STRINGS[26]);
		String title = values.getAsString(STRINGS[20]);
		boolean shouldUpdate = true;

		// A note name in values wins. With no note name but a nickname, the nickname is used only
		// while the stored note name is empty. Example: values holding just a new nickname for a
		// user whose stored note name is set leaves shouldUpdate false, so the note-based title
		// stays.
		if (TextUtils.isEmpty(title))
		{
			if (!TextUtils.isEmpty(nickname))
			{
				if (TextUtils.isEmpty(queryStringWhere(STRINGS[21], new String[ ]
					{
						String.valueOf(userId)
					}, STRINGS[20])))
				{
					Logger.debug(STRINGS[0], STRINGS[36]);
					title = nickname;
				}
				else
				{
					// A stored note name takes priority, so a nickname change must not replace the
					// title.
					title = null;
					shouldUpdate = false;
				}
			}
			else if (title != null && !TextUtils.isEmpty(title = queryStringWhere(STRINGS[21], new String[ ]
				{
					String.valueOf(userId)
				}, STRINGS[26])))
			{
				// Reached only when values holds an empty, non-null note name and no nickname; the
				// title then becomes the stored nickname.
				Logger.debug(STRINGS[0], STRINGS[37]);
			}
			else
			{
				title = null;
				shouldUpdate = false;
			}
		}
		else
		{
			Logger.debug(STRINGS[0], STRINGS[38]);
		}

		// When shouldUpdate is false, the cached title is left as it was.
		if (shouldUpdate)
		{
			Logger.debug(STRINGS[0], new StringBuilder(STRINGS[39]).append(title).toString());
			ConversationCache.getInstance().updateTitle(ConversationType.single, userName, appKey, title);
		}
	}

	/**
	 * Runs after a successful write. It refreshes the title first, then the avatar path if a file
	 * is set, then the cached user info, and finally the name-to-id mapping in UserSync.
	 */
	private static void notifyUserUpdated (SingleTargetInfo user, ContentValues values)
	{
		String userName = user.getUserName();
		String appKey = user.getAppKey();
		long userId = user.getUserID();
		updateConversationTitle(userId, userName, appKey, values);

		if (user.getAvatarFile() != null)
		{
			Logger.debug(STRINGS[0], new StringBuilder(STRINGS[1]).append(user.getAvatarFile()).toString());
			ConversationCache.getInstance().updateAvatarPath(ConversationType.single, userName, appKey, user.getAvatarFile().getAbsolutePath());
		}

		ConversationCache.getInstance().updateUserInfo(userName, appKey, values);
		UserSync.updateUserId(userName, appKey, userId);
	}

	/**
	 * hasCount reads a fixed count column, so this raw query must return that column. A disabled
	 * flag reports that the user does not exist.
	 */
	protected static boolean existsUser (String userName, String appKey)
	{
		if (!FeatureFlags.isEnabled(STRINGS[6]))
		{
			return false;
		}

		StringBuilder sb = new StringBuilder(STRINGS[14]);
		sb.append(SqlUtils.buildSelection(new String[ ]
			{
				STRINGS[10], STRINGS[9]
			}));
		Cursor cursor = DbExecutor.rawQuery(sb.toString(), new String[ ]
		{
			userName, appKey
		});
		return hasCount(cursor);
	}

	/**
	 * Returns null only when the flag is off. When no row matches, it returns a two-element array
	 * of nulls, so callers must check the elements, not just the array.
	 */
	protected static String[] getUserNameAndAppKey (long userId)
	{
		if (!FeatureFlags.isEnabled(STRINGS[40]))
		{
			return null;
		}

		String where = SqlUtils.buildSelection(new String[ ]
		{
			STRINGS[21]
		});
		Cursor cursor = DbExecutor.query(STRINGS[2], new String[ ]
		{
			STRINGS[10], STRINGS[9]
			}, where, new String[ ]
			{
				String.valueOf(userId)
			}, null, null);
		return readUserNameAndAppKey(cursor);
	}

	/**
	 * Returns 0 when no row matches, the same as a stored 0; getNoDisturb and getFriend behave the
	 * same way.
	 */
	protected static int getBlacklist (long userId)
	{
		return queryIntWhere(STRINGS[21], new String[ ]
			{
				String.valueOf(userId)
			}, STRINGS[25]);
	}

	/**
	 * 0 means either that the flag is off or that no row matches the name and app key.
	 */
	protected static long getUserIdByName (String userName, String appKey)
	{
		if (!FeatureFlags.isEnabled(STRINGS[35]))
		{
			return 0L;
		}

		String where = SqlUtils.buildSelection(new String[ ]
		{
			STRINGS[10], STRINGS[9]
		});
		Cursor cursor = DbExecutor.query(STRINGS[2], new String[ ]
		{
			STRINGS[21]
			}, where, new String[ ]
			{
				userName, appKey
			}, null, null);
		return readUserIdValue(cursor);
	}

	/**
	 * Reads every row but keeps only the last, so with duplicates the last row returned wins. Each
	 * readUser call may also schedule an app key write-back.
	 */
	private static SingleTargetInfo readLastUser (Cursor cursor)
	{
		SingleTargetInfo user = null;

		if (cursor != null && cursor.getCount() > 0)
		{
			try
			{
				while (cursor.moveToNext())
				{
					user = readUser(cursor);
				}
			}
			finally
			{
				cursor.close();
			}
		}
		else if (cursor != null)
		{
			cursor.close();
		}

		return user;
	}

	/**
	 * getGenderString must not be null, since equals is called on it. A string that matches no
	 * branch leaves the gender enum unchanged.
	 */
	private static void normalizeGender (SingleTargetInfo user)
	{
		String gender = user.getGenderString();

		if (gender.equals(""))
		{
			user.setGender(UserInfo.Gender.unknown);
		}
		else if (gender.equals(""))
		{
			user.setGender(UserInfo.Gender.male);
		}
		else if (gender.equals(""))
		{
			user.setGender(UserInfo.Gender.female);
		}
	}

	protected static int getNoDisturb (long userId)
	{
		return queryIntWhere(STRINGS[21], new String[ ]
			{
				String.valueOf(userId)
			}, STRINGS[15]);
	}

	/**
	 * Keeps the count from the last row read and logs it. A null or empty cursor counts as 0, so
	 * the result is false.
	 */
	private static boolean hasCount (Cursor cursor)
	{
		int count = 0;

		if (cursor != null && cursor.getCount() > 0)
		{
			try
			{
				while (cursor.moveToNext())
				{
					count = cursor.getInt(cursor.getColumnIndex(STRINGS[7]));
				}
			}
			finally
			{
				cursor.close();
			}
		}
		else if (cursor != null)
		{
			cursor.close();
		}

		Logger.debug(STRINGS[0], new StringBuilder(STRINGS[8]).append(count).toString());
		return count > 0;
	}

	/**
	 * The stored value is 1 for a friend and 0 otherwise, as toContentValues writes it.
	 */
	protected static int getFriend (long userId)
	{
		return queryIntWhere(STRINGS[21], new String[ ]
			{
				String.valueOf(userId)
			}, STRINGS[29]);
	}

	private static String[] readUserNameAndAppKey (Cursor cursor)
	{
		String[] strings = new String[2];

		if (cursor != null && cursor.getCount() > 0)
		{
			try
			{
				if (cursor.moveToNext())
				{
					strings[0] = cursor.getString(cursor.getColumnIndex(STRINGS[10]));
					strings[1] = cursor.getString(cursor.getColumnIndex(STRINGS[9]));
				}
			}
			finally
			{
				cursor.close();
			}
		}
		else if (cursor != null)
		{
			cursor.close();
		}

		return strings;
	}

	private static long readUserIdValue (Cursor cursor)
	{
		long result = 0L;

		if (cursor != null && cursor.getCount() > 0)
		{
			try
			{
				if (cursor.moveToNext())
				{
					result = cursor.getLong(cursor.getColumnIndex(STRINGS[21]));
				}
			}
			finally
			{
				cursor.close();
			}
		}
		else if (cursor != null)
		{
			cursor.close();
		}

		return result;
	}

	/**
	 * Returns an empty string when no row exists, but null when the row holds no note name;
	 * getNoteText behaves the same way.
	 */
	protected static String getNotename (long userId)
	{
		return queryStringWhere(STRINGS[21], new String[ ]
			{
				String.valueOf(userId)
			}, STRINGS[20]);
	}

	protected static String getNoteText (long userId)
	{
		return queryStringWhere(STRINGS[21], new String[ ]
			{
				String.valueOf(userId)
			}, STRINGS[22]);
	}

	/**
	 * Adds one user per row. A null or empty cursor yields an empty list.
	 */
	private static List<UserInfo> readUsers (Cursor cursor)
	{
		List users = new ArrayList();

		if (cursor != null && cursor.getCount() > 0)
		{
			try
			{
				while (cursor.moveToNext())
				{
					users.add(readUser(cursor));
				}
			}
			finally
			{
				cursor.close();
			}
		}
		else if (cursor != null)
		{
			cursor.close();
		}

		return users;
	}
}
