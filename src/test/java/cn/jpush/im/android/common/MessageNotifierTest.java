/*
 * Tests MessageNotifier in two ways. The first feeds a started notifier two server messages: a
 * text for a single conversation and an image for group 42. It waits on EventBus for both events,
 * then checks each posted message's content or server id, and checks that each became its
 * conversation's last message. The second builds an unstarted notifier by reflection and checks
 * that notifying one synced file message leaves exactly one task in its queue.
 */
package cn.jpush.im.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.jpush.im.android.ConversationManager;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.db.ConversationCache;
import cn.jpush.im.android.internal.InternalMessage;
import cn.jpush.im.android.proto.packet.message.ProtoMessage;
import cn.jpush.im.android.proto.packet.message.ServerRawMessage;

import com.google.protobuf.ByteString;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MessageNotifierTest {
	private final Map<ContentType, InternalMessage> posted = new ConcurrentHashMap<ContentType, InternalMessage>();
	/**
	 * Counted down once per posted event; the first test sends two messages and expects one event
	 * for each.
	 */
	private final CountDownLatch events = new CountDownLatch(2);

	/**
	 * Found by EventBus through the onEvent name. Messages are keyed by content type, so the order
	 * in which the two arrive does not matter.
	 */
	public void onEvent(MessageEvent event) {
		InternalMessage message = (InternalMessage) event.getMessage();
		posted.put(message.getContentType(), message);
		events.countDown();
	}

	private static ProtoMessage fromServer(long id, String json) {
		// Wraps the JSON as the raw server body under the given id; the MessageInfo values are the
		// same for every message here.
		return new ProtoMessage(new ProtoMessage.MessageInfo(7, 9, 1), new ServerRawMessage(id, ByteString.copyFromUtf8(json)));
	}

	@Test
	public void postsAnEventForEachIncomingMessageIntoItsConversation() throws Exception {
		ConversationManager.init(RuntimeEnvironment.getApplication());
		EventBus.getDefault().register(this);
		MessageNotifier notifier = MessageNotifier.getInstance();
		notifier.start();
		notifier.handleMessageAsync(fromServer(1, "{target_type:'single', from_id:'alice', from_appkey:'key',"
				+ " msg_type:'text', msg_body:{text:'hi'}}"));
		notifier.handleMessageAsync(fromServer(2, "{target_type:'group', target_id:'42', from_id:'bob', from_appkey:'key',"
				+ " msg_type:'image', msg_body:{mediaID:'qiniu/image/a.jpg', width:300, height:200}}"));
		// Handling is asynchronous; the test fails after 10 seconds if either event has not
		// arrived.
		assertTrue(events.await(10, TimeUnit.SECONDS));
		EventBus.getDefault().unregister(this);

		InternalMessage text = posted.get(ContentType.text);
		assertEquals("hi", ((TextContent) text.getContent()).getText());
		// assertSame, not equals: the cache must hold the very object that was posted.
		assertSame(text, ConversationCache.getInstance().findSingleConversation("alice", "key").getLastMessage());
		InternalMessage image = posted.get(ContentType.image);
		assertEquals(2, image.getServerMessageId());
		assertSame(image, ConversationCache.getInstance().findGroupConversation(42).getLastMessage());
	}

	@Test
	public void queuesTheNotificationOfASyncThatEndsWithAFile() throws Exception {
		ConversationManager.init(RuntimeEnvironment.getApplication());
		Constructor<MessageNotifier> create = MessageNotifier.class.getDeclaredConstructor();
		create.setAccessible(true);
		MessageNotifier notifier = create.newInstance(); // not started: what it would show waits in its queue
		notifier.notifyMessages(7, Arrays.asList(fromServer(3, "{target_type:'single', from_id:'carol',"
				+ " from_appkey:'key', msg_type:'file', msg_body:{}}")), Arrays.asList(3L), new ArrayList<Long>());
		// The field is read by reflection because the test has no other access to the notifier's
		// queue.
		Field queue = MessageNotifier.class.getDeclaredField("taskQueue");
		queue.setAccessible(true);
		// One queued task for the one file message that was notified.
		assertEquals(1, ((TaskQueue) queue.get(notifier)).queueLength);
	}
}
