/*
 * Decodes the raw content as UTF-8 JSON and picks the content class for msg_type from CONTENTS. It
 * then finds or creates the conversation through ConversationCache, builds the received
 * InternalMessage, and records it as that conversation's last message. The sender's user comes
 * from the conversation for single chats and from UserInfoManager for groups. parseAll runs parse
 * over a list and keeps the non-null results.
 */
package cn.jpush.im.android.utils;

import cn.jpush.im.android.api.content.FileContent;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.content.VoiceContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.db.ConversationCache;
import cn.jpush.im.android.db.UserInfoManager;
import cn.jpush.im.android.internal.InternalConversation;
import cn.jpush.im.android.internal.InternalMessage;
import cn.jpush.im.android.proto.packet.message.ProtoMessage;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the IM server's messages into received messages, each in its conversation (created when
 * new), which keeps it as its last message. A message's raw content is JSON: target_type (single or
 * group), target_id (the group's id), from_id, from_appkey, from_name, create_time, msg_type (a
 * ContentType) and msg_body (the content's fields). A single message's conversation is its sender's.
 */
public final class MessageParser {
	/**
	 * Maps msg_body onto the chosen content class; it is a separate instance from the Gson in
	 * JsonUtils.
	 */
	private static final Gson GSON = new Gson();
	private static final Map<ContentType, Class<? extends MessageContent>> CONTENTS =
			new EnumMap<ContentType, Class<? extends MessageContent>>(ContentType.class);

	static {
		CONTENTS.put(ContentType.text, TextContent.class);
		CONTENTS.put(ContentType.image, ImageContent.class);
		CONTENTS.put(ContentType.voice, VoiceContent.class);
		CONTENTS.put(ContentType.file, FileContent.class);
		CONTENTS.put(ContentType.prompt, PromptContent.class);
	}

	private MessageParser() {
	}

	private static String string(JsonObject json, String name) {
		JsonElement value = json.get(name);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	/** The message, or null when its content type is one the library has no content for. */
	public static InternalMessage parse(ProtoMessage message) {
		JsonObject json = JsonParser.parseString(message.getRawMessage().getContent().toStringUtf8()).getAsJsonObject();
		// A msg_type that names no ContentType makes valueOf throw IllegalArgumentException, and a
		// missing one throws NullPointerException. So only known types with no entry in CONTENTS
		// reach the null return.
		Class<? extends MessageContent> contentClass = CONTENTS.get(ContentType.valueOf(string(json, "msg_type")));
		if (contentClass == null) {
			Logger.warn("MessageParser", "no content for " + string(json, "msg_type"));
			return null;
		}
		ConversationType type = ConversationType.valueOf(string(json, "target_type"));
		boolean single = ConversationType.single == type;
		String fromId = string(json, "from_id");
		// A single chat's conversation is keyed by the sender's id and app key; a group's is keyed
		// by target_id, with app key "".
		String targetId = single ? fromId : string(json, "target_id");
		String appKey = single ? string(json, "from_appkey") : "";
		ConversationCache cache = ConversationCache.getInstance();
		InternalConversation conversation = cache.findConversation(type, targetId, appKey);
		if (conversation == null) {
			// A new group conversation takes target_id parsed as a long as its group id, so a
			// non-numeric id throws NumberFormatException; single chats pass 0.
			conversation = cache.createConversation(type, targetId, appKey, null, single ? 0 : Long.parseLong(targetId));
		}
		InternalMessage msg = new InternalMessage(MessageDirect.receive,
				GSON.fromJson(json.get("msg_body"), contentClass), type, targetId, appKey);
		msg.setServerMessageId(message.getRawMessage().getMsgId());
		// Without create_time, the local clock's current time in milliseconds is used.
		msg.setCreateTime(json.has("create_time") ? json.get("create_time").getAsLong() : System.currentTimeMillis());
		msg.setFromID(fromId);
		msg.setFromName(string(json, "from_name"));
		msg.setTargetInfo(conversation.getTargetInfo());
		// For a single chat the conversation's target info is cast to UserInfo, so it must be one;
		// that conversation belongs to the sender.
		msg.setFromUser(single ? (UserInfo) conversation.getTargetInfo()
				: UserInfoManager.getUserInfo(fromId, string(json, "from_appkey")));
		// This comes last, after every field is set, so the cache stores the finished message.
		cache.updateLastMessage(type, targetId, appKey, msg);
		return msg;
	}

	/** The messages of a sync with one target, in order. */
	public static Collection<InternalMessage> parseAll(long targetId, List<ProtoMessage> messages,
			Collection<Long> syncList, Collection<Long> afterList) {
		List<InternalMessage> parsed = new ArrayList<InternalMessage>();
		// Messages keep the input order; null results from parse are dropped, and an exception
		// from parse ends the loop.
		for (ProtoMessage message : messages) {
			InternalMessage msg = parse(message);
			if (msg != null) {
				parsed.add(msg);
			}
		}
		return parsed;
	}
}
