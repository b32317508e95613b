package cn.jpush.im.android.api.options;

/** How a message is shown on arrival: a system notification or not, and its own title and text. */
public class MessageSendingOptions {
	private boolean showNotification = true;
	private boolean customNotificationEnabled;
	private String notificationTitle;
	private String notificationAtPrefix;
	private String notificationText;

	public boolean isShowNotification() {
		return showNotification;
	}

	public boolean isCustomNotficationEnabled() {
		return customNotificationEnabled;
	}

	public String getNotificationTitle() {
		return notificationTitle;
	}

	public String getNotificationAtPrefix() {
		return notificationAtPrefix;
	}

	public String getNotificationText() {
		return notificationText;
	}
}
