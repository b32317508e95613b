package cn.jpush.im.android;

import android.content.Context;

import cn.jpush.im.android.db.ConversationCache;

import java.util.concurrent.atomic.AtomicInteger;

/** The library's state: the app context it was initialized with, the open conversation, the unread total. */
public final class ConversationManager {
	public static Context appContext;
	/** The conversation on screen (target id, plus app key for a single one), or null. */
	public static String mCurrentConversation;
	private static final AtomicInteger unreadTotal = new AtomicInteger();

	private ConversationManager() {
	}

	/** Initializes the library: opens its store for this app and counts the unread messages. */
	public static synchronized void init(Context context) {
		appContext = context.getApplicationContext();
		ConversationCache.getInstance().clearCache();
		ConversationCache.sumUnreadCount(unreadTotal);
	}

	public static void adjustUnreadTotal(int delta) {
		unreadTotal.addAndGet(delta);
	}

	public static int getUnreadTotal() {
		return unreadTotal.get();
	}
}
