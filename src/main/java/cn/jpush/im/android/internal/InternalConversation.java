package cn.jpush.im.android.internal;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;

/** A conversation with a user (single) or a group, as the local store and the cache hold it. */
public class InternalConversation extends Conversation {
	private ConversationType type;
	private final String targetId;
	private final String targetAppKey;
	private Object targetInfo;
	private String title;
	private String avatarPath;
	private String lastMsgText;
	private ContentType lastContentType;
	private long lastMsgDate;
	private Message lastMessage;
	private long latestServerMessageId;
	private int unReadMsgCnt;
	private int pendingSync;

	public InternalConversation(ConversationType type, String targetId, String targetAppKey, Object targetInfo) {
		this.type = type;
		this.targetId = targetId;
		this.targetAppKey = targetAppKey;
		this.targetInfo = targetInfo;
	}

	public ConversationType getType() {
		return type;
	}

	public void setType(ConversationType type) {
		this.type = type;
	}

	public String getTargetId() {
		return targetId;
	}

	public String getTargetAppKey() {
		return targetAppKey;
	}

	/** A GroupInfoImpl for a group conversation, a SingleTargetInfo for a single one. */
	public Object getTargetInfo() {
		return targetInfo;
	}

	@Override
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAvatarPath() {
		return avatarPath;
	}

	public void setAvatarPath(String avatarPath) {
		this.avatarPath = avatarPath;
	}

	public String getLastMsgText() {
		return lastMsgText;
	}

	public void setLastMsgText(String lastMsgText) {
		this.lastMsgText = lastMsgText;
	}

	public ContentType getLastContentType() {
		return lastContentType;
	}

	public void setLastContentType(ContentType lastContentType) {
		this.lastContentType = lastContentType;
	}

	public long getLastMsgDate() {
		return lastMsgDate;
	}

	public void setLastMsgDate(long lastMsgDate) {
		this.lastMsgDate = lastMsgDate;
	}

	public Message getLastMessage() {
		return lastMessage;
	}

	public void setLastMessage(Message lastMessage) {
		this.lastMessage = lastMessage;
	}

	public int getUnReadMsgCnt() {
		return unReadMsgCnt;
	}

	public void setUnReadMsgCnt(int unReadMsgCnt) {
		this.unReadMsgCnt = unReadMsgCnt;
	}

	public int getPendingSync() {
		return pendingSync;
	}

	/** Keeps the newest message's server id and time seen in this conversation. */
	public void updateLatestMessage(long serverMessageId, long createTime) {
		if (createTime >= lastMsgDate) {
			latestServerMessageId = serverMessageId;
			lastMsgDate = createTime;
		}
	}

	public void updateStatus(InternalMessage message, MessageStatus status) {
		message.setStatus(status);
	}

	public void updateContent(InternalMessage message, MessageContent content) {
		message.setContent(content);
	}
}
