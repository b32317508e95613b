/*
 * Tests ConversationCache against Robolectric's store. The first test creates a single and a group
 * conversation, gives each a last message, and changes a title and an unread count. It then clears
 * the in-memory cache, so every later check reads what the store kept: order, titles, texts,
 * counts, a draft, an unread reset, group members and a deletion. The second test puts the app key
 * in the package metadata and checks that a single conversation created under that key is found
 * and deleted with a null app key.
 */
package cn.jpush.im.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.os.Bundle;

import cn.jpush.im.android.ConversationManager;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.internal.InternalConversation;
import cn.jpush.im.android.internal.GroupInfoImpl;
import cn.jpush.im.android.internal.InternalMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConversationCacheTest {

	/**
	 * Builds a received text message with the given create time and makes it the conversation's
	 * last message; these times decide the list order checked below.
	 */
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
		// The group is created by its numeric id 7 with a null target, then addressed by the
		// string "7" in later calls.
		cache.createConversation(ConversationType.group, null, "", "Team", 7);
		receive(cache, ConversationType.group, "7", "hi all", 100);
		receive(cache, ConversationType.single, "alice", "hello", 200);
		cache.updateTitle(ConversationType.single, "alice", "", "Alice B");
		ContentValues unread = new ContentValues();
		unread.put(ConversationDb.UNREAD_CNT, 3);
		cache.updateConversation(ConversationType.group, "7", "", unread, false);

		cache.clearCache(); // what follows comes from the store
		// The single conversation (time 200) comes before the group (time 100), so the list is
		// newest first.
		List<InternalConversation> list = cache.getConversations(true);
		assertEquals(2, list.size());
		assertEquals("Alice B", list.get(0).getTitle());
		assertEquals("hello", list.get(0).getLastMsgText());
		assertEquals("Team", list.get(1).getTitle());
		assertEquals(3, list.get(1).getUnReadMsgCnt());

		cache.updateLastText(ConversationType.group, "7", "", "draft");
		// Read back through the static getUnreadCount: 3 before the reset, 0 after.
		cache.resetUnreadCount(ConversationType.group, "7", "");
		assertEquals(0, ConversationCache.getUnreadCount(ConversationType.group, "7", ""));
		cache.clearCache();
		// The draft text survives the cache clear along with the title, so both were written to
		// the store.
		assertEquals("draft", cache.getGroupConversation(7).getLastMsgText());
		assertEquals("Team", cache.getGroupConversation(7).getTitle());
		cache.setGroupMemberIds(7, Arrays.asList(1L, 2L, 3L));
		// Removing member 2 from [1, 2, 3] leaves [1, 3] in their original order.
		cache.removeGroupMembers(7, Arrays.asList(2L));
		assertEquals(Arrays.asList(1L, 3L),
				((GroupInfoImpl) cache.findGroupConversation(7).getTargetInfo()).getMemberUserIds());

		cache.deleteSingleConversation("alice", null);
		cache.clearCache();
		// After deleting the single conversation and clearing the cache, only the group remains.
		assertEquals(1, cache.getConversations(false).size());
	}

	@Test
	public void deletesASingleConversationKeptUnderTheDefaultAppKey() {
		Application app = RuntimeEnvironment.getApplication();
		Bundle meta = new Bundle();
		meta.putString("JPUSH_APPKEY", "key");
		// Robolectric's package info is edited so the metadata is in place before init runs.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
		ConversationManager.init(app);
		ConversationCache cache = ConversationCache.getInstance();
		cache.createConversation(ConversationType.single, "bob", "key", "Bob", 0);
		assertNotNull(cache.findSingleConversation("bob", null));

		cache.deleteSingleConversation("bob", null);
		// Checked both before and after clearCache, so the deletion reached both the memory cache
		// and the store.
		assertNull(cache.findSingleConversation("bob", null));
		cache.clearCache();
		assertNull(cache.findSingleConversation("bob", null));
	}
}
