package cn.jpush.im.android.example;

import android.content.Context;
import android.graphics.Bitmap;

import cn.jpush.im.android.ConversationManager;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.db.ConversationCache;
import cn.jpush.im.android.helpers.cache.memory.LruBitmapCache;
import cn.jpush.im.android.internal.InternalConversation;
import cn.jpush.im.android.internal.InternalMessage;

/** A caller's use of the IM library: init, a conversation with its last message, the bitmap cache. */
public final class ImExample {
	private ImExample() {
	}

	/** Returns the conversation list's first line: "Alice: hello (avatar cached)". */
	public static String run(Context context) {
		ConversationManager.init(context);
		ConversationCache conversations = ConversationCache.getInstance();
		conversations.createConversation(ConversationType.single, "alice", "", "Alice", 0);

		InternalMessage message = new InternalMessage(MessageDirect.receive, new TextContent("hello"),
				ConversationType.single, "alice", "");
		message.setCreateTime(System.currentTimeMillis());
		conversations.updateLastMessage(ConversationType.single, "alice", "", message);

		LruBitmapCache avatars = new LruBitmapCache(4 * 1024 * 1024);
		avatars.put("alice", Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));

		InternalConversation first = conversations.getConversations(true).get(0);
		return first.getTitle() + ": " + first.getLastMsgText() + (avatars.get("alice") != null ? " (avatar cached)" : "");
	}
}
