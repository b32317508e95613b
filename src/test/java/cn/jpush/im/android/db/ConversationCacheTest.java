package cn.jpush.im.android.db;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import cn.jpush.im.android.ConversationManager;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.internal.Conversation2;
import cn.jpush.im.android.internal.InternalMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConversationCacheTest {

	private static void receive(ConversationCache cache, ConversationType type, String target, String text, long time) {
		InternalMessage msg = new InternalMessage(MessageDirect.receive, new TextContent(text), type, target, "");
		msg.setCreateTime(time);
		cache.updateLastMessage(type, target, "", msg);
	}

	@Test
	public void createsListsUpdatesAndDeletesConversationsOverTheStore() {
		ConversationManager.init(RuntimeEnvironment.getApplication());
		ConversationCache cache = ConversationCache.getInstance();
		cache.createConversation(ConversationType.single, "alice", "", "Alice", 0);
		cache.createConversation(ConversationType.group, null, "", "Team", 7);
		receive(cache, ConversationType.group, "7", "hi all", 100);
		receive(cache, ConversationType.single, "alice", "hello", 200);
		cache.updateTitle(ConversationType.single, "alice", "", "Alice B");
		ContentValues unread = new ContentValues();
		unread.put(ConversationDb.UNREAD_CNT, 3);
		cache.updateConversation(ConversationType.group, "7", "", unread, false);

		cache.clearCache(); // what follows comes from the store
		List<Conversation2> list = cache.getConversations(true);
		assertEquals(2, list.size());
		assertEquals("Alice B", list.get(0).getTitle());
		assertEquals("hello", list.get(0).getLastMsgText());
		assertEquals("Team", list.get(1).getTitle());
		assertEquals(3, list.get(1).getUnReadMsgCnt());

		cache.updateLastText(ConversationType.group, "7", "", "draft");
		cache.resetUnreadCount(ConversationType.group, "7", "");
		assertEquals(0, ConversationCache.getMessageCount(ConversationType.group, "7", ""));
		assertEquals("draft", cache.getGroupConversation(7).getLastMsgText());
		assertEquals("Team", cache.getGroupConversation(7).getTitle());

		cache.deleteSingleConversation("alice", null);
		cache.clearCache();
		assertEquals(1, cache.getConversations(false).size());
	}
}
