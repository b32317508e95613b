package cn.jpush.im.android.api.event;

import cn.jpush.im.android.api.model.Message;

/** Posted on the event bus for each message received. */
public class MessageEvent {
	private final Message message;

	public MessageEvent(int responseCode, String responseDesc, Message message) {
		this.message = message;
	}

	public Message getMessage() {
		return message;
	}
}
