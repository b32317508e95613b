/*
 * Holds, immutably, the server's id for a message and its content bytes as a protobuf ByteString;
 * MessageParser decodes the bytes as UTF-8 JSON and copies msgId into the message's server id.
 */
package cn.jpush.im.android.proto.packet.message;

import com.google.protobuf.ByteString;

/** A message as the IM server sends it: its server id and its raw content (JSON, see MessageParser). */
public class ServerRawMessage {
	private final long msgId;
	private final ByteString content;

	public ServerRawMessage(long msgId, ByteString content) {
		this.msgId = msgId;
		this.content = content;
	}

	public long getMsgId() {
		return msgId;
	}

	public ByteString getContent() {
		return content;
	}
}
