package cn.jpush.im.android;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

/** The app's state as the library reads it: in the foreground or not, and how a notification alerts. */
public final class ClientConfig {
	/** Sound (1), vibration (2) and lights (4), the bits MessageNotifier reads. */
	private static final int NOTIFICATION_FLAG = 1 | 2 | 4;

	private ClientConfig() {
	}

	/** 1 when the app's process is in the foreground, else 0. */
	public static int getApplicationStatus() {
		ActivityManager manager = (ActivityManager) ConversationManager.appContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (process.pid == Process.myPid()
						&& process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					return 1;
				}
			}
		}
		return 0;
	}

	public static int getNotificationFlag() {
		return NOTIFICATION_FLAG;
	}
}
