/*
 * Holds one message of a conversation: its direction, content, target and sender, read through
 * getters and filled in through setters after construction. The direction and the target (type,
 * id, app key) are fixed by the constructor. Content, status, time, server id and sender details
 * can change later, as the parser fills them in for received messages.
 */
package cn.jpush.im.android.internal;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.api.options.MessageSendingOptions;

/** A message of a conversation (target) as the library keeps it. */
public class InternalMessage extends Message {
	private int id;
	/**
	 * Stays 0 until setServerMessageId is called; the parser sets it from the raw message's msgId.
	 */
	private long serverMessageId;
	/**
	 * Final, like the target fields below, so a message can't change direction or move to another
	 * conversation once built.
	 */
	private final MessageDirect direct;
	private MessageContent content;
	private MessageStatus status;
	private long createTime;
	private final ConversationType targetType;
	private final String targetID;
	private final String targetAppKey;
	private Object targetInfo;
	private UserInfo fromUser;
	private String fromID;
	private String fromName;
	/**
	 * Boxed and starting at 0, so getFromNameFlag returns 0 rather than null on a fresh message.
	 */
	private Integer fromNameFlag = 0;
	private int senderUserInfoMTime;
	private boolean atMe;
	private boolean atAll;
	/**
	 * Created with the message and never replaced, so callers change the options through the
	 * object getMessageSendingOptions returns.
	 */
	private final MessageSendingOptions messageSendingOptions = new MessageSendingOptions();

	public InternalMessage(MessageDirect direct, MessageContent content, ConversationType targetType,
			String targetID, String targetAppKey) {
		this.direct = direct;
		this.content = content;
		this.targetType = targetType;
		this.targetID = targetID;
		this.targetAppKey = targetAppKey;
	}

	public int getId() {
		return id;
	}

	public long getServerMessageId() {
		return serverMessageId;
	}

	public MessageDirect getDirect() {
		return direct;
	}

	@Override
	public MessageContent getContent() {
		return content;
	}

	public void setContent(MessageContent content) {
		this.content = content;
	}

	@Override
	public ContentType getContentType() {
		// Derived from the content on each call, so it follows setContent; null while no content
		// is set.
		return content == null ? null : content.getContentType();
	}

	public MessageStatus getStatus() {
		return status;
	}

	public void setStatus(MessageStatus status) {
		this.status = status;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public ConversationType getTargetType() {
		return targetType;
	}

	public String getTargetID() {
		return targetID;
	}

	public String getTargetAppKey() {
		return targetAppKey;
	}

	public Object getTargetInfo() {
		return targetInfo;
	}

	public UserInfo getFromUser() {
		return fromUser;
	}

	public String getFromID() {
		return fromID;
	}

	public String getFromName() {
		return fromName;
	}

	public Integer getFromNameFlag() {
		return fromNameFlag;
	}

	public int getSenderUserInfoMTime() {
		return senderUserInfoMTime;
	}

	public boolean isAtMe() {
		return atMe;
	}

	public boolean isAtAll() {
		return atAll;
	}

	public MessageSendingOptions getMessageSendingOptions() {
		return messageSendingOptions;
	}

	public void setServerMessageId(long serverMessageId) {
		this.serverMessageId = serverMessageId;
	}

	public void setTargetInfo(Object targetInfo) {
		this.targetInfo = targetInfo;
	}

	public void setFromUser(UserInfo fromUser) {
		this.fromUser = fromUser;
	}

	public void setFromID(String fromID) {
		this.fromID = fromID;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}
}
