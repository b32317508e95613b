/*
 * Only writes a debug line with the message id, target id and progress; targetAppKey is taken but
 * not logged.
 */
package cn.jpush.im.android.upload;

import cn.jpush.im.android.utils.Logger;

/** Traces an upload's progress for its message in the library's log. */
final class ProgressNotifier {
	private ProgressNotifier() {
	}

	static void notifyProgress(String targetId, String targetAppKey, int messageId, double progress) {
		Logger.debug("ProgressNotifier", "upload of message " + messageId + " to " + targetId + ": " + progress);
	}
}
