/*
 * Stores group records in a local database table and keeps the in-memory conversation cache in
 * step with it. The column names and SQL fragments come from a string table built once in the
 * static initializer and read by index everywhere else. Each public query first checks a
 * FeatureFlags key; when it is off, the method returns 0, null or false without touching the
 * database. Writes go through synchronous or Task-based DbExecutor calls, and every successful
 * insert or update ends in syncConversation, which refreshes conversation titles and pushes the
 * written values into ConversationCache.
 */
package cn.jpush.im.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.internal.GroupInfoImpl;
import cn.jpush.im.android.internal.SingleTargetInfo;
import cn.jpush.im.android.tasks.Continuation;
import cn.jpush.im.android.tasks.Task;
import cn.jpush.im.android.utils.FeatureFlags;
import cn.jpush.im.android.utils.JsonUtils;
import cn.jpush.im.android.utils.Logger;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class GroupDao {
	/**
	 * Column names, SQL text, log tags and feature keys used by every method, addressed by fixed
	 * index; filled once by the static block below.
	 */
	static final String[] STRINGS;

	// Decodes the XOR-encoded string table
	static {
		// Forty-two slots: the default branch (state -1) fills slot 0, then states 0 through 40
		// fill slots 1 through 41, so the table is complete only when state 40 is reached.
		String[] table = new String[42];
		String encoded = "";
		int state = -1;
		int slot = 0;
		decodeLoop: while (true) {
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos;
			int decoding;
			// A string of length 0 or 1 starts straight in the XOR pass; a longer one first goes
			// through the position check below and then sets decoding on the next loop turn.
			if (length <= 1) {
				pos = 0;
				decoding = 1;
			} else {
				pos = 0;
				decoding = 0;
			}
			while (true) {
				if (decoding != 0 && length != 0) {
					int next = pos;
					while (true) {
						char ch = chars[pos];
						int keyIndex = next % 5;
						// Each character is XORed with one of five fixed values, chosen by its
						// running position modulo 5, so the key repeats every five characters.
						chars[pos] = (char) (ch ^ (keyIndex != 0 ? keyIndex != 1 ? keyIndex != 2 ? keyIndex != 3 ? 29 : 44 : 98 : 96 : 15));
						next++;
						if (length != 0) {
							break;
						}
						pos = length;
					}
					pos = next;
					decoding = 0;
					continue;
				}
				// Once every character has been processed, the decoded string is interned and
				// stored, and the switch decides which slot the next string fills.
				if (length <= pos) {
					String decoded = new String(chars).intern();
					// Each case stores the current string, resets the input and moves state and
					// slot forward by one; the order of assignments inside a case varies but has
					// no effect on the result.
					switch (state) {
						case 0:
							table[slot] = decoded;
							encoded = "";
							state = 1;
							slot = 2;
							break;
						case 1:
							table[slot] = decoded;
							encoded = "";
							state = 2;
							slot = 3;
							break;
						case 2:
							table[slot] = decoded;
							encoded = "";
							state = 3;
							slot = 4;
							break;
						case 3:
							table[slot] = decoded;
							encoded = "";
							state = 4;
							slot = 5;
							break;
						case 4:
							table[slot] = decoded;
							encoded = "";
							state = 5;
							slot = 6;
							break;
						case 5:
							table[slot] = decoded;
							encoded = "";
							state = 6;
							slot = 7;
							break;
						case 6:
							table[slot] = decoded;
							encoded = "";
							state = 7;
							slot = 8;
							break;
						case 7:
							table[slot] = decoded;
							encoded = "";
							state = 8;
							slot = 9;
							break;
						case 8:
							table[slot] = decoded;
							encoded = "";
							state = 9;
							slot = 10;
							break;
						case 9:
							table[slot] = decoded;
							encoded = "";
							state = 10;
							slot = 11;
							break;
						case 10:
							table[slot] = decoded;
							encoded = "";
							state = 11;
							slot = 12;
							break;
						case 11:
							table[slot] = decoded;
							slot = 13;
							encoded = "";
							state = 12;
							break;
						case 12:
							table[slot] = decoded;
							slot = 14;
							state = 13;
							encoded = "";
							break;
						case 13:
							table[slot] = decoded;
							state = 14;
							encoded = "";
							slot = 15;
							break;
						case 14:
							table[slot] = decoded;
							slot = 16;
							encoded = "";
							state = 15;
							break;
						case 15:
							table[slot] = decoded;
							slot = 17;
							state = 16;
							encoded = "";
							break;
						case 16:
							table[slot] = decoded;
							slot = 18;
							state = 17;
							encoded = "";
							break;
						case 17:
							table[slot] = decoded;
							slot = 19;
							state = 18;
							encoded = "";
							break;
						case 18:
							table[slot] = decoded;
							slot = 20;
							state = 19;
							encoded = "";
							break;
						case 19:
							table[slot] = decoded;
							slot = 21;
							state = 20;
							encoded = "";
							break;
						case 20:
							table[slot] = decoded;
							slot = 22;
							state = 21;
							encoded = "";
							break;
						case 21:
							table[slot] = decoded;
							slot = 23;
							state = 22;
							encoded = "";
							break;
						case 22:
							table[slot] = decoded;
							slot = 24;
							state = 23;
							encoded = "";
							break;
						case 23:
							table[slot] = decoded;
							slot = 25;
							state = 24;
							encoded = "";
							break;
						case 24:
							table[slot] = decoded;
							slot = 26;
							state = 25;
							encoded = "";
							break;
						case 25:
							table[slot] = decoded;
							slot = 27;
							state = 26;
							encoded = "";
							break;
						case 26:
							table[slot] = decoded;
							slot = 28;
							state = 27;
							encoded = "";
							break;
						case 27:
							table[slot] = decoded;
							state = 28;
							encoded = "";
							slot = 29;
							break;
						case 28:
							table[slot] = decoded;
							slot = 30;
							encoded = "";
							state = 29;
							break;
						case 29:
							table[slot] = decoded;
							slot = 31;
							state = 30;
							encoded = "";
							break;
						case 30:
							table[slot] = decoded;
							slot = 32;
							state = 31;
							encoded = "";
							break;
						case 31:
							table[slot] = decoded;
							slot = 33;
							state = 32;
							encoded = "";
							break;
						case 32:
							table[slot] = decoded;
							slot = 34;
							state = 33;
							encoded = "";
							break;
						case 33:
							table[slot] = decoded;
							slot = 35;
							state = 34;
							encoded = "";
							break;
						case 34:
							table[slot] = decoded;
							slot = 36;
							state = 35;
							encoded = "";
							break;
						case 35:
							table[slot] = decoded;
							slot = 37;
							state = 36;
							encoded = "";
							break;
						case 36:
							table[slot] = decoded;
							slot = 38;
							state = 37;
							encoded = "";
							break;
						case 37:
							table[slot] = decoded;
							slot = 39;
							state = 38;
							encoded = "";
							break;
						case 38:
							table[slot] = decoded;
							slot = 40;
							state = 39;
							encoded = "";
							break;
						case 39:
							table[slot] = decoded;
							slot = 41;
							state = 40;
							encoded = "";
							break;
						case 40:
							table[slot] = decoded;
							// The field is assigned only here, after all 42 slots are written, and
							// the labelled break ends the whole decode.
							STRINGS = table;
							break decodeLoop;
						default:
							table[slot] = decoded;
							encoded = "";
							state = 0;
							slot = 1;
							break;
					}
					break;
				}
				decoding = 1;
			}
		}
	}

	/**
	 * Reads one integer column, named by the caller, from the group's row; the name is placed
	 * between two fixed SQL fragments and the group id is bound as the only argument.
	 */
	public static int getFlag(long groupId, String flagName) {
		if (!FeatureFlags.isEnabled(STRINGS[10])) {
			return 0;
		}

		Cursor cursor = DbExecutor
				.rawQuery(new StringBuilder(STRINGS[11])
						.append(flagName)
						.append(STRINGS[9]).toString(),
						new String[] { String.valueOf(groupId) });
		return readIntColumn(cursor, flagName);

	}

	/**
	 * Returns the named column from the first row only, or 0 when the cursor is null, has no rows
	 * or cannot move; the cursor is closed on every path, including the empty one.
	 */
	private static int readIntColumn(Cursor cursor, String flagName) {
		int count = 0;
		if (cursor != null && cursor.getCount() > 0) {
			try {
				if (cursor.moveToNext()) {
					count = cursor.getInt(cursor.getColumnIndex(flagName));
				}
			} finally {
				cursor.close();
			}
		} else if (cursor != null) {
			cursor.close();
		}
		return count;
	}

	/**
	 * Async update of a single group row matched by id; a null values object is logged and yields
	 * false rather than issuing an empty update.
	 */
	public static Task<Boolean> updateGroupAsync(final long groupId,
			final ContentValues values) {
		if (!FeatureFlags.isEnabled(STRINGS[1])) {
			return Task.forResult(false);
		}
		if (values == null) {
			Logger.error(STRINGS[2], STRINGS[3]);
			return Task.forResult(false);
		}
		// The update task's Boolean is passed through unchanged, and the conversation cache is
		// refreshed only when it is true.
		return DbExecutor.updateAsync(STRINGS[4], values, STRINGS[0],
				new String[] { String.valueOf(groupId) }).continueWith(
				new Continuation<Boolean, Boolean>() {
					// This anonymous class keeps its own three-entry table, decoded the same way
					// as the outer one but with a different five-value key.
					private static final String[] STRINGS;

					// Decodes the XOR-encoded string table
					static {
						String[] table = new String[3];
						String encoded = "";
						int state = -1;
						int slot = 0;
						decodeLoop: while (true) {
							char[] chars = encoded.toCharArray();
							int length = chars.length;
							int pos;
							int decoding;
							if (length <= 1) {
								pos = 0;
								decoding = 1;
							} else {
								pos = 0;
								decoding = 0;
							}
							while (true) {
								if (decoding != 0 && length != 0) {
									int next = pos;
									while (true) {
										char ch = chars[pos];
										int keyIndex = next % 5;
										chars[pos] = (char) (ch ^ (keyIndex != 0 ? keyIndex != 1 ? keyIndex != 2 ? keyIndex != 3 ? 61 : 116 : 11 : 12 : 86));
										next++;
										if (length != 0) {
											break;
										}
										pos = length;
									}
									pos = next;
									decoding = 0;
									continue;
								}
								if (length <= pos) {
									String decoded = new String(chars).intern();
									// State -1 fills slot 0, state 0 fills slot 1, and state 1
									// fills slot 2 and then assigns the field and leaves the loop.
									if (state != 0) {
										if (state != 1) {
											table[slot] = decoded;
											encoded = "";
											state = 0;
											slot = 1;
											break;
										}
										table[slot] = decoded;
										STRINGS = table;
										break decodeLoop;
									}
									table[slot] = decoded;
									encoded = "";
									state = 1;
									slot = 2;
									break;
								}
								decoding = 1;
							}
						}
					}

					@Override
					public Boolean then(Task<Boolean> task) throws Exception {
						// Logs the result together with the values, then syncs the conversation
						// only when the update succeeded.
						boolean result = task.getResult();
						Logger.debug(STRINGS[1], new StringBuilder(STRINGS[2])
								.append(result).append(STRINGS[0])
								.append(values).toString());
						if (result) {
							syncConversation(groupId, values);
						}
						return result;
					}
				});
	}

	/**
	 * @param noDisturbFlag
	 *            若为true,则存储时会同时更新noDisturbFlag flag的值
	 * @param blockedFlag
	 *            若为true,则存储时会同时更新blockedFlag flag的值
	 */
	public static Task<Boolean> saveGroup(final GroupInfoImpl groupInfo,
			final boolean noDisturbFlag, final boolean blockedFlag) {
		// A null group is only logged as a warning and resolves to false, so callers never see an
		// exception for it.
		if (groupInfo == null) {
			Logger.warn(STRINGS[2], STRINGS[15]);
			return Task.forResult(false);
		}
		long groupId = groupInfo.getGroupID();
		Task<Boolean> task;
		// With the feature key off, the existence check is skipped and resolves to false, so the
		// chain always takes the insert path.
		if (FeatureFlags.isEnabled(STRINGS[14])) {
			task = DbExecutor.rawQueryAsync(STRINGS[13],
					new String[] { String.valueOf(groupId) }).continueWith(
					new Continuation<Cursor, Boolean>() {
						@Override
						public Boolean then(Task<Cursor> task)
								throws Exception {
							return readExistsFlag(task.getResult());
						}
					});
		} else {
			task = Task.forResult(false);
		}
		// Existing rows are updated, and only the flag columns the caller asked for are included;
		// new rows are inserted with both the no-disturb and blocked values taken from groupInfo.
		return task.continueWithTask(new Continuation<Boolean, Task<Boolean>>() {
			@Override
			public Task<Boolean> then(Task<Boolean> task) throws Exception {
				boolean hasGroup = task.getResult();
				if (hasGroup) {
					return updateGroupInfoAsync(groupInfo, noDisturbFlag,
							blockedFlag);
				}
				return insertGroupAsync(groupInfo);
			}
		});
	}

	/**
	 * Returns null both when the feature key is off and when no row matches, so callers cannot
	 * tell these cases apart.
	 */
	public static GroupInfoImpl getGroup(long groupId) {
		if (!FeatureFlags.isEnabled(STRINGS[5])) {
			return null;
		}
		Cursor cursor = DbExecutor.rawQuery(STRINGS[6],
				new String[] { String.valueOf(groupId) });
		return readGroup(cursor);
	}

	/**
	 * Returns null rather than an empty list when the feature key is off or the table has no rows.
	 */
	public static List<Long> getAllGroupIds() {
		if (!FeatureFlags.isEnabled(STRINGS[7])) {
			return null;
		}
		Cursor groupIdsCursor = DbExecutor.rawQuery(STRINGS[8], null);
		return readGroupIds(groupIdsCursor);
	}

	/**
	 * Synchronous counterpart of saveGroup, but the update branch never writes the no-disturb or
	 * blocked columns and the existence check is not awaited as a task.
	 */
	public static boolean saveGroupSync(GroupInfoImpl groupInfo) {
		boolean success = false;
		if (groupInfo == null) {
			Logger.warn(STRINGS[2], STRINGS[15]);
			return false;
		}
		if (!hasGroup(groupInfo.getGroupID())) {
			success = insertGroup(groupInfo) > 0;
		} else if (groupInfo != null) {
			ContentValues values = toContentValues(groupInfo, false, false);
			success = updateGroupSync(groupInfo.getGroupID(), values);
		} else {
			Logger.warn(STRINGS[2], STRINGS[16]);
		}
		return success;
	}

	/**
	 * Writes every column that toContentValues produces, including both flag columns; the returned
	 * row id is what DbExecutor.insert reports, and only a value above 0 triggers a cache sync.
	 */
	public static long insertGroup(GroupInfoImpl groupInfo) {
		ContentValues values = toContentValues(groupInfo, true, true);
		long id = DbExecutor.insert(STRINGS[4], values);
		if (id > 0) {
			syncConversation(groupInfo.getGroupID(), values);
		}
		return id;
	}

	/**
	 * Resets the column that holds the no-disturb value to 0 for every row matching the fixed
	 * where clause, with no arguments bound; the cache's group flags are reset only when the
	 * update reports success.
	 */
	public static Task<Boolean> clearAllNoDisturb() {
		if (!FeatureFlags.isEnabled(STRINGS[41])) {
			return Task.forResult(false);
		}
		ContentValues values = new ContentValues();
		values.put(STRINGS[20], Integer.valueOf(0));
		return DbExecutor.updateAsync(STRINGS[4], values, STRINGS[40], null)
				.continueWith(new Continuation<Boolean, Boolean>() {
					@Override
					public Boolean then(Task<Boolean> task) throws Exception {
						boolean success = task.getResult();
						if (success) {
							ConversationCache.getInstance()
									.resetGroupAtFlags();
						}
						return success;
					}

				});
	}

	/**
	 * Turns the group into content values, limited to the requested flag columns, and delegates to
	 * updateGroupAsync, which also does the cache sync on success.
	 */
	private static Task<Boolean> updateGroupInfoAsync(GroupInfoImpl groupInfo,
			boolean noDisturbFlag, boolean blockedFlag) {
		if (groupInfo == null) {
			Logger.warn(STRINGS[2], STRINGS[16]);
			return Task.forResult(Boolean.valueOf(false));
		}
		return updateGroupAsync(groupInfo.getGroupID(),
				toContentValues(groupInfo, noDisturbFlag, blockedFlag));
	}

	/**
	 * Builds a conversation title from member display names when UserInfoManager.loadUsers returns
	 * any users for the member ids (it is called with a limit of 5); otherwise it falls back to
	 * the given title, and when that is empty, to the group id itself.
	 */
	static String buildGroupTitle(long groupId, String title) {
		StringBuilder builder = new StringBuilder();
		List<Long> memberIds = getGroupMemberIds(groupId);
		List<UserInfo> users = UserInfoManager.loadUsers(memberIds, 5);
		if (users != null && !users.isEmpty()) {
			for (UserInfo user : users) {
				// The cast assumes every UserInfo returned by loadUsers is a SingleTargetInfo; any
				// other type would throw ClassCastException.
				builder.append(((SingleTargetInfo) user).getDisplayName(true));
				builder.append("");
			}
		} else if (!TextUtils.isEmpty(title)) {
			Logger.debug(STRINGS[2], STRINGS[34]);
			builder.append(title);
		} else {
			Logger.debug(STRINGS[2], STRINGS[33]);
			builder.append(groupId);
		}
		if (builder.lastIndexOf("") > 0) {
			return builder.substring(0, builder.lastIndexOf("") - 1);
		}
		return builder.toString();
	}

	/**
	 * Returns null when the feature key is off or no row matches; otherwise a list, which may be
	 * empty, of the ids parsed from the stored member JSON.
	 */
	public static List<Long> getGroupMemberIds(long groupId) {
		if (!FeatureFlags.isEnabled(STRINGS[36])) {
			return null;
		}
		Cursor cursor = DbExecutor.rawQuery(STRINGS[37],
				new String[] { String.valueOf(groupId) });
		return readMemberIdList(cursor);
	}

	/**
	 * Reads the member column of the cursor's current row as JSON and parses it into a Set, which
	 * drops duplicate ids; the caller must already have moved the cursor onto a row.
	 */
	private static Set<Long> readMemberIds(Cursor cursor) {
		if (cursor == null) {
			return null;
		}
		String jsonMembers = cursor.getString(cursor
				.getColumnIndex(STRINGS[12]));
		return JsonUtils.fromJson(jsonMembers, new TypeToken<Set<Long>>() {
		});
	}

	/**
	 * Blocking version of updateGroupAsync with the same feature key, null check and where clause;
	 * the cache is synced only after a successful update.
	 */
	public static boolean updateGroupSync(long groupId, ContentValues values) {
		if (!FeatureFlags.isEnabled(STRINGS[1])) {
			return false;
		}
		if (values == null) {
			Logger.error(STRINGS[2], STRINGS[3]);
			return false;
		}
		boolean result = DbExecutor.update(STRINGS[4], values, STRINGS[0],
				new String[] { String.valueOf(groupId) });
		if (result) {
			syncConversation(groupId, values);
		}
		return result;
	}

	/**
	 * Shares its feature key with getFlag; returns 0 when that key is off or no row matches.
	 */
	public static long getGroupTimestamp(long groupId) {
		if (!FeatureFlags.isEnabled(STRINGS[10])) {
			return 0;
		}
		Cursor cursor = DbExecutor.rawQuery(STRINGS[17],
				new String[] { String.valueOf(groupId) });
		return readGroupTimestamp(cursor);
	}

	/**
	 * Always writes id, name, description, level, flag and maximum member count; the two booleans
	 * decide whether the no-disturb and blocked columns are included, so an update can leave those
	 * stored values untouched.
	 */
	static ContentValues toContentValues(GroupInfoImpl groupInfo,
			boolean noDisturbFlag, boolean blockedFlag) {
		ContentValues values = new ContentValues();
		values.put(STRINGS[25], Long.valueOf(groupInfo.getGroupID()));
		values.put(STRINGS[18], groupInfo.getGroupName());
		values.put(STRINGS[26], groupInfo.getGroupDescription());
		values.put(STRINGS[23], Integer.valueOf(groupInfo.getGroupLevel()));
		values.put(STRINGS[22], Integer.valueOf(groupInfo.getGroupFlag()));
		values.put(STRINGS[28],
				Integer.valueOf(groupInfo.getMaxMemberCount()));
		if (noDisturbFlag) {
			values.put(STRINGS[20], Integer.valueOf(groupInfo.getNoDisturb()));
		}
		if (blockedFlag) {
			values.put(STRINGS[27],
					Integer.valueOf(groupInfo.isGroupBlocked()));
		}
		return values;
	}

	/**
	 * Same pattern as clearAllNoDisturb, but it resets the blocked column and, on success, the
	 * cache's group notify flags.
	 */
	public static Task<Boolean> clearAllBlocked() {
		if (!FeatureFlags.isEnabled(STRINGS[39])) {
			return Task.forResult(false);
		}
		ContentValues values = new ContentValues();
		values.put(STRINGS[27], Integer.valueOf(0));
		return DbExecutor.updateAsync(STRINGS[4], values, STRINGS[38], null)
				.continueWith(new Continuation<Boolean, Boolean>() {
					@Override
					public Boolean then(Task<Boolean> task) throws Exception {
						boolean success = task.getResult();
						if (success) {
							ConversationCache.getInstance()
									.resetGroupNotifyFlags();
						}
						return success;
					}

				});
	}

	/**
	 * Writes every column, both flags included; a row id above 0 counts as inserted and triggers
	 * the cache sync with the same values object.
	 */
	private static Task<Boolean> insertGroupAsync(final GroupInfoImpl groupInfo) {
		final ContentValues values = toContentValues(groupInfo, true, true);
		return DbExecutor.insertAsync(STRINGS[4], values).continueWith(
				new Continuation<Long, Boolean>() {
					@Override
					public Boolean then(Task<Long> task) throws Exception {
						boolean inserted = task.getResult() > 0;
						if (inserted) {
							syncConversation(groupInfo.getGroupID(), values);
						}
						return inserted;
					}
				});
	}

	/**
	 * Collects the id column of every row in cursor order into an ArrayList; a null or empty
	 * cursor gives null, and the cursor is closed in both cases.
	 */
	private static List<Long> readGroupIds(Cursor groupIdsCursor) {
		List<Long> groupIds = null;
		if (groupIdsCursor != null && groupIdsCursor.getCount() > 0) {
			try {
				groupIds = new ArrayList<Long>();
				while (groupIdsCursor.moveToNext()) {
					long groupId = groupIdsCursor.getLong(groupIdsCursor
							.getColumnIndex(STRINGS[25]));
					groupIds.add(groupId);
				}
			} finally {
				groupIdsCursor.close();
			}
		} else if (groupIdsCursor != null) {
			groupIdsCursor.close();
		}
		return groupIds;
	}

	/**
	 * Builds a GroupInfoImpl from the first row only; a null or empty cursor gives null, and the
	 * cursor is closed in every case.
	 */
	private static GroupInfoImpl readGroup(Cursor cursor) {
		GroupInfoImpl groupInfo = null;
		if (cursor != null && cursor.getCount() > 0) {
			try {
				if (cursor.moveToNext() && cursor != null) {
					groupInfo = new GroupInfoImpl();
					groupInfo.setId(cursor.getInt(cursor
							.getColumnIndex(STRINGS[24])));
					groupInfo.setGroupID(cursor.getLong(cursor
							.getColumnIndex(STRINGS[25])));
					groupInfo.setGroupOwner(cursor.getString(cursor
							.getColumnIndex(STRINGS[21])));
					groupInfo.setGroupName(cursor.getString(cursor
							.getColumnIndex(STRINGS[18])));
					groupInfo.setGroupDescription(cursor.getString(cursor
							.getColumnIndex(STRINGS[26])));
					groupInfo.setGroupLevel(cursor.getInt(cursor
							.getColumnIndex(STRINGS[23])));
					groupInfo.setGroupFlag(cursor.getInt(cursor
							.getColumnIndex(STRINGS[22])));
					groupInfo.setGroupTimestamp(cursor.getLong(cursor
							.getColumnIndex(STRINGS[19])));
					groupInfo.setNoDisturb(cursor.getInt(cursor
							.getColumnIndex(STRINGS[20])));
					groupInfo.setMaxMemberCount(cursor.getInt(cursor
							.getColumnIndex(STRINGS[28])));
					groupInfo.setBlocked(cursor.getInt(cursor
							.getColumnIndex(STRINGS[27])));

					// 群成员
					List<Long> groupMembers = new ArrayList<Long>();
					Set<Long> membersIds = readMemberIds(cursor);
					if (membersIds != null) {
						groupMembers.addAll(membersIds);
					}
					groupInfo.setMemberIds(groupMembers);
				}
			} finally {
				cursor.close();
			}
		} else if (cursor != null) {
			cursor.close();
		}
		return groupInfo;
	}

	/**
	 * A non-empty name in the values becomes the conversation title directly; failing that, member
	 * changes may rebuild the title from member names. In every case the values are then passed to
	 * ConversationCache.updateGroupInfo.
	 */
	static void syncConversation(long groupId, ContentValues values) {
		if (values.containsKey(STRINGS[18])
				&& !TextUtils.isEmpty(values.getAsString(STRINGS[18]))) {
			Logger.debug(STRINGS[2], STRINGS[32]);
			ConversationCache.getInstance().updateTitle(
					ConversationType.group, String.valueOf(groupId), "",
					values.getAsString(STRINGS[18]));
		} else if (values.containsKey(STRINGS[12])) {
			// The title is rebuilt only when the stored group has no name and the conversation
			// exists, and either the conversation title is empty or the group has at most 5
			// members. Example: a nameless group of 3 members gets a new title, while a nameless
			// group of 8 keeps its existing title.
			GroupInfo group = getGroup(groupId);
			Conversation conversation = ConversationCache.getInstance()
					.getGroupConversation(groupId);
			if (group != null // 如果能获取到群组信息
					&& TextUtils.isEmpty(group.getGroupName())
					&& conversation != null // 能获取到会话信息
					&& (TextUtils.isEmpty(conversation.getTitle()) || group
							.getGroupMembers().size() <= 5)) {
				Logger.debug(STRINGS[2], STRINGS[31]);
				ConversationCache.getInstance().updateTitle(
						ConversationType.group, String.valueOf(groupId), "",
						buildGroupTitle(groupId, conversation.getTitle()));
			}
		}
		ConversationCache.getInstance().updateGroupInfo(groupId, values);
	}

	/**
	 * Runs the same existence query as saveGroup, but synchronously; it reports false when the
	 * feature key is off.
	 */
	public static boolean hasGroup(long groupId) {
		if (!FeatureFlags.isEnabled(STRINGS[35])) {
			return false;
		}
		Cursor cursor = DbExecutor.rawQuery(STRINGS[13],
				new String[] { String.valueOf(groupId) });
		return readExistsFlag(cursor);
	}

	/**
	 * Like readGroupIds, this returns null for a null or empty cursor, but an empty list when a
	 * row exists and its member JSON gives no set.
	 */
	private static List<Long> readMemberIdList(Cursor cursor) {
		List<Long> groupMembers = null;
		if (cursor != null && cursor.getCount() > 0) {
			try {
				groupMembers = new ArrayList<Long>();
				if (cursor.moveToNext()) {
					// 群成员
					Set<Long> membersIds = readMemberIds(cursor);
					if (membersIds != null) {
						groupMembers.addAll(membersIds);
					}
				}
			} finally {
				cursor.close();
			}
		} else if (cursor != null) {
			cursor.close();
		}
		return groupMembers;
	}

	/**
	 * Reads the timestamp column from the first row, defaulting to 0; the cursor is always closed.
	 */
	private static long readGroupTimestamp(Cursor cursor) {
		long serverTime = 0;
		if (cursor != null && cursor.getCount() > 0) {
			try {
				if (cursor.moveToNext()) {
					serverTime = cursor.getLong(cursor
							.getColumnIndex(STRINGS[19]));
				}
			} finally {
				cursor.close();
			}
		} else if (cursor != null) {
			cursor.close();
		}
		return serverTime;
	}

	/**
	 * Walks every row and keeps the value from the last one, so with several rows only the final
	 * value decides; the result is true only for a value above 0, and the value is logged before
	 * returning.
	 */
	static boolean readExistsFlag(Cursor cursor) {
		int groupFlag = 0;
		if (cursor != null && cursor.getCount() > 0) {
			try {
				while (cursor.moveToNext()) {
					groupFlag = cursor.getInt(cursor
							.getColumnIndex(STRINGS[29]));
				}
			} finally {
				cursor.close();
			}
		} else if (cursor != null) {
			cursor.close();
		}
		Logger.info(STRINGS[2], new StringBuilder(STRINGS[30]).append(groupFlag)
				.toString());
		return groupFlag > 0;
	}
}
