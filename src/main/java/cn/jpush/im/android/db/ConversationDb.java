package cn.jpush.im.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.internal.InternalConversation;
import cn.jpush.im.android.internal.GroupInfoImpl;
import cn.jpush.im.android.internal.InternalMessage;
import cn.jpush.im.android.internal.SingleTargetInfo;
import cn.jpush.im.android.utils.SqlUtils;

import java.util.List;

/** The conversations table: one row per conversation, keyed by type, target id and app key. */
final class ConversationDb {
	static final String TABLE = "conversations";
	static final String TYPE = "type";
	static final String TARGET_ID = "target_id";
	static final String TARGET_APPKEY = "target_appkey";
	static final String TITLE = "title";
	static final String AVATAR_PATH = "avatar_path";
	static final String LATEST_TEXT = "latest_text";
	static final String LATEST_TYPE = "latest_type";
	static final String LATEST_DATE = "latest_date";
	static final String UNREAD_CNT = "unread_cnt";
	private static final String WHERE = SqlUtils.buildSelection(new String[] { TYPE, TARGET_ID, TARGET_APPKEY });

	private ConversationDb() {
	}

	static void createTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" + TYPE + " TEXT NOT NULL, " + TARGET_ID
				+ " TEXT NOT NULL, " + TARGET_APPKEY + " TEXT NOT NULL, " + TITLE + " TEXT, " + AVATAR_PATH
				+ " TEXT, " + LATEST_TEXT + " TEXT, " + LATEST_TYPE + " TEXT, " + LATEST_DATE
				+ " INTEGER DEFAULT 0, " + UNREAD_CNT + " INTEGER DEFAULT 0, UNIQUE (" + TYPE + ", "
				+ TARGET_ID + ", " + TARGET_APPKEY + "))");
	}

	private static String[] keyOf(ConversationType type, String targetId, String appKey) {
		return new String[] { type.toString(), targetId, appKey == null ? "" : appKey };
	}

	static InternalConversation findConversation(ConversationType type, String targetId, String appKey) {
		Cursor cursor = DbExecutor.query(TABLE, null, WHERE, keyOf(type, targetId, appKey), null, null);
		InternalConversation conversation = null;
		if (cursor != null) {
			try {
				if (cursor.moveToNext()) {
					conversation = readConversation(cursor);
				}
			} finally {
				cursor.close();
			}
		}
		return conversation;
	}

	static InternalConversation getOrCreateConversation(ConversationType type, String targetId, String appKey) {
		InternalConversation conversation = findConversation(type, targetId, appKey);
		if (conversation != null) {
			return conversation;
		}
		long gid = ConversationType.group == type ? Long.parseLong(targetId) : 0;
		return createConversation(type, targetId, appKey, null, gid, false);
	}

	/**
	 * Adds the conversation (a group's target id is its gid) titled by the note name, else by its
	 * target id; an existing row keeps its values unless overwrite.
	 */
	static InternalConversation createConversation(ConversationType type, String userName, String appKey,
			String notename, long gid, boolean overwrite) {
		String targetId = ConversationType.group == type ? String.valueOf(gid) : userName;
		String[] key = keyOf(type, targetId, appKey);
		ContentValues values = new ContentValues();
		values.put(TITLE, TextUtils.isEmpty(notename) ? targetId : notename);
		if (findConversation(type, targetId, appKey) == null) {
			values.put(TYPE, key[0]);
			values.put(TARGET_ID, key[1]);
			values.put(TARGET_APPKEY, key[2]);
			DbExecutor.insert(TABLE, values);
		} else if (overwrite) {
			DbExecutor.update(TABLE, values, WHERE, key);
		}
		return findConversation(type, targetId, appKey);
	}

	private static InternalConversation readConversation(Cursor cursor) {
		ConversationType type = ConversationType.valueOf(cursor.getString(cursor.getColumnIndex(TYPE)));
		String targetId = cursor.getString(cursor.getColumnIndex(TARGET_ID));
		String appKey = cursor.getString(cursor.getColumnIndex(TARGET_APPKEY));
		Object targetInfo;
		if (ConversationType.group == type) {
			GroupInfoImpl group = GroupDao.getGroup(Long.parseLong(targetId));
			if (group == null) {
				group = new GroupInfoImpl();
				group.setGroupID(Long.parseLong(targetId));
			}
			targetInfo = group;
		} else {
			SingleTargetInfo user = UserDao.getUser(targetId, appKey);
			if (user == null) {
				user = new SingleTargetInfo();
				user.setUserName(targetId);
				user.setAppKey(appKey);
			}
			targetInfo = user;
		}
		InternalConversation conversation = new InternalConversation(type, targetId, appKey, targetInfo);
		conversation.setTitle(cursor.getString(cursor.getColumnIndex(TITLE)));
		conversation.setAvatarPath(cursor.getString(cursor.getColumnIndex(AVATAR_PATH)));
		conversation.setLastMsgText(cursor.getString(cursor.getColumnIndex(LATEST_TEXT)));
		String latestType = cursor.getString(cursor.getColumnIndex(LATEST_TYPE));
		conversation.setLastContentType(latestType == null ? null : ContentType.valueOf(latestType));
		conversation.setLastMsgDate(cursor.getLong(cursor.getColumnIndex(LATEST_DATE)));
		conversation.setUnReadMsgCnt(cursor.getInt(cursor.getColumnIndex(UNREAD_CNT)));
		return conversation;
	}

	static void loadAllConversations(List<InternalConversation> conversations) {
		Cursor cursor = DbExecutor.query(TABLE, null, null, null, null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					conversations.add(readConversation(cursor));
				}
			} finally {
				cursor.close();
			}
		}
	}

	/** The number of conversations matching the selection (all of them when it is null). */
	static int countMatching(String selection, String[] selectionArgs) {
		return readInt(DbExecutor.query(TABLE, new String[] { "COUNT(*)" }, selection, selectionArgs, null, null));
	}

	static int countUnread(ConversationType type, String targetId, String appKey) {
		return readInt(DbExecutor.query(TABLE, new String[] { UNREAD_CNT }, WHERE, keyOf(type, targetId, appKey),
				null, null));
	}

	private static int readInt(Cursor cursor) {
		int value = 0;
		if (cursor != null) {
			try {
				if (cursor.moveToNext()) {
					value = cursor.getInt(0);
				}
			} finally {
				cursor.close();
			}
		}
		return value;
	}

	static boolean updateRecord(ConversationType type, String targetId, String appKey, ContentValues values) {
		return DbExecutor.update(TABLE, values, WHERE, keyOf(type, targetId, appKey));
	}

	/** Updates the conversation, adding it first when it is new. */
	static void updateConversation(ConversationType type, String targetId, String appKey, ContentValues values) {
		getOrCreateConversation(type, targetId, appKey);
		updateRecord(type, targetId, appKey, values);
	}

	private static boolean updateColumn(ConversationType type, String targetId, String appKey, String column,
			String value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		return updateRecord(type, targetId, appKey, values);
	}

	static boolean updateTitle(ConversationType type, String targetId, String appKey, String title) {
		return updateColumn(type, targetId, appKey, TITLE, title);
	}

	static boolean updateAvatarPath(ConversationType type, String targetId, String appKey, String avatarPath) {
		return updateColumn(type, targetId, appKey, AVATAR_PATH, avatarPath);
	}

	static boolean updateLastText(ConversationType type, String targetId, String appKey, String lastText) {
		return updateColumn(type, targetId, appKey, LATEST_TEXT, lastText);
	}

	/** Keeps the message's type and time, and its text for a text or prompt (none for no message). */
	static boolean updateLastMessage(ConversationType type, String targetId, String appKey, InternalMessage msg) {
		ContentValues values = new ContentValues();
		if (msg == null) {
			values.put(LATEST_TYPE, ContentType.text.toString());
			values.put(LATEST_TEXT, "");
		} else {
			values.put(LATEST_TYPE, msg.getContentType().toString());
			values.put(LATEST_DATE, msg.getCreateTime());
			if (ContentType.text == msg.getContentType()) {
				values.put(LATEST_TEXT, ((TextContent) msg.getContent()).getText());
			} else if (ContentType.prompt == msg.getContentType()) {
				values.put(LATEST_TEXT, ((PromptContent) msg.getContent()).getPromptText());
			}
		}
		return updateRecord(type, targetId, appKey, values);
	}

	static boolean resetUnreadCount(ConversationType type, String targetId, String appKey) {
		ContentValues values = new ContentValues();
		values.put(UNREAD_CNT, 0);
		return updateRecord(type, targetId, appKey, values);
	}

	/** Deletes the conversation, and with it what it had still to sync. */
	static boolean deleteConversation(ConversationType type, String targetId, String appKey, int pendingSync) {
		return DbExecutor.delete(TABLE, WHERE, keyOf(type, targetId, appKey));
	}
}
