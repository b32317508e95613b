/*
 * Gathers the inputs of one upload in final fields that upload code reads directly. Every outcome
 * goes through onUploadResult to the private callback by FeatureFlags.invokeCallback, on the
 * calling thread.
 */
package cn.jpush.im.android.upload;

import cn.jpush.im.android.api.callback.BasicCallback;
import cn.jpush.im.android.api.content.MediaContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.internal.InternalMessage;
import cn.jpush.im.android.utils.FeatureFlags;

import java.io.File;

/**
 * One upload: the file, its type and remote name, the message and media it belongs to (whose
 * progress is notified when notifyProgress), and the callback that hears the result.
 */
final class UploadContext {
	final InternalMessage message;
	final MediaContent media;
	final File file;
	final ContentType uploadType;
	final String remoteName;
	final boolean notifyProgress;
	private final BasicCallback callback;

	UploadContext(InternalMessage message, MediaContent media, File file, ContentType uploadType,
			String remoteName, boolean notifyProgress, BasicCallback callback) {
		this.message = message;
		this.media = media;
		this.file = file;
		this.uploadType = uploadType;
		this.remoteName = remoteName;
		this.notifyProgress = notifyProgress;
		this.callback = callback;
	}

	/** The callback gets the status, its description and, on success, the file's remote path. */
	void onUploadResult(boolean success, int status, String desc, String remotePath) {
		// The remote path is passed only on success; on failure the callback gets a single null
		// result even if a path was given.
		FeatureFlags.invokeCallback(callback, status, desc, success ? remotePath : null);
	}

	/** The storage server refused the credentials: the upload ends failed (new ones come from the IM server). */
	void resetAuth() {
		// Reports failure with status 871403 and an empty description, and never a remote path.
		onUploadResult(false, 871403, "", null);
	}
}
