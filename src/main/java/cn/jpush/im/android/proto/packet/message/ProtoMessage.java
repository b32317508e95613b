/*
 * Pairs a packet's header, a MessageInfo with the sender id, target id and type code, with the
 * ServerRawMessage that carries the server id and content. Both parts are final and set once by
 * the constructor; MessageParser reads the raw message from it.
 */
package cn.jpush.im.android.proto.packet.message;

/** A message packet from the IM server: the message's info (sender, target, type) and the message. */
public class ProtoMessage {
	private final MessageInfo messageInfo;
	private final ServerRawMessage rawMessage;

	public ProtoMessage(MessageInfo messageInfo, ServerRawMessage rawMessage) {
		this.messageInfo = messageInfo;
		this.rawMessage = rawMessage;
	}

	public MessageInfo getMessageInfo() {
		return messageInfo;
	}

	public ServerRawMessage getRawMessage() {
		return rawMessage;
	}

	/** The sender's and the target's user (or group) ids, and the message's type. */
	public static class MessageInfo {
		private final long fromUid;
		private final long targetUid;
		private final int msgType;

		public MessageInfo(long fromUid, long targetUid, int msgType) {
			this.fromUid = fromUid;
			this.targetUid = targetUid;
			this.msgType = msgType;
		}

		public long getFromUid() {
			return fromUid;
		}

		public long getTargetUid() {
			return targetUid;
		}

		public int getMsgType() {
			return msgType;
		}
	}
}
