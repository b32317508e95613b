/*
 * Turns incoming chat messages into app events and system notifications, holding them back until
 * the notifier is started. A single packet goes from handleMessageAsync through
 * handleIncomingMessage, is parsed, and is either sent to a media download whose
 * MediaDownloadCallback re-enters enqueueMessage, or is enqueued directly; notifyMessages does the
 * same for a parsed batch. enqueueMessage stores work in taskQueue while the enabled flag is
 * false, and start() later drains that queue on a new thread through processMessage; stop() clears
 * it. processMessage fetches missing user or group data, posts a MessageEvent for received
 * messages, and decides whether showNotification builds an Android notification keyed by the
 * conversation.
 */
package cn.jpush.im.android.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import cn.jpush.im.android.ClientConfig;
import cn.jpush.im.android.ConversationManager;
import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.content.MediaContent;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.internal.InternalConversation;
import cn.jpush.im.android.internal.GroupInfoImpl;
import cn.jpush.im.android.internal.InternalMessage;
import cn.jpush.im.android.internal.SingleTargetInfo;
import cn.jpush.im.android.db.ConversationCache;
import cn.jpush.im.android.db.GroupDao;
import cn.jpush.im.android.db.UserInfoManager;
import cn.jpush.im.android.utils.FeatureFlags;
import cn.jpush.im.android.utils.Logger;
import cn.jpush.im.android.utils.MessageParser;
import cn.jpush.im.android.tasks.Task;
import cn.jpush.im.android.utils.upload.Downloader;
import cn.jpush.im.android.proto.packet.message.ProtoMessage;
import cn.jpush.im.android.proto.packet.message.ServerRawMessage;
import de.greenrobot.event.EventBus;
import cn.jpush.im.android.tasks.GetGroupInfoTask;
import cn.jpush.im.android.tasks.GetGroupMembersTask;
import cn.jpush.im.android.tasks.GetUserInfoTask;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MessageNotifier {

	private static MessageNotifier instance;
	/**
	 * Shared text table for log tags, log messages, intent keys and notification wording, filled
	 * once by the static initializer below and read only by index.
	 */
	private static final String[] STRINGS;
	private NotificationManager notificationManager;
	private ApplicationInfo appInfo;
	/**
	 * Starts false, so every message enqueued before start() is held in taskQueue rather than
	 * processed.
	 */
	private AtomicBoolean enabled = new AtomicBoolean(false);

	/**
	 * 上一次显示新消息提醒的时间， 用于控制多久提示一次
	 */
	private long lastNotifyTime = 0;

	/**
	 * Holds QueuedMessage entries while notifications are disabled; start() drains it and stop()
	 * discards it.
	 */
	private TaskQueue taskQueue = new TaskQueue();

	static {
		// Fills all 44 slots in order: a state machine steps through one encoded text per state,
		// turns it into a string and stores it at the current index.
		String[] strings = new String[44];
		String encoded = "";
		int state = -1;
		int index = 0;
		// Each outer pass takes the current encoded text; texts of length 0 or 1 start in decode
		// mode at once, longer ones take one extra turn first.
		outer: while (true) {
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos;
			int decode;
			if (length <= 1) {
				pos = 0;
				decode = 1;
			} else {
				pos = 0;
				decode = 0;
			}
			while (true) {
				if (decode != 0 && length != 0) {
					int keyIndex = pos;
					while (true) {
						char ch = chars[pos];
						int mod = keyIndex % 5;
						// XORs one character at a time with a key that cycles every five
						// positions, so a character's key depends only on its position modulo 5.
						chars[pos] = (char) (ch ^ (mod != 0 ? mod != 1 ? mod != 2 ? mod != 3 ? 33 : 118 : 88 : 68 : 40));
						keyIndex++;
						if (length != 0) {
							break;
						}
						pos = length;
					}
					pos = keyIndex;
					decode = 0;
					continue;
				}
				if (length <= pos) {
					String decoded = new String(chars).intern();
					// State -1 (the default branch) fills slot 0 and moves to state 0 and slot 1;
					// each later state fills its slot and moves one step on, until state 42 fills
					// slot 43.
					switch (state) {
					case 0:
						strings[index] = decoded;
						encoded = "";
						state = 1;
						index = 2;
						break;
					case 1:
						strings[index] = decoded;
						encoded = "";
						state = 2;
						index = 3;
						break;
					case 2:
						strings[index] = decoded;
						encoded = "";
						state = 3;
						index = 4;
						break;
					case 3:
						strings[index] = decoded;
						encoded = "";
						state = 4;
						index = 5;
						break;
					case 4:
						strings[index] = decoded;
						encoded = "";
						state = 5;
						index = 6;
						break;
					case 5:
						strings[index] = decoded;
						encoded = "";
						state = 6;
						index = 7;
						break;
					case 6:
						strings[index] = decoded;
						encoded = "";
						state = 7;
						index = 8;
						break;
					case 7:
						strings[index] = decoded;
						encoded = "";
						state = 8;
						index = 9;
						break;
					case 8:
						strings[index] = decoded;
						encoded = "";
						state = 9;
						index = 10;
						break;
					case 9:
						strings[index] = decoded;
						encoded = "";
						state = 10;
						index = 11;
						break;
					case 10:
						strings[index] = decoded;
						encoded = "";
						state = 11;
						index = 12;
						break;
					case 11:
						strings[index] = decoded;
						index = 13;
						encoded = "";
						state = 12;
						break;
					case 12:
						strings[index] = decoded;
						index = 14;
						state = 13;
						encoded = "";
						break;
					case 13:
						strings[index] = decoded;
						index = 15;
						state = 14;
						encoded = "";
						break;
					case 14:
						strings[index] = decoded;
						index = 16;
						state = 15;
						encoded = "";
						break;
					case 15:
						strings[index] = decoded;
						index = 17;
						state = 16;
						encoded = "";
						break;
					case 16:
						strings[index] = decoded;
						index = 18;
						state = 17;
						encoded = "";
						break;
					case 17:
						strings[index] = decoded;
						index = 19;
						state = 18;
						encoded = "";
						break;
					case 18:
						strings[index] = decoded;
						index = 20;
						state = 19;
						encoded = "";
						break;
					case 19:
						strings[index] = decoded;
						index = 21;
						state = 20;
						encoded = "";
						break;
					case 20:
						strings[index] = decoded;
						index = 22;
						state = 21;
						encoded = "";
						break;
					case 21:
						strings[index] = decoded;
						index = 23;
						state = 22;
						encoded = "";
						break;
					case 22:
						strings[index] = decoded;
						index = 24;
						state = 23;
						encoded = "";
						break;
					case 23:
						strings[index] = decoded;
						index = 25;
						state = 24;
						encoded = "";
						break;
					case 24:
						strings[index] = decoded;
						index = 26;
						state = 25;
						encoded = "";
						break;
					case 25:
						strings[index] = decoded;
						index = 27;
						state = 26;
						encoded = "";
						break;
					case 26:
						strings[index] = decoded;
						index = 28;
						state = 27;
						encoded = "";
						break;
					case 27:
						strings[index] = decoded;
						index = 29;
						state = 28;
						encoded = "";
						break;
					case 28:
						strings[index] = decoded;
						index = 30;
						state = 29;
						encoded = "";
						break;
					case 29:
						strings[index] = decoded;
						index = 31;
						state = 30;
						encoded = "";
						break;
					case 30:
						strings[index] = decoded;
						index = 32;
						state = 31;
						encoded = "";
						break;
					case 31:
						strings[index] = decoded;
						state = 32;
						encoded = "";
						index = 33;
						break;
					case 32:
						strings[index] = decoded;
						index = 34;
						encoded = "";
						state = 33;
						break;
					case 33:
						strings[index] = decoded;
						index = 35;
						state = 34;
						encoded = "";
						break;
					case 34:
						strings[index] = decoded;
						index = 36;
						state = 35;
						encoded = "";
						break;
					case 35:
						strings[index] = decoded;
						index = 37;
						state = 36;
						encoded = "";
						break;
					case 36:
						strings[index] = decoded;
						index = 38;
						state = 37;
						encoded = "";
						break;
					case 37:
						strings[index] = decoded;
						index = 39;
						state = 38;
						encoded = "";
						break;
					case 38:
						strings[index] = decoded;
						state = 39;
						encoded = "";
						index = 40;
						break;
					case 39:
						strings[index] = decoded;
						index = 41;
						encoded = "";
						state = 40;
						break;
					case 40:
						strings[index] = decoded;
						index = 42;
						state = 41;
						encoded = "";
						break;
					case 41:
						strings[index] = decoded;
						index = 43;
						state = 42;
						encoded = "";
						break;
					case 42:
						strings[index] = decoded;
						// Published only after the last slot is set, so no code can read a partly
						// filled table through this field.
						STRINGS = strings;
						break outer;
					default:
						strings[index] = decoded;
						encoded = "";
						state = 0;
						index = 1;
						break;
					}
					break;
				}
				decode = 1;
			}
		}
	}

	/**
	 * Reads ConversationManager.appContext, so that context must be set before the first
	 * getInstance call; the manager is the system service named by STRINGS[0], cast to
	 * NotificationManager.
	 */
	private MessageNotifier() {
		notificationManager = (NotificationManager) ConversationManager.appContext
				.getSystemService(STRINGS[0]);
		appInfo = ConversationManager.appContext.getApplicationInfo();
	}

	/**
	 * Synchronized lazy singleton: concurrent first calls still build only one instance.
	 */
	public static synchronized MessageNotifier getInstance() {
		if (instance == null) {
			instance = new MessageNotifier();
		}

		return instance;
	}

	/**
	 * Snapshot of a message with the flags processMessage needs when the queue is replayed; the
	 * constructor always marks it as new.
	 */
	private final class QueuedMessage {
		public InternalMessage message;
		boolean isNew;
		boolean isReceive;

		public QueuedMessage(InternalMessage message, boolean isReceive) {
			this.message = message;
			this.isNew = true;
			this.isReceive = isReceive;
		}
	}

	/**
	 * Wraps the message in a MessageEvent with code 0 and posts it on the default EventBus, so
	 * subscribers to that bus see every received message.
	 */
	public static void postMessageEvent(Message msg) {
		MessageEvent messageEvent = new MessageEvent(0, STRINGS[12], msg);
		EventBus.getDefault().post(messageEvent);
	}

	@SuppressWarnings("deprecation")
	private void showNotification(InternalMessage message, int flag) {
		// The top bit of flag suppresses the notification entirely, before any other check.
		if ((flag & 0x80000000) != 0) {
			return;
		}
		if (message == null || ContentType.custom == message.getContentType())
			return;

		Notification myNotification = null;
		long time = System.currentTimeMillis();

		// Within 5000 ms of the last alerting notification the flag is reset to 0, so the
		// notification still appears but without sound, vibration or lights. lastNotifyTime only
		// moves when a notification alerts: alerts at 0 ms, silent at 3000 ms, alerts again at
		// 6000 ms. Math.abs also covers a clock set backwards.
		if (Math.abs(time - lastNotifyTime) < 5000) {
			flag = 0;
		} else {
			lastNotifyTime = time;
		}

		InternalConversation conv =
				ConversationCache.getInstance().findConversation(message.getTargetType(),
						message.getTargetID(), message.getTargetAppKey());
		if (conv == null) {
			Logger.warn(STRINGS[2], STRINGS[29]);
			return;
		}
		int unreadCount = conv.getUnReadMsgCnt();
		SingleTargetInfo fromUser = (SingleTargetInfo) message.getFromUser();

		String fromName = message.getFromName();
		// A sender name is kept as is only when it is non-empty and its flag is 1; otherwise the
		// note name wins, and an empty name falls back to the display name or, with no user, the
		// sender ID.
		if (TextUtils.isEmpty(fromName) || message.getFromNameFlag().intValue() != 1) {
			if (fromUser != null && !TextUtils.isEmpty(fromUser.getNotename())) {
				fromName = fromUser.getNotename();
			} else {
				if (TextUtils.isEmpty(fromName)) {
					if (fromUser != null) {
						fromName = fromUser.getDisplayName(false);
					} else {
						fromName = message.getFromID();
					}
				}
			}
		}
		String countName = "";
		// With 3 unread messages the count is formatted through STRINGS[36] and appended to the
		// title; with 0 or 1 nothing is appended.
		if (unreadCount > 1) {
			// 多条显示加入个数
			countName = String.format(Locale.CHINA, STRINGS[36], unreadCount);
		} else {
			countName = "";
		}
		String title = "";
		// Group titles fall back from the group name to the conversation title to a fixed default;
		// single chats use the resolved sender name.
		if (ConversationType.group == conv.getType()) {
			GroupInfoImpl group = (GroupInfoImpl) conv.getTargetInfo();
			if (group != null && !TextUtils.isEmpty(group.getGroupName())) {
				title = group.getGroupName();
			} else if (!TextUtils.isEmpty(conv.getTitle())) {
				title = conv.getTitle();
			} else {
				// fallback to the default title
				title = STRINGS[38];
			}
		} else {
			title = fromName;
		}

		title += countName;

		String showText = "";
		String tickerText = "";
		// Prompt messages show their prompt text as both body and ticker, with no sender prefix
		// and without reading the sending options.
		if (ContentType.prompt == message.getContentType()) {
			tickerText = ((PromptContent) message.getContent()).getPromptText();
			showText = tickerText;
		} else {
			String text = "";
			// Custom notification options replace the computed title and body, ignoring content
			// type and sender name; the @ prefix is added when the message mentions this user or
			// everyone.
			if (message.getMessageSendingOptions() != null
					&& message.getMessageSendingOptions().isCustomNotficationEnabled()) {
				title = message.getMessageSendingOptions().getNotificationTitle();
				if (message.isAtMe() || message.isAtAll()) {
					text += message.getMessageSendingOptions().getNotificationAtPrefix();
				}
				Logger.debug(STRINGS[2], STRINGS[35] + message.isAtMe() + STRINGS[21]
						+ message.isAtAll() + STRINGS[16]
						+ message.getMessageSendingOptions().getNotificationAtPrefix());

				text += message.getMessageSendingOptions().getNotificationText();

				Logger.debug(STRINGS[2], STRINGS[23] + text);

				tickerText = text;
			} else {
				String prefix = "";
				// @me / @所有人 前缀, @所有人 优先
				if (message.isAtMe()) {
					prefix = STRINGS[14];
				}

				// Checked after the @me case, so a message that is both uses the @all prefix.
				if (message.isAtAll()) {
					prefix = STRINGS[32];
				}

				prefix += fromName;

				// 通知内容与提示文字分别设置
				switch (message.getContentType()) {
				// Text messages use the same string for body and ticker; the other types pick a
				// separate fixed phrase for each.
				case text:
					TextContent textContent = (TextContent) message.getContent();
					text = prefix + textContent.getText();
					tickerText = text;
					break;
				case image:
					text = prefix + STRINGS[22];
					tickerText = prefix + STRINGS[13];
					break;
				case voice:
					text = prefix + STRINGS[27];
					tickerText = prefix + STRINGS[17];
					break;
				case location:
					text = prefix + STRINGS[19];
					tickerText = prefix + STRINGS[15];
					break;
				case video:
					text = prefix + STRINGS[26];
					tickerText = prefix + STRINGS[31];
					break;
				case file:
					text = prefix + STRINGS[34];
					tickerText = prefix + STRINGS[37];
					break;
				default:
					text = prefix + STRINGS[20];
					tickerText = prefix + STRINGS[30];
					break;
				}
			}

			showText = text;
		}

		// Broadcast addressed to the app's own package through the category, carrying the target
		// ID, app key, conversation type and server message ID so the receiver can open the right
		// conversation.
		Intent intent = new Intent(STRINGS[28]);
		intent.addCategory(ConversationManager.appContext.getPackageName());
		intent.putExtra(STRINGS[25], message.getTargetID());
		intent.putExtra(STRINGS[18], message.getTargetAppKey());
		intent.putExtra(STRINGS[33], conv.getType().toString());
		intent.putExtra(STRINGS[24], message.getServerMessageId());

		// The request code is the hash of target ID plus app key, the same value used as the
		// notification ID, so each conversation reuses one PendingIntent and FLAG_UPDATE_CURRENT
		// refreshes its extras.
		PendingIntent pendingIntent =
				PendingIntent.getBroadcast(ConversationManager.appContext,
						(message.getTargetID() + message.getTargetAppKey()).hashCode(), intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// Before API 11 only the raw Notification fields are set, so that path shows the ticker
		// and icon but no title or body text.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			myNotification = new Notification();
			myNotification.contentIntent = pendingIntent; // setLatestEventInfo is gone from the SDK (before API 11 only)
			myNotification.icon = appInfo.icon;
			myNotification.when = System.currentTimeMillis();
			myNotification.tickerText = tickerText;
			myNotification.flags = Notification.FLAG_AUTO_CANCEL;
		} else {
			Notification.Builder builder = new Notification.Builder(ConversationManager.appContext)
					.setContentTitle(title).setContentText(showText).setTicker(tickerText)
					.setSmallIcon(appInfo.icon)
					.setLargeIcon(BitmapFactory.decodeResource(ConversationManager.appContext.getResources(), appInfo.icon)).setAutoCancel(true)
					.setContentIntent(pendingIntent);

			// Builder.build() exists only from API 16, so older versions use getNotification().
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				myNotification = builder.getNotification();
			} else {
				myNotification = builder.build();
			}
		}

		// Bit 1 adds sound, bit 2 vibration and bit 4 lights; a flag of 7 turns on all three, and
		// the 5-second throttle above clears them.
		if ((flag & 1) != 0) {
			myNotification.defaults = Notification.DEFAULT_SOUND | myNotification.defaults;
		}
		if ((flag & 2) != 0) {
			myNotification.defaults = Notification.DEFAULT_VIBRATE | myNotification.defaults;
		}
		if ((flag & 4) != 0) {
			myNotification.flags = Notification.FLAG_SHOW_LIGHTS | myNotification.flags;
			myNotification.defaults = Notification.DEFAULT_LIGHTS | myNotification.defaults;
		}

		if (myNotification != null) {
			// Keyed by conversation, so a newer message replaces the earlier notification for the
			// same target rather than adding another; cancelNotification uses the same key.
			notificationManager.notify((message.getTargetID() + message.getTargetAppKey()).hashCode(),
					myNotification);
		}

	}

	/**
	 * While disabled, messages only join the queue; once enabled they are processed at once on the
	 * caller's thread, always marked as new.
	 */
	private void enqueueMessage(InternalMessage message, boolean isReceive) {
		if (!enabled.get()) {

			Logger.debug(STRINGS[2], STRINGS[1] + taskQueue.queueLength);
			taskQueue.enqueue(new QueuedMessage(message, isReceive));
			return;
		} else {
			Logger.debug(STRINGS[2], STRINGS[3]);
			processMessage(message, true, isReceive);
		}
	}

	/**
	 * isReceive controls event posting and conversation updates; isNew with a received direction
	 * controls the notification decision.
	 */
	private void processMessage(InternalMessage message, boolean isNew, boolean isReceive) {
		if (message == null) {
			Logger.info(STRINGS[2], STRINGS[42]);
			return;
		}

		InternalConversation currConversation =
				ConversationCache.getInstance().findConversation(message.getTargetType(),
						message.getTargetID(), message.getTargetAppKey());

		if (currConversation != null) {
			ConversationType conversationType = currConversation.getType();
			switch (conversationType) {
			// A single-chat target missing from local storage is fetched in the background with no
			// callback, so this message goes on with whatever data is present now.
			case single:
				if (UserInfoManager.getUserInfo(currConversation.getTargetId(),
						currConversation.getTargetAppKey()) == null) {
					new GetUserInfoTask(currConversation.getTargetId(),
							currConversation.getTargetAppKey(), null, false, false).execute();
				}
				break;
			case group:
				String groupID = currConversation.getTargetId();
				long groupIDL = 0L;
				// Group IDs must parse as long; a non-numeric ID logs and returns, skipping the
				// event and the notification.
				try {
					groupIDL = Long.parseLong(groupID);
				} catch (NumberFormatException e) {
					Logger.severe(STRINGS[2], STRINGS[40]);
					return;
				}

				// Fetches group info when the group is unknown, or only its members when the group
				// exists with a null or empty member list.
				GroupInfoImpl group = GroupDao.getGroup(groupIDL);
				if (null == group) {
					new GetGroupInfoTask(groupIDL, null, false).execute();
				} else {
					List<Long> members = group.getMemberUserIds();
					if (members == null || members.isEmpty()) {
						new GetGroupMembersTask(groupIDL, null, false, true).execute();
					}
				}
				break;
			}

			if (isReceive) {
				UserInfo fromUser = message.getFromUser();
				// Refreshes the sender only when the message carries a newer sender modification
				// time than the cached user.
				if (fromUser != null && message.getSenderUserInfoMTime() > fromUser.getmTime()) {
					Logger.debug(STRINGS[2], STRINGS[41]);
					new GetUserInfoTask(fromUser.getUserID(), null, true, false).execute();
				}
				// The conversation's latest message is updated before the event is posted, so
				// subscribers see the updated conversation.
				currConversation.updateLatestMessage(message.getServerMessageId(),
						message.getCreateTime());
				postMessageEvent(message);
			}

			if (isNew && message.getDirect() == MessageDirect.receive) {

				// Application status 1 is treated as foreground, and foreground apps never get a
				// notification from this path.
				boolean inForeground = 1 == ClientConfig.getApplicationStatus();
				boolean noDisturb;
				String ID;
				// Single chats are identified by target ID plus app key and read UserInfo for
				// no-disturb; other targets use the target ID alone and read GroupInfo.
				if (ConversationType.single == message.getTargetType()) {
					ID = message.getTargetID() + message.getTargetAppKey();
					noDisturb = (((UserInfo) (message.getTargetInfo())).getNoDisturb() == 1);
				} else {
					ID = message.getTargetID();
					noDisturb = (((GroupInfo) (message.getTargetInfo())).getNoDisturb() == 1);
				}
				boolean showNotification = message.getMessageSendingOptions().isShowNotification();
				boolean isCurrentConversation = ID.equals(ConversationManager.mCurrentConversation);
				// All four must hold: background app, no-disturb off, the sender allowed a
				// notification, and the conversation not currently open.
				boolean isShowReceiveNotification = (!inForeground && !noDisturb && showNotification && !isCurrentConversation);

				if (isShowReceiveNotification) {
					showNotification(message, ClientConfig.getNotificationFlag());
				}
			}

		} else {
			Logger.debug(STRINGS[2], STRINGS[43]);
		}
	}

	/**
	 * Resumes the pipeline once a media download finishes, enqueueing the owning message if
	 * shouldNotify was set.
	 */
	private final class MediaDownloadCallback extends DownloadCompletionCallback {
		/**
		 * Two-entry text table filled by the same kind of five-key character loop as the outer
		 * class, with its own key values.
		 */
		private static final String[] STRINGS;
		private InternalMessage message;
		private boolean shouldNotify = true;
		private boolean shouldProcess = true;

		static {
			String[] strings = new String[2];
			String encoded = "";
			int state = -1;
			int index = 0;
			outer: while (true) {
				char[] chars = encoded.toCharArray();
				int length = chars.length;
				int pos;
				int decode;
				if (length <= 1) {
					pos = 0;
					decode = 1;
				} else {
					pos = 0;
					decode = 0;
				}
				while (true) {
					if (decode != 0 && length != 0) {
						int keyIndex = pos;
						while (true) {
							char ch = chars[pos];
							int mod = keyIndex % 5;
							chars[pos] = (char) (ch ^ (mod != 0 ? mod != 1 ? mod != 2 ? mod != 3 ? 97 : 8 : 78 : 124 : 51));
							keyIndex++;
							if (length != 0) {
								break;
							}
							pos = length;
						}
						pos = keyIndex;
						decode = 0;
						continue;
					}
					if (length <= pos) {
						String decoded = new String(chars).intern();
						if (state != 0) {
							strings[index] = decoded;
							encoded = "";
							state = 0;
							index = 1;
							break;
						}
						strings[index] = decoded;
						STRINGS = strings;
						break outer;
					}
					decode = 1;
				}
			}
		}

		/**
		 * super(false) is passed straight to DownloadCompletionCallback; shouldProcess becomes the
		 * isReceive flag of the enqueued message.
		 */
		public MediaDownloadCallback(InternalMessage ownerMessage, boolean shouldNotify,
				boolean shouldProcess) {
			super(false);
			this.message = ownerMessage;
			this.shouldNotify = shouldNotify;
			this.shouldProcess = shouldProcess;
		}

		@Override
		public final void onComplete(int status, String desc, File file) {
			String targetID = message.getTargetID();
			ConversationType conversationType = message.getTargetType();
			InternalConversation currConversation =
					ConversationCache.getInstance().findConversation(conversationType, targetID,
							message.getTargetAppKey());
			if (currConversation == null) {
				Logger.warn(STRINGS[1], STRINGS[0]);
				return;
			}

			if (shouldNotify) {
				enqueueMessage(message, shouldProcess);
			}
		}
	}

	/**
	 * Returns true only when a download was started for an image or voice message, meaning the
	 * callback takes over enqueueing; any other type returns false and the caller must enqueue the
	 * message itself.
	 */
	private boolean downloadMedia(InternalMessage message, boolean showNotification,
			boolean shouldProcess, boolean async) {
		boolean ret = false;
		Downloader downloader = new Downloader();
		switch (message.getContentType()) {
		case image:
			downloader.downloadImage(message, new MediaDownloadCallback(message, showNotification,
					shouldProcess), async);
			ret = true;
			break;
		case voice:
			downloader.downloadVoice(message, new MediaDownloadCallback(message, showNotification,
					shouldProcess), async);
			ret = true;
			break;
		}

		return ret;
	}

	/**
	 * Removes every shown notification and drops all queued messages, so messages held before a
	 * later start() are never processed.
	 */
	public final void stop() {
		notificationManager.cancelAll();
		enabled.set(false);
		// release queued messages
		taskQueue.clear();
	}

	/**
	 * Enabling first makes new messages skip the queue, so while the thread below drains older
	 * entries, fresh messages can be processed concurrently on their callers' threads.
	 */
	public final void start() {
		enabled.set(true);
		if (enabled.get()) {
			// process queued messages
			Logger.debug(STRINGS[2], STRINGS[39] + taskQueue.queueLength);

			new Thread(new Runnable() {
				// Two-entry text table for this drain task's log lines, filled by the same style
				// of five-key loop.
				private static final String[] STRINGS;

				static {
					String[] strings = new String[2];
					String encoded = "";
					int state = -1;
					int index = 0;
					outer: while (true) {
						char[] chars = encoded.toCharArray();
						int length = chars.length;
						int pos;
						int decode;
						if (length <= 1) {
							pos = 0;
							decode = 1;
						} else {
							pos = 0;
							decode = 0;
						}
						while (true) {
							if (decode != 0 && length != 0) {
								int keyIndex = pos;
								while (true) {
									char ch = chars[pos];
									int mod = keyIndex % 5;
									chars[pos] = (char) (ch
											^ (mod != 0 ? mod != 1 ? mod != 2 ? mod != 3 ? 82 : 57 : 89 : 119 : 123));
									keyIndex++;
									if (length != 0) {
										break;
									}
									pos = length;
								}
								pos = keyIndex;
								decode = 0;
								continue;
							}
							if (length <= pos) {
								String decoded = new String(chars).intern();
								if (state != 0) {
									strings[index] = decoded;
									encoded = "";
									state = 0;
									index = 1;
									break;
								}
								strings[index] = decoded;
								STRINGS = strings;
								break outer;
							}
							decode = 1;
						}
					}
				}

				@Override
				public final void run() {
					// Works until the queue reports no more entries; each entry replays with the
					// flags saved when it was queued.
					while (taskQueue.hasNext()) {
						Logger.debug(STRINGS[0], STRINGS[1] + taskQueue.queueLength);

						QueuedMessage queueMsg = (QueuedMessage) taskQueue.dequeue();
						processMessage(queueMsg.message, queueMsg.isNew, queueMsg.isReceive);
					}

				}
			}).start();
		}
	}

	/**
	 * Returns null without parsing when the feature flag named by STRINGS[5] is off.
	 */
	private InternalMessage handleIncomingMessage(ProtoMessage chatMessage) {
		InternalMessage msg;

		if (!FeatureFlags.isEnabled(STRINGS[5])) {
			Logger.error(STRINGS[2], STRINGS[9]);
			return null;
		}

		ServerRawMessage rawMessage = chatMessage.getRawMessage();
		Logger.debug(STRINGS[2], STRINGS[4] + rawMessage.getContent().toStringUtf8());
		Logger.debug(
				STRINGS[2],
				STRINGS[7]
						+ chatMessage.getMessageInfo().getFromUid() + STRINGS[6]
						+ chatMessage.getMessageInfo().getTargetUid() + STRINGS[8]
						+ chatMessage.getMessageInfo().getMsgType());

		msg = MessageParser.parse(chatMessage);

		// Downloads run synchronously here (async false) with notification and processing enabled,
		// so image and voice messages are enqueued by the callback before this method returns.
		boolean downloadSuccess =
				downloadMedia(
						msg,
						true,
						true,
						false);

		// Non-media messages, and media types other than image or voice, are enqueued here as
		// received messages.
		if (!downloadSuccess) {
			// no media message
			enqueueMessage(msg, true);
		}

		return msg;
	}

	/**
	 * Parses a batch and triggers at most one queued notification for it, and only when syncList
	 * is non-empty; returns null when the feature flag is off or parsing yields null.
	 */
	public final Collection<InternalMessage> notifyMessages(final long targetID,
			final List<ProtoMessage> messages, final Collection<Long> syncList,
			Collection<Long> afterList) {
		Collection<InternalMessage> ret;
		if (!FeatureFlags.isEnabled(STRINGS[11])) {
			Logger.error(STRINGS[2], STRINGS[10]);
			return null;
		}

		ret = MessageParser.parseAll(targetID, messages, syncList, afterList);
		if (ret == null) {
			return null;
		}

		// showNotificationTarget ends up as the last message in batch order whose options allow a
		// notification, or null if none do.
		Object[] targetMessages = ret.toArray();
		InternalMessage showNotificationTarget = null;
		boolean syncListNotEmpty = !syncList.isEmpty();
		int msgCount = targetMessages.length;
		int mediaDownloadLimit = 20; // media is downloaded only for the last 20 messages
		for (int i = 0; i < msgCount; i++) {
			InternalMessage currentMsg = (InternalMessage) targetMessages[i];
			if (currentMsg.getMessageSendingOptions().isShowNotification()) {
				showNotificationTarget = currentMsg;
			}

			// Media is fetched only for the last 20 entries: with 25 messages, indexes 0 to 4 are
			// skipped and 5 to 24 may download.
			boolean needMediaCallback =
					!(msgCount > mediaDownloadLimit && msgCount - mediaDownloadLimit > i)
							&& currentMsg.getContent() instanceof MediaContent;

			boolean isLastMessage = (msgCount - 1 == i);
			// Only the last message's download can carry a notification, and only when syncList is
			// non-empty; downloads are async and enqueued with isReceive false, so no event is
			// posted.
			boolean downloading = needMediaCallback
					&& downloadMedia(currentMsg, syncListNotEmpty && isLastMessage, false, true);
			// When the last message is not downloading, the chosen target is enqueued instead; a
			// null target is logged and ignored by processMessage.
			if (!downloading && syncListNotEmpty && isLastMessage) {
				enqueueMessage(showNotificationTarget, false);
			}
		}

		return ret;

	}

	/**
	 * Shows the notification directly on the caller's thread, bypassing the queue, the enabled
	 * flag and the foreground, no-disturb and open-conversation checks.
	 */
	public final void notifyMessage(InternalMessage msg) {
		if (msg != null) {
			// put show notification on the caller thread
			showNotification(msg, ClientConfig.getNotificationFlag());
		}
	}

	/**
	 * Runs the parse-and-enqueue path off the caller's thread; the parsed message is discarded.
	 */
	public final void handleMessageAsync(final ProtoMessage message) {
		Task.runAsync(new Callable<Object>() {
			@Override
			public final Object call() throws Exception {
				handleIncomingMessage(message);
				return null;
			}
		});
	}

	/**
	 * Does nothing if either part is null; otherwise cancels using the same target-plus-app-key
	 * hash that showNotification uses as its ID.
	 */
	public final void cancelNotification(String targetID, String targetAppKey) {
		if (targetID == null || targetAppKey == null)
			return;
		notificationManager.cancel((targetID + targetAppKey).hashCode());
	}
}
