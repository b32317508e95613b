/*
 * Uploads a message's media file through UpyunUploadManager and reports progress and the result
 * back to the UploadContext it was built with. upload builds remotePath and starts the transfer
 * with two listeners. progressListener forwards fractional progress that rises and is below 1 when
 * notifyProgress is set. completeListener reports a final 1.0 and passes success with remotePath
 * to onUploadResult, or failure with code 871403. A 401 or 403 status instead logs a warning and
 * calls resetAuth, and no result is passed to onUploadResult.
 */
package cn.jpush.im.android.upload;

import cn.jpush.im.android.utils.FeatureFlags;
import cn.jpush.im.android.utils.Logger;

import com.upyun.jpush.api.UpyunUploadManager;
import com.upyun.jpush.api.listener.CompleteListener;
import com.upyun.jpush.api.listener.ProgressListener;

import java.io.File;

final class UpyunUploadTask implements Uploader {

	// 运行时解码的字符串常量
	private static final String[] STRINGS = {
			decodeTaskString(""), decodeTaskString("")
	};

	// 上传结果回调使用的字符串常量
	private static final String[] RESULT_STRINGS = {
			decodeResultString(""), decodeResultString(""),
			decodeResultString(""), decodeResultString("")
	};

	private UploadContext uploadContext;
	private String remotePath;

	private ProgressListener progressListener = new ProgressListener() {
		// The highest fraction already reported; only a larger value is forwarded, so repeated or
		// lower callbacks are dropped.
		double lastProgress;

		@Override
		public final void transferred(long bytesWritten, long contentLength) {
			// Fraction of bytes sent; for example, 512 of 2048 gives 0.25.
			double progress = (bytesWritten * 1.0) / (contentLength * 1.0);
			// A progress of exactly 1 is skipped here, because completeListener reports 1.0 itself
			// on success.
			if (lastProgress < progress && progress != 1) {
				lastProgress = progress;
				if (uploadContext.notifyProgress) {
					String targetId = uploadContext.message.getTargetID();
					int id = uploadContext.message.getId();
					String targetAppKey = uploadContext.message.getTargetAppKey();
					ProgressNotifier.notifyProgress(targetId, targetAppKey, id, progress);
					FeatureFlags.reportProgress(targetId, targetAppKey, id, progress);
				}
			}
		}
	};

	private CompleteListener completeListener = new CompleteListener() {

		@Override
		public final void result(boolean isSuccess, int statusCode, String error) {
			if (isSuccess) {
				// 进度通知为1，防止没有通知1
				if (uploadContext.notifyProgress) {
					FeatureFlags.reportProgress(uploadContext.message
							.getTargetID(), uploadContext.message
							.getTargetAppKey(), uploadContext.message.getId(),
							1.0);
				}
				uploadContext.onUploadResult(true, 0, RESULT_STRINGS[0], remotePath);
			} else {
				// For these two statuses, resetAuth is called and onUploadResult is not called
				// from this branch.
				if (statusCode == 401 || statusCode == 403) {
					Logger.warn(RESULT_STRINGS[2], RESULT_STRINGS[3] + statusCode);
					uploadContext.resetAuth();
				} else {
					uploadContext.onUploadResult(false, //
							871403, RESULT_STRINGS[1], null);
				}
			}
		}
	};

	UpyunUploadTask(UploadContext uploadContext) {
		this.uploadContext = uploadContext;
	}

	/**
	 * Same XOR scheme as decodeResultString, using a different set of five values picked by index
	 * mod 5; the result is interned.
	 */
	private static String decodeTaskString(String encoded) {
		char[] chars = encoded.toCharArray();
		int index = 0;
		while (index < chars.length) {
			int mod = index % 5;
			chars[index] = (char) (chars[index] ^ (mod == 0 ? 76 : mod == 1 ? 61 : mod == 2 ? 74 : mod == 3 ? 116 : 120));
			index++;
		}
		return new String(chars).intern();
	}

	private static String decodeResultString(String encoded) {
		char[] chars = encoded.toCharArray();
		int index = 0;
		while (index < chars.length) {
			int mod = index % 5;
			chars[index] = (char) (chars[index] ^ (mod == 0 ? 88 : mod == 1 ? 60 : mod == 2 ? 98 : mod == 3 ? 21 : 37));
			index++;
		}
		return new String(chars).intern();
	}

	@Override
	public final void upload(String apiKey, String bucket, String secret) {
		UpyunUploadManager upyunUploadManager = new UpyunUploadManager();
		
		// With notifyProgress set, the remote path is the prefix plus the media ID, and it is
		// written back into the media. Otherwise, the prefix, upload type and remoteName are
		// joined with File.separator.
		if (uploadContext.notifyProgress) {
			remotePath = STRINGS[0] + uploadContext.media.getMediaID();
			uploadContext.media.setMediaID(remotePath);
		} else {
			remotePath = STRINGS[0] + File.separator
					+ uploadContext.uploadType.toString()
					+ File.separator
					+ ""
					+ File.separator + uploadContext.remoteName;
		}
		
		try {
			upyunUploadManager.upload(bucket, secret,
					uploadContext.uploadType,
					uploadContext.file.getAbsolutePath(), 
					progressListener,
					completeListener);
		} catch (Exception e) {
			// An exception thrown while starting the upload is reported as a failure with the same
			// code used for a failed completion.
			uploadContext.onUploadResult(false, 871403,
					STRINGS[1], null);
			e.printStackTrace();
		}
	}
}
